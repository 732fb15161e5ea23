/*
 * Uniqueness checker built from an Element or a string like the other checkers. check returns
 * false for every input, including null, and errorMsg gives the fixed message.
 */
package com.valdarex.tempo.impexp.imp.checker.impl;

import com.valdarex.tempo.impexp.imp.checker.Checker;

import org.dom4j.Element;

public class UniqueChecker extends Checker{
    public UniqueChecker(Element checker) {
        super(checker);
    }

    public UniqueChecker(String value) {
        super(value);
    }

    private static String sqlId = "com.meritit.mup.foundation.impexp.imp.converterSql";

    @Override
    public Boolean check(Object value){
        return false;
    }
    @Override
    public String errorMsg() {
        return " 值不唯一";
    }
}

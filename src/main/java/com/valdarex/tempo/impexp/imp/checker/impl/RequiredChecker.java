/*
 * Fails null and empty values, the reverse of the other checkers, which let empties pass; the
 * configured value is ignored.
 */
package com.valdarex.tempo.impexp.imp.checker.impl;

import com.valdarex.tempo.impexp.imp.checker.Checker;

import org.dom4j.Element;

public class RequiredChecker extends Checker {
    public RequiredChecker(Element checker) {
        super(checker);
    }

    public RequiredChecker(String value) {
        super(value);
    }

    @Override
    public Boolean check(Object value) {
        if (value == null)
            return false;
        // Only strings are trimmed, so "   " fails while a non-string such as 0.0 passes.
        if (value instanceof String) {
            value = value.toString().trim();
        }
        if ("".equals(value))
            return false;
        return true;
    }

    @Override
    public String errorMsg() {
        return "列数据不能为空";
    }
}

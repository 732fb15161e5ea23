/*
 * Accepts MAC addresses written as six hex pairs joined by hyphens, in either letter case. Null or
 * empty input passes.
 */
package com.valdarex.tempo.impexp.imp.checker.impl;

import com.valdarex.tempo.impexp.imp.checker.Checker;

import org.dom4j.Element;

public class MacChecker extends Checker{
    public MacChecker(Element checker) {
        super(checker);
    }

    public MacChecker(String value) {
        super(value);
    }

    @Override
    public Boolean check(Object value) {
        if (value == null || "".equals(value)) {
            return true;
        }
        // Colon separators fail, so "00-1A-2B-3C-4D-5E" passes but "00:1A:2B:3C:4D:5E" does not.
        String reg = "([A-Fa-f0-9]{2}-){5}[A-Fa-f0-9]{2}";
        return value.toString().matches(reg);
    }

    @Override
    public String errorMsg() {
        return "非法的MAC地址";
    }
}

/*
 * Rejects text that contains punctuation or symbols, in one of two modes chosen by value. Null or
 * empty input passes.
 */
package com.valdarex.tempo.impexp.imp.checker.impl;

import com.valdarex.tempo.impexp.imp.checker.Checker;

import org.dom4j.Element;

public class SpecialCharChecker extends Checker {
    /**
     * Wrapped in .* so a match means at least one listed character appears anywhere, for example a
     * space in "a b"; a hyphen is not listed.
     */
    private static String specialChar = "(.*[` ·!！@#$%^&*()（）+:：;；'‘\"”<>《》?？/\\、~￥.。|].*)";
    /**
     * Strict mode allows only ASCII letters, digits and underscore, so Chinese text and hyphens
     * fail.
     */
    private static String specialCharNotCH = "^[a-zA-Z0-9_]+$";

    public SpecialCharChecker(Element checker) {
        super(checker);
    }

    @Override
    public Boolean check(Object targetValue) {
        if (targetValue == null || "".equals(targetValue)) {
            return true;
        }
        // Strict mode applies only when value is null or exactly "false"; any other value, even an
        // empty one, selects the permissive list.
        boolean isWithCH = !(this.value == null || "false".equals(this.value));
        if (isWithCH) {
            return !targetValue.toString().matches(specialChar);
        } else {
            return targetValue.toString().matches(specialCharNotCH);
        }
    }

    @Override
    public String errorMsg() {
        String msg = (this.value == null || "false".equals(this.value)) ? "列不允许包含特殊字符和中文" : "列不允许包含特殊字符";
        return msg;
    }

    /**
     * Standalone demo of the strict pattern; it prints true because the sample is all digits.
     */
    public static void main(String[] args) {
        String reg = "^[a-zA-Z0-9_]+$";
        String ss = "111123213";
        System.out.println(ss.matches(reg));
    }
}

/*
 * Accepts dotted IPv4 addresses of four octets from 0 to 255. Null or empty input passes, which
 * leaves emptiness to a required check.
 */
package com.valdarex.tempo.impexp.imp.checker.impl;

import com.valdarex.tempo.impexp.imp.checker.Checker;

import org.dom4j.Element;

public class IPChecker extends Checker {
    public IPChecker(Element checker) {
        super(checker);

    }

    public IPChecker(String value) {
        super(value);
    }

    @Override
    public Boolean check(Object targetValue) {
        if (null == targetValue || "".equals(targetValue)) {
            return true;
        }
        // The alternatives cover 250-255, 200-249 and 0-199 with optional leading zeros, so "007"
        // counts but "256" matches none.
        String octet = "(25[0-5]|2[0-4]\\d|[01]?\\d?\\d)";
        String reg = octet + "\\." + octet + "\\." + octet + "\\." + octet;
        return targetValue.toString().matches(reg);
    }

    @Override
    public String errorMsg() {
        return "非法的IP地址";
    }

}

/*
 * Validates that a value's text length lies in an inclusive range read from value as "min,max",
 * such as "1,20". Null or empty input passes.
 */
package com.valdarex.tempo.impexp.imp.checker.impl;

import com.valdarex.tempo.impexp.imp.checker.Checker;

import org.dom4j.Element;

public class LengthChecker extends Checker {

    public LengthChecker(Element checker) {
        super(checker);

    }

    public LengthChecker(String value) {
        super(value);
    }

    @Override
    public Boolean check(Object targetValue) {
        if (null == targetValue || "".equals(targetValue)) {
            return true;
        }
        // value must contain a comma. With "1,20", "abc" has length 3 and passes, while a
        // 21-character string fails.
        String[] temp = this.value.split(",");
        Integer length = targetValue.toString().length();
        try {
            Integer min = Integer.parseInt(temp[0]);
            Integer max = Integer.parseInt(temp[1]);
            return !(length < min || length > max);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String errorMsg() {
        // Only the upper bound goes into the message; if it cannot be parsed, a generic message is
        // returned.
        String[] temp = this.value.split(",");
        try {
            Integer max = Integer.parseInt(temp[1]);
            return "列长度超出限制，最大长度为" + max;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return "非法的数据长度！";
    }
}

/*
 * Validates that a numeric value lies in an inclusive range given as two whole numbers "min,max".
 * Null or empty input passes, and the class is built only from an Element.
 */
package com.valdarex.tempo.impexp.imp.checker.impl;

import com.valdarex.tempo.impexp.imp.checker.Checker;

import org.dom4j.Element;

public class NumberChecker extends Checker {

    public NumberChecker(Element checker) {
        super(checker);
    }

    @Override
    public Boolean check(Object targetValue) {
        if (null == targetValue || "".equals(targetValue)) {
            return true;
        }
        String[] temp = this.value.split(",");
        try {
            Long min = Long.parseLong(temp[0]);
            Long max = Long.parseLong(temp[1]);
            // The bounds are Long but the target is parsed as Double, so fractions work: with
            // "0,100", "99.5" passes and "100.1" fails. Text that is not a number fails, with the
            // exception logged.
            Double target = Double.valueOf(targetValue.toString());
            return !(target < min || target > max);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public String errorMsg() {
        String[] temp = this.value.split(",");
        try {
            // The message shows both bounds, unlike the length checker's.
            Long min = Long.parseLong(temp[0]);
            Long max = Long.parseLong(temp[1]);
            return "列大小超出限制，大小限制为[" + min + "," + max + "]";
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return "非法的数据大小";
    }
}

package com.valdarex.tempo.bi.report.core.builder.expr.parse;

import com.valdarex.tempo.bi.report.core.exception.ReportException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * 表达式中的值的运算：数值按 BigDecimal 计算，一列值只有一个时当作那个值
 */
public class Values {

	/** a collection of one value as that value */
	public static Object single(Object value) {
		if (value instanceof Collection && ((Collection<?>) value).size() == 1) {
			return ((Collection<?>) value).iterator().next();
		}
		return value;
	}

	/** the values, lists flattened */
	public static List<Object> flatten(List<Object> args) {
		List<Object> values = new ArrayList<Object>();
		for (Object a : args) {
			if (a instanceof Collection) {
				values.addAll((Collection<?>) a);
			} else {
				values.add(a);
			}
		}
		return values;
	}

	/** the number of a value, or null when it is none */
	public static BigDecimal number(Object value) {
		value = single(value);
		if (value == null) {
			return null;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		try {
			return new BigDecimal(value.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** a value as text: numbers without trailing zeros, null as "" */
	public static String text(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).stripTrailingZeros().toPlainString();
		}
		return value.toString();
	}

	public static boolean truth(Object value) {
		value = single(value);
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		BigDecimal n = number(value);
		return n != null ? n.signum() != 0 : value != null && !value.toString().isEmpty();
	}

	public static Object binary(String op, Object left, Object right) throws ReportException {
		left = single(left);
		right = single(right);
		switch (op) {
		case "&&":
		case "and":
			return truth(left) && truth(right);
		case "||":
		case "or":
			return truth(left) || truth(right);
		case "==":
			return compare(left, right) == 0;
		case "!=":
			return compare(left, right) != 0;
		case ">":
			return compare(left, right) > 0;
		case ">=":
			return compare(left, right) >= 0;
		case "<":
			return compare(left, right) < 0;
		case "<=":
			return compare(left, right) <= 0;
		default:
			break;
		}
		BigDecimal a = number(left);
		BigDecimal b = number(right);
		if ("+".equals(op) && (a == null || b == null) && (left instanceof String || right instanceof String)) {
			return text(left) + text(right);
		}
		if (a == null || b == null) {
			return null;
		}
		switch (op) {
		case "+":
			return a.add(b);
		case "-":
			return a.subtract(b);
		case "*":
			return a.multiply(b);
		case "/":
			return b.signum() == 0 ? null : a.divide(b, MathContext.DECIMAL64);
		case "%":
			return b.signum() == 0 ? null : a.remainder(b);
		default:
			throw new ReportException("Unknown operator " + op);
		}
	}

	/** numbers as numbers, anything else as text; null before everything */
	public static int compare(Object left, Object right) {
		if (left == null || right == null) {
			return left == right ? 0 : left == null ? -1 : 1;
		}
		BigDecimal a = number(left);
		BigDecimal b = number(right);
		if (a != null && b != null) {
			return a.compareTo(b);
		}
		return left.toString().compareTo(right.toString());
	}
}

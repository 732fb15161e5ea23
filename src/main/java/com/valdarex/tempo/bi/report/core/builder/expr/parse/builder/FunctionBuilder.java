package com.valdarex.tempo.bi.report.core.builder.expr.parse.builder;

import com.valdarex.tempo.bi.report.core.builder.expr.model.ExprContext;
import com.valdarex.tempo.bi.report.core.builder.expr.model.IExpression;
import com.valdarex.tempo.bi.report.core.builder.expr.parse.Values;
import com.valdarex.tempo.bi.report.core.exception.ReportException;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Function;

/**
 * 内置函数：sum、avg、count、uniquecount、max、min 对参数的全部值(一列值展开)，abs、round、logten 对一个数
 */
public class FunctionBuilder implements IExpressionBuilder {

	private final String name;

	private final Function<List<Object>, Object> function;

	public FunctionBuilder(String name, Function<List<Object>, Object> function) {
		this.name = name;
		this.function = function;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IExpression build(final List<IExpression> args) {
		return new IExpression() {
			@Override
			public Object evaluate(ExprContext context) throws ReportException {
				List<Object> values = new ArrayList<Object>();
				for (IExpression arg : args) {
					values.add(arg.evaluate(context));
				}
				return function.apply(Values.flatten(values));
			}
		};
	}

	/** the built-in functions */
	public static List<IExpressionBuilder> builtIns() {
		List<IExpressionBuilder> list = new ArrayList<IExpressionBuilder>();
		list.add(new FunctionBuilder("sum", v -> {
			BigDecimal s = BigDecimal.ZERO;
			for (BigDecimal n : numbers(v)) {
				s = s.add(n);
			}
			return s;
		}));
		list.add(new FunctionBuilder("avg", v -> {
			List<BigDecimal> ns = numbers(v);
			BigDecimal s = BigDecimal.ZERO;
			for (BigDecimal n : ns) {
				s = s.add(n);
			}
			return ns.isEmpty() ? null : s.divide(BigDecimal.valueOf(ns.size()), MathContext.DECIMAL64);
		}));
		list.add(new FunctionBuilder("count", v -> {
			int c = 0;
			for (Object o : v) {
				c += o == null ? 0 : 1;
			}
			return BigDecimal.valueOf(c);
		}));
		list.add(new FunctionBuilder("uniquecount", v -> {
			HashSet<Object> set = new HashSet<Object>(v);
			set.remove(null);
			return BigDecimal.valueOf(set.size());
		}));
		list.add(new FunctionBuilder("max", v -> {
			BigDecimal m = null;
			for (BigDecimal n : numbers(v)) {
				m = m == null || n.compareTo(m) > 0 ? n : m;
			}
			return m;
		}));
		list.add(new FunctionBuilder("min", v -> {
			BigDecimal m = null;
			for (BigDecimal n : numbers(v)) {
				m = m == null || n.compareTo(m) < 0 ? n : m;
			}
			return m;
		}));
		list.add(new FunctionBuilder("abs", v -> {
			BigDecimal n = v.isEmpty() ? null : Values.number(v.get(0));
			return n == null ? null : n.abs();
		}));
		list.add(new FunctionBuilder("round", v -> {
			BigDecimal n = v.isEmpty() ? null : Values.number(v.get(0));
			BigDecimal scale = v.size() > 1 ? Values.number(v.get(1)) : BigDecimal.ZERO;
			return n == null ? null : n.setScale(scale == null ? 0 : scale.intValue(), RoundingMode.HALF_UP);
		}));
		list.add(new FunctionBuilder("logten", v -> {
			BigDecimal n = v.isEmpty() ? null : Values.number(v.get(0));
			return n == null || n.signum() <= 0 ? null : BigDecimal.valueOf(Math.log10(n.doubleValue()));
		}));
		return list;
	}

	private static List<BigDecimal> numbers(List<Object> values) {
		List<BigDecimal> ns = new ArrayList<BigDecimal>();
		for (Object o : values) {
			BigDecimal n = Values.number(o);
			if (n != null) {
				ns.add(n);
			}
		}
		return ns;
	}
}

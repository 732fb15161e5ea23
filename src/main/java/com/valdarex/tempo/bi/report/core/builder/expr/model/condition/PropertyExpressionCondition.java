package com.valdarex.tempo.bi.report.core.builder.expr.model.condition;

import com.valdarex.tempo.bi.report.core.builder.expr.model.ExprContext;
import com.valdarex.tempo.bi.report.core.builder.expr.model.ICondition;
import com.valdarex.tempo.bi.report.core.builder.expr.model.IExpression;
import com.valdarex.tempo.bi.report.core.builder.expr.parse.Values;
import com.valdarex.tempo.bi.report.core.exception.ReportException;
import com.valdarex.tempo.bi.report.core.model.data.Row;

/**
 * 列与值的比较，如 region == $A2：行中该列的值与右边的值(在当前分组下求得)比较
 */
public class PropertyExpressionCondition implements ICondition {

	private final String leftProperty;

	private final String operator;

	private final IExpression right;

	private ICondition nextCondition;

	public PropertyExpressionCondition(String leftProperty, String operator, IExpression right) {
		this.leftProperty = leftProperty;
		this.operator = operator;
		this.right = right;
	}

	@Override
	public boolean test(ExprContext context, Row row) throws ReportException {
		int index = context.dataSet().indexOf(leftProperty);
		if (index < 0) {
			throw new ReportException("Column \"" + leftProperty + "\" not found!");
		}
		boolean result = Values.truth(Values.binary(operator, row.get(index), Values.single(right.evaluate(context))));
		return result && (nextCondition == null || nextCondition.test(context, row));
	}

	public String getLeftProperty() {
		return leftProperty;
	}

	@Override
	public ICondition getNextCondition() {
		return nextCondition;
	}

	public void setNextCondition(ICondition nextCondition) {
		this.nextCondition = nextCondition;
	}
}

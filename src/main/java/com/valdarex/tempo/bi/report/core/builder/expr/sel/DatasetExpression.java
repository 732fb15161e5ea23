package com.valdarex.tempo.bi.report.core.builder.expr.sel;

import com.valdarex.tempo.bi.report.core.builder.expr.model.ExprContext;
import com.valdarex.tempo.bi.report.core.builder.expr.model.ICondition;
import com.valdarex.tempo.bi.report.core.builder.expr.model.IExpression;
import com.valdarex.tempo.bi.report.core.exception.ReportException;
import com.valdarex.tempo.bi.report.core.model.data.Row;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据集的一列(TsalesT.amount)：当前分组下各行(满足条件的)该列的值
 */
public class DatasetExpression implements IExpression {

	private String datasetName;

	private final String property;

	private final ICondition condition;

	public DatasetExpression(String datasetName, String property, ICondition condition) {
		this.datasetName = datasetName;
		this.property = property;
		this.condition = condition;
	}

	@Override
	public Object evaluate(ExprContext context) throws ReportException {
		int index = context.dataSet().indexOf(property);
		if (index < 0) {
			throw new ReportException("Column \"" + property + "\" not found!");
		}
		List<Object> values = new ArrayList<Object>();
		for (Row row : context.rows()) {
			if (condition == null || condition.test(context, row)) {
				values.add(row.get(index));
			}
		}
		return values;
	}

	public String getDatasetName() {
		return datasetName;
	}

	public void setDatasetName(String datasetName) {
		this.datasetName = datasetName;
	}

	public String getProperty() {
		return property;
	}

	public ICondition getCondition() {
		return condition;
	}
}

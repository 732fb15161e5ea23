package com.valdarex.tempo.bi.report.core.builder.expr.parse;

import com.valdarex.tempo.bi.report.core.builder.expr.dsl.ReportParserBaseVisitor;
import com.valdarex.tempo.bi.report.core.builder.expr.dsl.ReportParserParser;
import com.valdarex.tempo.bi.report.core.builder.expr.model.ExprContext;
import com.valdarex.tempo.bi.report.core.builder.expr.model.ICondition;
import com.valdarex.tempo.bi.report.core.builder.expr.model.IExpression;
import com.valdarex.tempo.bi.report.core.builder.expr.model.condition.PropertyExpressionCondition;
import com.valdarex.tempo.bi.report.core.builder.expr.parse.builder.IExpressionBuilder;
import com.valdarex.tempo.bi.report.core.builder.expr.sel.DatasetExpression;
import com.valdarex.tempo.bi.report.core.exception.FunctionNotFoundException;
import com.valdarex.tempo.bi.report.core.exception.ReportParseException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 把解析树变成可求值的表达式，并记下其中用到的数据集列。
 * 解析错误(没有的函数、不支持的条件)以 {@link ParseFailure} 抛出，{@link com.valdarex.tempo.bi.report.core.builder.expr.ExpressionUtils} 取出其中的异常。
 */
public class ExpressionVisitor extends ReportParserBaseVisitor<IExpression> {

	private final Map<String, IExpressionBuilder> builders = new LinkedHashMap<String, IExpressionBuilder>();

	private final Map<String, DatasetExpression> allDataSetExprs = new LinkedHashMap<String, DatasetExpression>();

	public ExpressionVisitor(List<IExpressionBuilder> expressionBuilders) {
		for (IExpressionBuilder b : expressionBuilders) {
			builders.put(b.getName().toLowerCase(), b);
		}
	}

	/** the data set columns of the expression, by their text and place */
	public Map<String, DatasetExpression> getAllDataSetExprs() {
		return allDataSetExprs;
	}

	@Override
	public IExpression visitExpression(ReportParserParser.ExpressionContext ctx) {
		return visit(ctx.statement());
	}

	@Override
	public IExpression visitIfStatement(ReportParserParser.IfStatementContext ctx) {
		final IExpression test = visit(ctx.expr());
		final IExpression then = visit(ctx.block(0));
		final IExpression otherwise = ctx.block().size() > 1 ? visit(ctx.block(1))
				: ctx.statement() != null ? visit(ctx.statement()) : null;
		return c -> Values.truth(test.evaluate(c)) ? then.evaluate(c) : otherwise == null ? null : otherwise.evaluate(c);
	}

	@Override
	public IExpression visitExprStatement(ReportParserParser.ExprStatementContext ctx) {
		return visit(ctx.expr());
	}

	@Override
	public IExpression visitBlock(ReportParserParser.BlockContext ctx) {
		return visit(ctx.expr());
	}

	@Override
	public IExpression visitParens(ReportParserParser.ParensContext ctx) {
		return visit(ctx.expr());
	}

	@Override
	public IExpression visitUnary(ReportParserParser.UnaryContext ctx) {
		final IExpression e = visit(ctx.expr());
		if ("-".equals(ctx.op.getText())) {
			return c -> {
				BigDecimal n = Values.number(e.evaluate(c));
				return n == null ? null : n.negate();
			};
		}
		return c -> !Values.truth(e.evaluate(c));
	}

	@Override
	public IExpression visitBinary(ReportParserParser.BinaryContext ctx) {
		final String op = ctx.op.getText().toLowerCase();
		final IExpression left = visit(ctx.expr(0));
		final IExpression right = visit(ctx.expr(1));
		return c -> Values.binary(op, left.evaluate(c), right.evaluate(c));
	}

	@Override
	public IExpression visitCall(ReportParserParser.CallContext ctx) {
		String name = ctx.ID().getText();
		IExpressionBuilder builder = builders.get(name.toLowerCase());
		if (builder == null) {
			throw new ParseFailure(new FunctionNotFoundException(name));
		}
		List<IExpression> args = new ArrayList<IExpression>();
		for (ReportParserParser.ExprContext e : ctx.expr()) {
			args.add(visit(e));
		}
		try {
			return builder.build(args);
		} catch (ReportParseException e) {
			throw new ParseFailure(e);
		}
	}

	@Override
	public IExpression visitDatasetRef(ReportParserParser.DatasetRefContext ctx) {
		ICondition condition = ctx.condition() == null ? null : condition(ctx.condition().expr());
		DatasetExpression expr = new DatasetExpression(ctx.dataset.getText(), ctx.property.getText(), condition);
		allDataSetExprs.put(ctx.getText() + "@" + ctx.getStart().getStartIndex(), expr);
		return expr;
	}

	@Override
	public IExpression visitCellRef(ReportParserParser.CellRefContext ctx) {
		final String cell = ctx.ID().getText();
		if (ctx.condition() != null) {
			throw new ParseFailure(new ReportParseException("A condition is taken by data set columns only: " + ctx.getText()));
		}
		if (ctx.offset() == null) {
			return c -> c.cellValue(cell);
		}
		final String over = ctx.offset().ID().getText();
		int n = Integer.parseInt(ctx.offset().NUMBER().getText());
		final int offset = ctx.offset().sign != null && "-".equals(ctx.offset().sign.getText()) ? -n : n;
		return c -> c.offsetValue(cell, over, offset);
	}

	@Override
	public IExpression visitCellValue(ReportParserParser.CellValueContext ctx) {
		final String cell = ctx.ID().getText();
		return c -> c.groupValue(cell);
	}

	@Override
	public IExpression visitCellPosition(ReportParserParser.CellPositionContext ctx) {
		final String cell = ctx.ID().getText();
		return c -> BigDecimal.valueOf(c.position(cell));
	}

	@Override
	public IExpression visitNumber(ReportParserParser.NumberContext ctx) {
		final BigDecimal n = new BigDecimal(ctx.getText());
		return c -> n;
	}

	@Override
	public IExpression visitString(ReportParserParser.StringContext ctx) {
		String t = ctx.getText();
		final String s = t.startsWith("'") ? t.substring(1, t.length() - 1).replace("''", "'")
				: t.substring(1, t.length() - 1).replace("\\\"", "\"");
		return c -> s;
	}

	@Override
	public IExpression visitBool(ReportParserParser.BoolContext ctx) {
		final Boolean b = Boolean.valueOf(ctx.getText());
		return c -> b;
	}

	@Override
	public IExpression visitNull(ReportParserParser.NullContext ctx) {
		return c -> null;
	}

	/** a condition of columns and values: column op value, joined by && / and */
	private ICondition condition(ReportParserParser.ExprContext e) {
		if (e instanceof ReportParserParser.ParensContext) {
			return condition(((ReportParserParser.ParensContext) e).expr());
		}
		if (e instanceof ReportParserParser.BinaryContext) {
			ReportParserParser.BinaryContext b = (ReportParserParser.BinaryContext) e;
			String op = b.op.getText().toLowerCase();
			if ("&&".equals(op) || "and".equals(op)) {
				ICondition first = condition(b.expr(0));
				ICondition last = first;
				while (last.getNextCondition() != null) {
					last = last.getNextCondition();
				}
				((PropertyExpressionCondition) last).setNextCondition(condition(b.expr(1)));
				return first;
			}
			String property = null;
			if (b.expr(0) instanceof ReportParserParser.CellRefContext
					&& ((ReportParserParser.CellRefContext) b.expr(0)).offset() == null) {
				property = ((ReportParserParser.CellRefContext) b.expr(0)).ID().getText();
			} else if (b.expr(0) instanceof ReportParserParser.DatasetRefContext) {
				property = ((ReportParserParser.DatasetRefContext) b.expr(0)).property.getText();
			}
			if (property != null && !"||".equals(op) && !"or".equals(op)) {
				return new PropertyExpressionCondition(property, op, visit(b.expr(1)));
			}
		}
		throw new ParseFailure(new ReportParseException("A condition compares columns with values, joined by and: "
				+ e.getText()));
	}

	/** carries a parse error out of the visitor */
	public static class ParseFailure extends RuntimeException {

		private static final long serialVersionUID = 1L;

		private final ReportParseException error;

		ParseFailure(ReportParseException error) {
			super(error.getMessage(), error);
			this.error = error;
		}

		public ReportParseException getError() {
			return error;
		}
	}

}

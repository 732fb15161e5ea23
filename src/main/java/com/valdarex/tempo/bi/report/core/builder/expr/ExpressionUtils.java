package com.valdarex.tempo.bi.report.core.builder.expr;

import com.valdarex.tempo.bi.report.core.builder.expr.dsl.ReportParserLexer;
import com.valdarex.tempo.bi.report.core.builder.expr.dsl.ReportParserParser;
import com.valdarex.tempo.bi.report.core.builder.expr.model.IExpression;
import com.valdarex.tempo.bi.report.core.builder.expr.parse.ExpressionVisitor;
import com.valdarex.tempo.bi.report.core.builder.expr.parse.builder.FunctionBuilder;
import com.valdarex.tempo.bi.report.core.builder.expr.parse.builder.IExpressionBuilder;
import com.valdarex.tempo.bi.report.core.builder.utils.TwoTuple;
import com.valdarex.tempo.bi.report.core.exception.ReportParseException;

import java.util.List;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;

/**
 * 单元格表达式的解析
 */
public class ExpressionUtils {

	/** the functions expressions may call */
	public static List<IExpressionBuilder> getValidBuilder() {
		return FunctionBuilder.builtIns();
	}

	/**
	 * Parses the expression into its evaluable form with the visitor (which then holds the data set columns it uses).
	 * A syntax error is reported with its line and column.
	 */
	public static TwoTuple<IExpression, ExpressionVisitor> parseExpression(String expression, ExpressionVisitor visitor)
			throws ReportParseException {
		ReportParserLexer lexer = new ReportParserLexer(CharStreams.fromString(expression));
		ReportParserParser parser = new ReportParserParser(new CommonTokenStream(lexer));
		ScriptErrorListener errors = new ScriptErrorListener();
		lexer.removeErrorListeners();
		lexer.addErrorListener(errors);
		parser.removeErrorListeners();
		parser.addErrorListener(errors);
		ReportParserParser.ExpressionContext tree = parser.expression();
		if (!errors.getInfos().isEmpty()) {
			ErrorInfo e = errors.getInfos().get(0);
			throw new ReportParseException("Syntax error at line " + e.getLine() + ", column " + e.getColumn() + " of ["
					+ expression + "]: " + e.getMsg());
		}
		try {
			return new TwoTuple<IExpression, ExpressionVisitor>(visitor.visit(tree), visitor);
		} catch (ExpressionVisitor.ParseFailure f) {
			throw f.getError();
		}
	}
}

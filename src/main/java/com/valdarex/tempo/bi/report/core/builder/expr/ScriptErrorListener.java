package com.valdarex.tempo.bi.report.core.builder.expr;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;

/**
 * 收集表达式的语法错误及其位置，不打印
 */
public class ScriptErrorListener extends BaseErrorListener {

	private final List<ErrorInfo> infos = new ArrayList<ErrorInfo>();

	@Override
	public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
			String msg, RecognitionException e) {
		infos.add(new ErrorInfo(line, charPositionInLine, msg));
	}

	public List<ErrorInfo> getInfos() {
		return infos;
	}
}

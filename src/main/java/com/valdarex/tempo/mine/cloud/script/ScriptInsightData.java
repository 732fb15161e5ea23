package com.valdarex.tempo.mine.cloud.script;

import com.valdarex.tempo.mine.operator.insight.InsightData;

/**
 * Node insight of a script node: the text (HTML) the user's script produced, and its language.
 */
public class ScriptInsightData extends InsightData {

	private static final long serialVersionUID = 1L;

	private String html;

	private String lang;

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public String getLang() {
		return lang;
	}

	public void setLang(String lang) {
		this.lang = lang;
	}
}

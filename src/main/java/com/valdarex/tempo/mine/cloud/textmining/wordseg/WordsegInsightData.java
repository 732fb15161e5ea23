/*
 * Subclass of TextMiningInsightData that adds no state of its own; both constructors only forward
 * to the superclass constructor with matching arguments.
 */
package com.valdarex.tempo.mine.cloud.textmining.wordseg;

import com.valdarex.tempo.mine.cloud.textmining.TextMiningInsightData;

public class WordsegInsightData extends TextMiningInsightData{
	
	private static final long serialVersionUID = 1L;

	public WordsegInsightData() {
		super();
	}

	public WordsegInsightData(String port) {
		super(port);
	}
}

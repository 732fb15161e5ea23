/*
 * Adds no fields or behaviour to TextMiningInsightData; each constructor only forwards to the
 * matching superclass constructor, with or without a port string.
 */
package com.valdarex.tempo.mine.cloud.textmining.sentiment;

import com.valdarex.tempo.mine.cloud.textmining.TextMiningInsightData;

public class SentimentInsightData extends TextMiningInsightData {
    public SentimentInsightData() {
        super();
    }

    public SentimentInsightData(String port) {
        super(port);
    }
}

/*
 * Subclass of TextMiningInsightData that adds no state; both constructors pass directly to the
 * matching parent constructor, one forwarding a port string.
 */
package com.valdarex.tempo.mine.cloud.textmining.brief;

import com.valdarex.tempo.mine.cloud.textmining.TextMiningInsightData;

/**
 * Insight data definition
 *
 */
public class TextBriefInsightData extends TextMiningInsightData {

    private static final long serialVersionUID = 1L;
    public TextBriefInsightData() {
        super();
    }

    public TextBriefInsightData(String port) {
        super(port);
    }
}

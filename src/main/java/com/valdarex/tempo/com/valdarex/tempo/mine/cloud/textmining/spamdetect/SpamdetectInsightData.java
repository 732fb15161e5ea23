package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.textmining.spamdetect;

import com.valdarex.tempo.mine.cloud.textmining.TextMiningInsightData;

/**
 * 垃圾文本检测的数据集洞察
 */
public class SpamdetectInsightData extends TextMiningInsightData {
    private static final long serialVersionUID = 1L;

    public SpamdetectInsightData() {
        super();
    }

    public SpamdetectInsightData(String port) {
        super(port);
    }
}

package com.valdarex.tempo.mine.cloud.textmining.textTF;

import com.valdarex.tempo.mine.cloud.textmining.TextMiningInsightData;
import java.util.ArrayList;

/**
 * 词频统计的图形洞察：词频最高的词
 */
public class TextTFGraphInsightData extends TextMiningInsightData {
    private static final long serialVersionUID = 1L;
    private ArrayList<ArrayList<String>> tfMap;

    public TextTFGraphInsightData() {
        super();
    }

    public TextTFGraphInsightData(String port) {
        super(port);
    }

    public ArrayList<ArrayList<String>> getTfMap() {
        return tfMap;
    }

    public void setTfMap(ArrayList<ArrayList<String>> tfMap) {
        this.tfMap = tfMap;
    }
}

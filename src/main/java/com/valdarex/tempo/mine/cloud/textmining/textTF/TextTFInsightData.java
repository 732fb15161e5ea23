package com.valdarex.tempo.mine.cloud.textmining.textTF;

import com.valdarex.tempo.mine.cloud.textmining.TextMiningInsightData;
import java.util.ArrayList;

/**
 * 词频统计的数据集洞察：结果预览与词频表
 */
public class TextTFInsightData extends TextMiningInsightData {
    private static final long serialVersionUID = 1L;
    private ArrayList<ArrayList<String>> rsTableData;

    public TextTFInsightData() {
        super();
    }

    public TextTFInsightData(String port) {
        super(port);
    }

    public ArrayList<ArrayList<String>> getRsTableData() {
        return rsTableData;
    }

    public void setRsTableData(ArrayList<ArrayList<String>> rsTableData) {
        this.rsTableData = rsTableData;
    }
}

package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.disassemble;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;
import java.util.ArrayList;

/**
 * 数据拆分的节点洞察：拆分前后的数据预览
 */
public class DataDisassembleInsightData extends PreprocessInsightData {
    private static final long serialVersionUID = 1L;
    private TitleTable titleTable;
    private TitleTable inputTable;
    private String origColName;
    private String splitColName;

    public DataDisassembleInsightData() {
        super();
    }

    public DataDisassembleInsightData(String port) {
        super(port);
    }

    /** The first row of a data preview holds the column types, the second the column names. */
    private TitleTable toTitleTable(ArrayList<ArrayList<String>> tableData) {
        TitleTable table = createTitleTable();
        if (tableData.size() > 1) {
            ArrayList<ArrayList<String>> body = new ArrayList<>();
            if (tableData.size() > 2) {
                body.add(tableData.get(0));
                body.addAll(tableData.subList(2, tableData.size()));
            }
            table.setBody(body);
            table.setHead(tableData.get(1));
            table.setTitle("");
            table.setDescrib("");
        }
        return table;
    }

    public void createFactorTable(ArrayList<ArrayList<String>> tableData) {
        titleTable = toTitleTable(tableData);
    }

    public void createInputFactorTable(ArrayList<ArrayList<String>> tableData) {
        inputTable = toTitleTable(tableData);
    }

    public TitleTable getTitleTable() {
        return titleTable;
    }

    public TitleTable getInputTable() {
        return inputTable;
    }

    public String getOrigColName() {
        return origColName;
    }

    public void setOrigColName(String origColName) {
        this.origColName = origColName;
    }

    public String getSplitColName() {
        return splitColName;
    }

    public void setSplitColName(String splitColName) {
        this.splitColName = splitColName;
    }
}

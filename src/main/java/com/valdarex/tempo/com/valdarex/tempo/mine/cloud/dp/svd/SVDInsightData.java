package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.svd;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;
import java.util.ArrayList;

/**
 * 奇异值分解的洞察：前后数据预览与权重表
 */
public class SVDInsightData extends PreprocessInsightData {
    private static final long serialVersionUID = 1L;
    private TitleTable titleTable;
    private TitleTable inputTable;
    private String[][] relationTable;
    private Integer k;
    private String method;
    private String cols;

    public SVDInsightData() {
        super();
    }

    public SVDInsightData(String port) {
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

    public String[][] getRelationTable() {
        return relationTable;
    }

    public void setRelationTable(String[][] relationTable) {
        this.relationTable = relationTable;
    }

    public Integer getK() {
        return k;
    }

    public void setK(Integer k) {
        this.k = k;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public String getCols() {
        return cols;
    }

    public void setCols(String cols) {
        this.cols = cols;
    }
}

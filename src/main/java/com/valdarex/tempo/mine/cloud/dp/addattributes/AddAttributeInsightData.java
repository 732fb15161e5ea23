/*
 * Holds the input and output tables of an add-attribute preprocessing step, plus a list of column
 * and expression maps. The two create methods reshape the same raw row layout in the same way: row
 * 1 becomes the head, and row 0 followed by rows 2 onward becomes the body. Each create call
 * replaces its table with a fresh one, so a getter returns null until its matching create method
 * has run.
 */
package com.valdarex.tempo.mine.cloud.dp.addattributes;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * @description 数据预处理(新增字段)
 */
public class AddAttributeInsightData extends PreprocessInsightData {
    private static final long serialVersionUID = 1L;

    /**
     * 自定义数据源表
     */
    private PreprocessInsightData.TitleTable titleTable;
    private PreprocessInsightData.TitleTable inputTable;

    /**
     * The setter stores the caller's list reference as is, so later changes the caller makes to
     * that list show up through the getter.
     */
    private ArrayList<HashMap<String, String>> columnAndExpression;

    public AddAttributeInsightData() {
    }

    public AddAttributeInsightData(String port) {
        super(port);
    }

    /**
     * 生成输出表格数据集
     *
     * @param tableData 数据源数据
     */
    public void createFactorTable(ArrayList<ArrayList<String>> tableData) {
        // With fewer than two rows the new table keeps no head or body. Example: rows [A, B, C, D]
        // give head B and body [A, C, D]. With exactly two rows the body stays empty, even though
        // row 0 exists.
        titleTable = createTitleTable();
        ArrayList<ArrayList<String>> body = new ArrayList<>();
        if (tableData.size() > 1) {
            if (tableData.size() > 2) {
                body.add(tableData.get(0));
                for (int i = 2; i < tableData.size(); i++) {
                    body.add(tableData.get(i));
                }
            }
            titleTable.setBody(body);
            titleTable.setHead(tableData.get(1));
            titleTable.setTitle("");
            titleTable.setDescrib("");
        }
    }

    /**
     * 生成输入表格数据集
     *
     * @param tableData 数据源数据
     */
    public void createInputFactorTable(ArrayList<ArrayList<String>> tableData) {
        // Same reshaping as createFactorTable, applied to the input table. The two tables are
        // independent, so calling one method never touches the other's table.
        inputTable = createTitleTable();
        ArrayList<ArrayList<String>> body = new ArrayList<>();
        if (tableData.size() > 1) {
            if (tableData.size() > 2) {
                body.add(tableData.get(0));
                for (int i = 2; i < tableData.size(); i++) {
                    body.add(tableData.get(i));
                }
            }
            inputTable.setBody(body);
            inputTable.setHead(tableData.get(1));
            inputTable.setTitle("");
            inputTable.setDescrib("");
        }
    }

    /**
     * 获取输出表格
     */
    public PreprocessInsightData.TitleTable getTitleTable() {
        return titleTable;
    }

    /**
     * 获取输入表格
     */
    public PreprocessInsightData.TitleTable getInputTable() {
        return inputTable;
    }

    /**
     * 获取列与表达式的映射关系
     */
    public ArrayList<HashMap<String, String>> getColumnAndExpression() {
        return columnAndExpression;
    }

    /**
     * 设置列与表达式的映射关系
     */
    public void setColumnAndExpression(ArrayList<HashMap<String, String>> columnAndExpression) {
        this.columnAndExpression = columnAndExpression;
    }

}

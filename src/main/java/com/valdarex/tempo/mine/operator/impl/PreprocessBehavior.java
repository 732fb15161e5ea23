package com.valdarex.tempo.mine.operator.impl;

import com.valdarex.tempo.mine.base.utils.MineBaseUtil;
import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;
import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData.TitleTable;

import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;

/**
 * 数据预处理节点的基类：收集处理前后的数据预览表，供节点洞察展示
 */
public abstract class PreprocessBehavior extends AutoBehavior {
    private static final long serialVersionUID = -6524447452426689069L;

    private List<TitleTable> insightTitleTables = new ArrayList<TitleTable>();

    public void addInsightTitleTable(TitleTable titleTable) {
        insightTitleTables.add(titleTable);
    }

    public List<TitleTable> getInsightTitleTables() {
        return insightTitleTables;
    }

    /**
     * A preview table of the data set: the given column titles as head, the column types and the
     * first 10 rows as body.
     */
    public TitleTable extractTitleTable(List<String> titles, Dataset<?> dataset) {
        TitleTable titleTable = new PreprocessInsightData().createTitleTable();
        titleTable.setHead(titles);
        titleTable.setBody(new ArrayList<ArrayList<String>>(MineBaseUtil.convertDfToJavaList(dataset.toDF(), 10, false)));
        return titleTable;
    }
}

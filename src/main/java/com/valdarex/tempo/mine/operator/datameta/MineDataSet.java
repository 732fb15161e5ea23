/*
 * Dataset holding column metadata, the data (kept as Object but read back as a Spark Dataset<Row>)
 * and a list of middle column names. clone gives a copy that does not share the data, the Meta or
 * the list with the original.
 */
package com.valdarex.tempo.mine.operator.datameta;

import com.valdarex.tempo.mine.base.utils.MineBaseUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * 数据集，包含元数据、数据及中间列
 */
public class MineDataSet implements Cloneable, Serializable {
    private static final long serialVersionUID = 2639958811929939076L;
    private Meta meta;
    private Object data;
    private List<String> middleColumns;

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    /**
     * The cast is unchecked, so data that is not a Dataset only raises ClassCastException where
     * the caller uses it as one.
     */
    public Dataset<Row> getData() {
        return (Dataset<Row>) data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public List<String> getMiddleColumns() {
        return middleColumns;
    }

    public void setMiddleColumns(List<String> middleColumns) {
        this.middleColumns = middleColumns;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        MineDataSet dataset = new MineDataSet();
        // Data that is not a Dataset is not copied, so the clone's data stays null.
        if (this.data != null && this.data instanceof Dataset<?>) {
            dataset.setData(MineBaseUtil.deepCopyDataSet((Dataset) this.data));
        }
        if (this.meta != null) {
            dataset.setMeta(this.meta.clone());
        }
        // An empty list is not copied, so the clone has null middle columns instead of an empty
        // list.
        if (this.middleColumns != null && this.middleColumns.size() > 0) {
            List<String> cols = new ArrayList<>();
            for (String string : this.middleColumns) {
                cols.add(string);
            }
            dataset.setMiddleColumns(cols);
        }
        return dataset;
    }

}

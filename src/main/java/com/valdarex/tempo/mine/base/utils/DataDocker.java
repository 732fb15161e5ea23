package com.valdarex.tempo.mine.base.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * 将流程输出的数据集转为可返回给调用方的行（列名到值）
 */
public class DataDocker {

    /**
     * Collects all rows of the data set, each as a column name to value map in column order.
     */
    public static List<Map<String, Object>> fit(Object dataset) {
        Dataset<Row> ds = (Dataset<Row>) dataset;
        String[] columns = ds.columns();
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Row row : ds.collectAsList()) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (int i = 0; i < columns.length; i++) {
                map.put(columns[i], row.get(i));
            }
            list.add(map);
        }
        return list;
    }

    public static long count(Object dataset) {
        return ((Dataset<?>) dataset).count();
    }

    public static List<String> columns(Object dataset) {
        return Arrays.asList(((Dataset<?>) dataset).columns());
    }
}

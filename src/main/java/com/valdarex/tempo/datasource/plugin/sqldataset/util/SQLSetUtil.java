/*
 * Static helpers that pass SQL dataset add, update, delete and lookup calls to the shared
 * SQLSetContainer, and expand bracketed dataset names in a query into subqueries. compile looks up
 * the datasets registered under the data source's code, then swaps each matching [name] for that
 * dataset's SQL in parentheses.
 */
package com.valdarex.tempo.datasource.plugin.sqldataset.util;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.container.SQLSetContainer;
import com.valdarex.tempo.datasource.plugin.sqldataset.model.SqlDataset;
import com.valdarex.tempo.oda.ODAException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLSetUtil {

    public static void add(SqlDataset sqlDataSet) {
        SQLSetContainer.add(sqlDataSet);
    }

    public static void update(SqlDataset sqlDataSet) {
        SQLSetContainer.update(sqlDataSet);
    }

    public static void delete(SqlDataset sqlDataSet) {
        SQLSetContainer.delete(sqlDataSet);
    }

    /**
     * Sources of type "webmem" come back unchanged. For example, "select * from [orders]" with
     * orders mapped to "select id from t" becomes "select * from (select id from t)"; names with
     * no mapping stay bracketed.
     */
    public static String compile(String sql, DataSourceModel dataSourceModel) throws ODAException {
        if ("webmem".equals(dataSourceModel.getType())) {
            return sql;
        }
        // 匹配方括号中的SQLSet名称，替换为对应的子查询
        Pattern p = Pattern.compile("\\[(.*?)\\]");
        Matcher matcher = p.matcher(sql);
        Map<String, SqlDataset> mapping = getByDataSourceCode(dataSourceModel.getCode());
        // The matcher scans the original string, so brackets inside substituted SQL are not
        // expanded in turn.
        while (matcher.find()) {
            String target = matcher.group(0);
            String tableName = target.replace("[", "").replace("]", "");
            String reg = Pattern.quote(target);
            SqlDataset sqlDataSet = mapping == null ? null : mapping.get(tableName);
            if (sqlDataSet != null) {
                String targetSql = "(" + sqlDataSet.getSql() + ")";
                // quote and quoteReplacement make the brackets, and any $ or \ in the dataset SQL,
                // count literally; every repeat of the same name is replaced at once.
                sql = sql.replaceAll(reg, Matcher.quoteReplacement(targetSql));
            }
        }
        return sql;
    }

    /**
     * 据数据源编码查询相应的SQLSet
     */
    public static Map<String, SqlDataset> getByDataSourceCode(String dataSourceCode) {
        Map<String, SqlDataset> mapping = SQLSetContainer.getByDataSourceCode(dataSourceCode);
        return mapping;
    }
}

package com.valdarex.tempo.sql.gerator.factory.sqlserver;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.model.core.Limit;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * SQL Server 的物理层工厂: 双引号表名, OFFSET ... FETCH 分页(SQL Server 2012 起).
 */
public class SqlServerPFactory extends FactoryBase {

    private static final Pattern ORDER_BY = Pattern.compile("\\border\\s+by\\b", Pattern.CASE_INSENSITIVE);

    @Override
    protected String dealTableName(String originName, String schema, String catalog) {
        return TableNameDealer.dealNameWithQuot(originName, schema, catalog);
    }

    @Override
    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        return limitToSQL(this, limit, modelSql);
    }

    /**
     * OFFSET 要求语句以 ORDER BY 结束, 没有时按常量排序.
     */
    public static String limitToSQL(FactoryBase factory, Limit limit, String modelSql) throws SqlGeneratorException {
        int[] startEnd = factory.getLimitStartEnd(limit);
        int start = Math.max(startEnd[0], 1);
        int count = Math.max(startEnd[1] - start + 1, 0);
        String order = hasOuterOrderBy(modelSql) ? "" : " ORDER BY (SELECT NULL)";
        if (count == 0) {
            return "SELECT TOP 0 * FROM (" + modelSql + order + " OFFSET 0 ROWS) t";
        }
        return modelSql + order + " OFFSET " + (start - 1) + " ROWS FETCH NEXT " + count + " ROWS ONLY";
    }

    /** 语句在括号外(最外层)有 ORDER BY */
    private static boolean hasOuterOrderBy(String sql) {
        StringBuilder outer = new StringBuilder();
        int depth = 0;
        char quote = 0;
        for (char c : sql.toCharArray()) {
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
                c = ' ';
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            outer.append(depth == 0 && quote == 0 ? c : ' ');
        }
        Matcher m = ORDER_BY.matcher(outer);
        return m.find();
    }
}

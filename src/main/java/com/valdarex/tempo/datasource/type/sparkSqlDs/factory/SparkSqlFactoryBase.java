/*
 * Turns the start/end row window from the factory's getLimitStartEnd into paging SQL, and is
 * shared as a static helper by the P and V factories. Query text that already contains
 * ROW_NUMBER() is wrapped and filtered on its row-number column; other text gets LIMIT and OFFSET.
 */
package com.valdarex.tempo.datasource.type.sparkSqlDs.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.model.core.Limit;

public class SparkSqlFactoryBase extends FactoryBase {
    public static final String SYS_COLUMN_SPARKSQL_PREFIX_RN = "TEMPO_SP_OWER_PREFIX_SPS_RN";
    private static final String SYS_SPARKSQL_ROWNUMBER= "ROW_NUMBER()";

    public static String limitToSQL(FactoryBase factory, Limit limit, String modelSql) throws SqlGeneratorException {
        int[] startEnd = factory.getLimitStartEnd(limit);
        int start = startEnd[0];
        int end = startEnd[1];
        // start is one-based, so clamping keeps start-1 at zero or above and end non-negative. For
        // example start 1 and end 10 give limit 10 with no offset, and end 0 gives limit 0.
        if (start < 1) {
            start = 1;
        }
        if (end < 0) {
            end = 0;
        }
        // This is a plain substring test on the SQL text. Example: start 11, end 20 gives "rn <=
        // 20 and rn > 10". Without a row number it gives "limit 10 offset 10".
        if(modelSql.contains(SYS_SPARKSQL_ROWNUMBER)){
            String pageColumn = SYS_COLUMN_SPARKSQL_PREFIX_RN;
            // A column alias on the Limit replaces the default row-number column name and must
            // match the name used in modelSql.
            pageColumn =limit.getColumnAlia() !=null ? limit.getColumnAlia() : pageColumn;
           return new StringBuilder()
                    .append(" SELECT  *  FROM  (")
                    .append(modelSql)
                    .append(") rows_ where rows_.")
                    .append(pageColumn)
                    .append(" <= ").append(end).append(" ")
                    .append("and rows_.").append(pageColumn).append(" >").append(start - 1)
                    .toString();
        }else{
            return new StringBuilder().append(modelSql).append(" ").append("limit").append(" ").append(end - start + 1)
                    .append(start > 1 ? " offset " + (start - 1) : "").toString();
        }

    }
}

/*
 * Builds the Hive LIMIT/OFFSET paging clause from a factory's start and end rows. The method is
 * static and takes the factory as a parameter, so HiveVFactory, which does not extend this class,
 * can call it as well.
 */
package com.valdarex.tempo.datasource.type.hive.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.model.core.Limit;

public class HiveFactoryBase extends FactoryBase {
    public static final String HIVE_INNER_RN = "TEMPO_SP_OWER_PREFIX_HIVE_RN";


    public static String limitToSQL(FactoryBase factory, Limit limit, String modelSql) throws SqlGeneratorException {
        // Rows before start are skipped with an offset. start 11, end 20 gives
        // "<sql> limit 10 offset 10".
        int[] startEnd = factory.getLimitStartEnd(limit);
        int start = startEnd[0];
        int end = startEnd[1];
        StringBuilder sql = new StringBuilder().append(modelSql).append(" ")
        .append("limit").append(" ")
        .append( end - start + 1 );
        // Offset is added only past the first row: start 1 and end 10 give "limit 10" with no
        // offset.
        if (start > 1) {
            sql.append(" offset ").append(start - 1);
        }
        return sql.toString();
    }
}

/*
 * Turns a platform Limit into Impala LIMIT/OFFSET SQL through a static helper. Both Impala
 * factories call it and pass themselves as the source of the start and end bounds.
 */
package com.valdarex.tempo.datasource.type.impala.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.model.core.Limit;

public class ImpalaFactoryBase extends FactoryBase {

    public static final String IMPALA_INNER_RN = "TEMPO_SP_OWER_PREFIX_IMPALA_RN";

    public static String limitToSQL(FactoryBase factory, Limit limit, String modelSql) throws SqlGeneratorException {

        int[] startEnd = factory.getLimitStartEnd(limit);
        // 分页偏移量从0开始
        int start = startEnd[0];
        // The start is treated as 1-based. Start 11 and end 20 give offset 10 and count 10, so
        // LIMIT 10 OFFSET 10; start 1 gives offset 0 and a plain LIMIT of end.
        if (start > 0) {
            start = start - 1;
        }
        int end = startEnd[1];
        int count = end - start;

        String outerSQL = modelSql + " LIMIT " + count;
        // limit 10（取10条） offset 0 从第一个记录开始
        if (start > 0) {
            if (modelSql.toUpperCase().contains(" ORDER BY ")) {
                outerSQL = modelSql + " LIMIT " + count + " OFFSET " + start;
            } else {
                outerSQL = "SELECT ms.* FROM (" + modelSql + ") ms" + " ORDER BY 1" + " LIMIT " + count + " OFFSET " + start;
            }
        }
        return outerSQL;
    }

}

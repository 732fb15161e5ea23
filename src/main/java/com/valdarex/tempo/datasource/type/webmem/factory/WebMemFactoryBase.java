/*
 * Builds the "limit" clause shared by the physical and logical factories. It takes the 1-based
 * start and end that the given factory computes for a Limit and appends "limit n" to the SQL
 * already generated.
 */
package com.valdarex.tempo.datasource.type.webmem.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.model.core.Limit;

/***
 * 方法通用基类
 */
public class WebMemFactoryBase extends FactoryBase{

    /**
     * sql limit部分
     * @param factory p或者v的factory
     */
    public static String limitToSQL(FactoryBase factory, Limit limit, String modelSql) throws SqlGeneratorException {
        int[] startEnd = factory.getLimitStartEnd(limit);
        int start = startEnd[0];
        int end = startEnd[1];
        // When start is 1, n is the row count: start 1 and end 10 give "limit 10". Otherwise n is
        // end + 1: start 11 and end 20 give "limit 21", and no offset is written into the SQL.
        if (start == 1) {
            return new StringBuilder(modelSql).append(" ")
                    .append("limit").append(" ")
                    .append(end - start + 1).toString();
        } else {
            return new StringBuilder(modelSql).append(" ")
                    .append("limit").append(" ")
                    .append(end + 1).toString();
        }
    }

}

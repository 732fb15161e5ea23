/*
 * Limits a finished Teradata query to a row window by appending a QUALIFY clause over a running
 * row count.
 */
package com.valdarex.tempo.datasource.type.teradata.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.model.core.Limit;

public class TeradataLimitFactory {

    public static final String SYS_COLUMN_PREFIX_RN="TEMPO_SP_OWER_PREFIX_TD_RN";
    /**
     * limit转SQL
     */
    public static String limitToSQL(FactoryBase factory, Limit limit, String modelSql) throws SqlGeneratorException {
        int[] startEnd = factory.getLimitStartEnd(limit);

        // Row counts start at 1, so start is raised to at least 1 and end to at least 0. Start 11
        // and end 20 keep rows 11 to 20, and an end of 0 keeps none.
        if (startEnd[0] < 1) {
            startEnd[0] = 1;
        }
        if (startEnd[1] < 0) {
            startEnd[1] = 0;
        }
        return  modelSql+ " " + "QUALIFY"+ " " + "SUM" + "(1)" + " " + "OVER" + "(rows unbounded preceding)" + " " +" BETWEEN " + " " + "(" + startEnd[0] + ")"+ " " +" AND " + " " + "(" + startEnd[1] + ")";
    }

}

package com.valdarex.tempo.datasource.type.db2.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.model.core.Limit;

/**
 * Shared DB2 paging helpers: a row-number range filter and a fetch-first row count.
 */
public class DB2FactoryBase extends FactoryBase {

    /**
     * 序号列名
     */
    public static final String SYS_COLUMN_DB2_PREFIX_RN   = "TEMPO_SP_OWER_PREFIX_DB2_RN";

    /**
     * 按序号列方式分页
     *
     * @param factory 工厂对象
     * @param limit 分页对象
     * @param modelSql 模型语句
     * @return 分页模型SQL语句
     * @throws SqlGeneratorException
     */

    public static String limitToSQL(FactoryBase factory, Limit limit, String modelSql) throws SqlGeneratorException {

        // start and end are 1-based inclusive row numbers. start 11, end 20 gives "<= 20 and >10",
        // i.e. rows 11 to 20.
        int[] startend = factory.getLimitStartEnd(limit);
        int start = startend[0];
        int end = startend[1];

        String pageColumn = SYS_COLUMN_DB2_PREFIX_RN;
        // modelSql must project this column. The default name matches the ROWNUMBER alias that
        // DB2VFactory adds.
        if (limit.getColumnAlia() != null) {
            pageColumn = limit.getColumnAlia();
        }

        StringBuilder paginatedSQLStart = new StringBuilder(" SELECT  *  FROM  (");
        paginatedSQLStart.append(modelSql).append(") rows_ where rows_.").append(pageColumn).append(" <= ").append(end)
                .append(" ").append("and rows_.").append(pageColumn).append(" >").append(start - 1);

        return paginatedSQLStart.toString();
    }

    /**
     * PMode 方式分页
     *
     * @param factory 工厂对象
     * @param limit 分页对象
     * @param modelSql 模型语句
     * @return 分页模型SQL语句
     * @throws SqlGeneratorException
     */
    public static String limitToSQLPMode(FactoryBase factory, Limit limit, String modelSql) throws SqlGeneratorException {

        int[] startend = factory.getLimitStartEnd(limit);
        int start = startend[0];
        int end = startend[1];

        // Clamps start to at least 1 and end to at least 0 before computing the row count.
        if (start < 1) {
            start = 1;
        }

        if (end < 0) {
            end = 0;
        }

        StringBuilder paginatedSQLStart = new StringBuilder();
        paginatedSQLStart.append(modelSql);

        // start 1, end 10 gives "fetch first 10 rows only"; a later page such as start 11, end 20
        // gives "offset 10 rows fetch first 10 rows only".
        if (start > 1) {
            paginatedSQLStart.append(" offset ").append(start - 1).append(" rows");
        }
        paginatedSQLStart.append(" fetch first ").append(end - start + 1).append(" rows only ");

        return paginatedSQLStart.toString();
    }

}

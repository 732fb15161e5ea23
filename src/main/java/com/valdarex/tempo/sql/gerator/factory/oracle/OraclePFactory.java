package com.valdarex.tempo.sql.gerator.factory.oracle;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.model.core.Limit;

/**
 * Oracle 的物理层工厂: 双引号表名, ROWNUM 分页.
 */
public class OraclePFactory extends FactoryBase {

    /** 分页时的行号列名 */
    public static final String SYS_COLUMN_ORACLE_RN = "TEMPO_SP_OWER_PREFIX_ORACLE_RN";

    @Override
    protected String dealTableName(String originName, String schema, String catalog) {
        return TableNameDealer.dealNameWithQuot(originName, schema, catalog);
    }

    @Override
    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        return limitToSQL(this, limit, modelSql);
    }

    /**
     * 取 start 到 end 行(从 1 开始, 包含两端), 结果带行号列 TEMPO_SP_OWER_PREFIX_ORACLE_RN.
     */
    public static String limitToSQL(FactoryBase factory, Limit limit, String modelSql) throws SqlGeneratorException {
        int[] startEnd = factory.getLimitStartEnd(limit);
        return " SELECT * FROM ( SELECT T_RN_.*, ROWNUM " + SYS_COLUMN_ORACLE_RN + " FROM ( " + modelSql
                + " ) T_RN_ WHERE ROWNUM <= " + startEnd[1] + " ) WHERE " + SYS_COLUMN_ORACLE_RN + " >= " + startEnd[0];
    }
}

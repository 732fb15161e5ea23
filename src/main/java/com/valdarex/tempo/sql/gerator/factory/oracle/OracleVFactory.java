package com.valdarex.tempo.sql.gerator.factory.oracle;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.model.core.Limit;

/**
 * Oracle 的逻辑层工厂, 分页同 OraclePFactory.
 */
public class OracleVFactory extends VFactoryBase {

    @Override
    protected String dealTableName(String originName, String schema, String catalog) {
        return TableNameDealer.dealNameWithQuot(originName, schema, catalog);
    }

    @Override
    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        return OraclePFactory.limitToSQL(this, limit, modelSql);
    }
}

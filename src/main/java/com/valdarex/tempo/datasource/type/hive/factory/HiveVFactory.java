/*
 * Hive SQL generator on the VFactoryBase line. It renders statements with a fresh
 * HiveStatementVisitor and names tables with TableNameDealer.dealHiveName, as HivePFactory does.
 * It reuses HiveFactoryBase's static limitToSQL, passing itself for the row bounds, because it
 * does not inherit that class.
 */
package com.valdarex.tempo.datasource.type.hive.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class HiveVFactory extends VFactoryBase {
    @Override
    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        return StatementAdapter.statmentToSQL(expr, new HiveStatementVisitor(expr.getParent(), getDbType()), this);
    }

    @Override
    protected String dealTableName(String originName, String schema, String catalog) {
        return TableNameDealer.dealHiveName(originName, schema, catalog);
    }

    @Override
    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        return HiveFactoryBase.limitToSQL(this, limit, modelSql);
    }
}

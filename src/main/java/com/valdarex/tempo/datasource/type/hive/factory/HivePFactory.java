/*
 * Hive SQL generator on the HiveFactoryBase line. Each statement is rendered by StatementAdapter
 * with a new HiveStatementVisitor built from the expression's parent column and this factory's
 * database type. Table names go through TableNameDealer.dealHiveName, and paging goes through the
 * shared static limitToSQL.
 */
package com.valdarex.tempo.datasource.type.hive.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class HivePFactory extends HiveFactoryBase {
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
        return HiveFactoryBase.limitToSQL(this, limit,  modelSql);
    }
}

/*
 * Impala factory registered as the plugin's P factory. It renders expressions with an
 * ImpalaStatementVisitor bound to the expression's parent column, qualifies table names through
 * TableNameDealer's Impala rule and passes paging to the shared static limitToSQL with itself as
 * the factory.
 */
package com.valdarex.tempo.datasource.type.impala.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class ImpalaPFactory extends ImpalaFactoryBase {

    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        return StatementAdapter.statmentToSQL(expr, new ImpalaStatementVisitor(expr.getParent(), getDbType()), this);
    }

    protected String dealTableName(String originName, String schema,String catalog) {
        return TableNameDealer.dealImpalaName(originName, schema, catalog);
    }

    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        return limitToSQL(this, limit, modelSql);
    }
}

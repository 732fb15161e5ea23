/*
 * Impala factory registered as the plugin's V factory. It extends VFactoryBase rather than
 * ImpalaFactoryBase, so it reuses Impala paging by calling the static ImpalaFactoryBase.limitToSQL
 * with itself. Expressions and table names go through the same visitor and TableNameDealer rule as
 * ImpalaPFactory.
 */
package com.valdarex.tempo.datasource.type.impala.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class ImpalaVFactory extends VFactoryBase {

    public String statmentToSQL(Expression expr) throws SqlGeneratorException {
        return StatementAdapter.statmentToSQL(expr, new ImpalaStatementVisitor(expr.getParent(), getDbType()), this);
    }

    protected String dealTableName(String originName, String schema,String catalog) {
        return TableNameDealer.dealImpalaName(originName, schema, catalog);
    }

    public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
        return ImpalaFactoryBase.limitToSQL(this, limit, modelSql);
    }

}

/*
 * SQL generator factory for Presto that builds statements with a PrestoStatementVisitor and
 * resolves table names through TableNameDealer.dealPrestoName. Its limit handling goes through
 * PrestoLimitFactory.limitToPSQL, so a query always gets a plain "limit end" whatever the start
 * row is.
 */
package com.valdarex.tempo.datasource.type.presto.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class PrestoPFactory extends VFactoryBase {

	@Override
	public String statmentToSQL(Expression expr) throws SqlGeneratorException {
		// A new visitor is built for each expression, bound to the expression's parent column and
		// this factory's database type.
		return StatementAdapter.statmentToSQL(expr, new PrestoStatementVisitor(expr.getParent(), this.getDbType()),this);
	}

	@Override
	public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
		return PrestoLimitFactory.limitToPSQL(this, limit, modelSql);
	}

	@Override
	protected String dealTableName(String originName, String schema, String catalog) {
		return TableNameDealer.dealPrestoName(originName, schema, catalog);
	}

}

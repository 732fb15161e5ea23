/*
 * SQL generator factory for Presto that builds statements with a PrestoStatementVisitor and
 * resolves table names through TableNameDealer.dealPrestoName. It differs from PrestoPFactory only
 * in its limits: PrestoLimitFactory.limitToSQL keeps a start row above 1 by filtering on row
 * numbers.
 */
package com.valdarex.tempo.datasource.type.presto.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class PrestoVFactory extends VFactoryBase {

	@Override
	public String statmentToSQL(Expression expr) throws SqlGeneratorException {
		// A new visitor is built for each expression, bound to the expression's parent column and
		// this factory's database type.
		return StatementAdapter.statmentToSQL(expr, new PrestoStatementVisitor(expr.getParent(), this.getDbType()),this);
	}

	@Override
	public String limitToSQL(Limit limit, String modelSql) throws SqlGeneratorException {
		return PrestoLimitFactory.limitToSQL(this, limit, modelSql);
	}

	@Override
	protected String dealTableName(String originName, String schema, String catalog) {
		return TableNameDealer.dealPrestoName(originName, schema, catalog);
	}

}

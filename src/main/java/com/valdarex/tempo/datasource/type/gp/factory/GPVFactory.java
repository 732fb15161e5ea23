/*
 * Produces the same SQL, paging and table-name handling as GPPFactory, except that the offset is
 * not clamped at zero.
 */
package com.valdarex.tempo.datasource.type.gp.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class GPVFactory extends VFactoryBase {

	@Override
	public String statmentToSQL(Expression statement)
			throws SqlGeneratorException {
		// Builds a new visitor for each call, with the statement's parent as its context column.
		return StatementAdapter.statmentToSQL(statement, new GPStatementVisitor(
				statement.getParent(), this.getDbType()), this);
	}

	@Override
	public String limitToSQL(Limit limit, String sql)
			throws SqlGeneratorException {
		int[] limits = getLimitStartEnd(limit);
		// limits {11, 20} give offset 10 and count 20 - 10 = 10; a first bound of 1 gives offset
		// 0.
		String eLimit = (limits[1] - (limits[0] - 1)) + "";
		return sql + " " + "limit" + " " + eLimit +" " 
				+ "offset" + " " + (limits[0] - 1);
	}

	@Override
	protected String 
		dealTableName(String originName, String schema, String catalog) {
		return TableNameDealer.dealGpName(originName, schema, catalog);
	}
}

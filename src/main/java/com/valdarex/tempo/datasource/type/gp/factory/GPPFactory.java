/*
 * Turns the SQL model into SQL text with a fresh GPStatementVisitor per call, appends limit/offset
 * paging, and formats table names through TableNameDealer.
 */
package com.valdarex.tempo.datasource.type.gp.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class GPPFactory extends VFactoryBase {

	@Override
	public String statmentToSQL(Expression statement)
			throws SqlGeneratorException {
		// The statement's parent becomes the visitor's context column.
		return StatementAdapter.statmentToSQL(statement, new GPStatementVisitor(statement.getParent(), this.getDbType()),this);
	}
	@Override
	public String limitToSQL(Limit limit, String sql)
			throws SqlGeneratorException {
		int[] limits = getLimitStartEnd(limit);
		// offset never goes below zero
		int start = limits[0] - 1 > -1 ? limits[0] - 1 : 0;
		// The count is the end minus the zero-based start: limits {11, 20} give start 10 and count
		// 10, appending " limit 10 offset 10".
		String eLimit = (limits[1] - start) + "";
		return sql + " " + "limit" + " " + eLimit + " " 
				+ "offset" + " " + start;
	}
	@Override
	protected String 
			dealTableName(String originName, String schema, String catalog) {	
		return TableNameDealer.dealGpName(originName, schema, catalog);
	}
}

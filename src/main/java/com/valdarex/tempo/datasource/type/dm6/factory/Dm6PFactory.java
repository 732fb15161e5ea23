/*
 * Turns generic SQL model parts into this database's SQL for the P factory slot. Paging becomes a
 * trailing LIMIT/OFFSET clause, expressions go through StatementAdapter with a
 * Dm6StatementVisitor, and TableNameDealer quotes table names.
 */
package com.valdarex.tempo.datasource.type.dm6.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class Dm6PFactory extends VFactoryBase {

	@Override
	public String limitToSQL(Limit limit, String modelSql)throws SqlGeneratorException {
		int[] startEnd = getLimitStartEnd(limit);
		// A start above zero is shifted down by one: start 11 and end 20 give offset 10 and length
		// 10, producing "<sql> limit 10  OFFSET  10". A start of 0 stays 0.
		int startIndex = (startEnd[0] > 0) ? (startEnd[0] -1) : startEnd[0];
		int endIndex = startEnd[1];
		int length = endIndex - startIndex;
		return modelSql+" "+"limit"+" "+length+"  OFFSET  "+startIndex;
	}

	@Override
	public String statmentToSQL(Expression expr) throws SqlGeneratorException {
		return StatementAdapter.statmentToSQL(expr, new Dm6StatementVisitor(expr.getParent(),this.getDbType()), this);
	}

	@Override
	protected String dealTableName(String originName, String schema,
			String catalog) {
		return TableNameDealer.dealNameWithQuot(originName, schema, catalog);
	}

}

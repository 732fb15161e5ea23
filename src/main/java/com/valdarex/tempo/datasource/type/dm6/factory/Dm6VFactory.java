/*
 * Produces the same LIMIT/OFFSET paging, visitor-based expression SQL and quoted table names as
 * Dm6PFactory, but for the plugin's V factory slot.
 */
package com.valdarex.tempo.datasource.type.dm6.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.StatementAdapter;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;
import com.valdarex.tempo.sql.gerator.factory.VFactoryBase;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;

public class Dm6VFactory  extends VFactoryBase{

	@Override
	public String limitToSQL(Limit limit, String modelSql)throws SqlGeneratorException {
		int[] startEnd = getLimitStartEnd(limit);
		// Start 1 and end 10 give offset 0 and length 10; the output keeps the double spaces
		// around OFFSET.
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

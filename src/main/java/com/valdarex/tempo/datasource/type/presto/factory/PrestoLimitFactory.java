/*
 * Turns a Limit into SQL appended to or wrapped around a model query, using the start and end rows
 * from the factory's getLimitStartEnd. limitToPSQL always appends only "limit end". limitToSQL
 * does the same when the start is 0 or 1, and otherwise numbers the rows with row_number() and
 * filters them to a range.
 */
package com.valdarex.tempo.datasource.type.presto.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.model.core.Limit;

public class PrestoLimitFactory {
	private static final String ROW_NUM = "row_number()";
	
	public static final String SYS_COLUMN_PREFIX_RN = "TEMPO_SP_OWER_PREFIX_PRESTO_RN";

	public static String limitToPSQL(FactoryBase factory, Limit limit, String modelSql) throws SqlGeneratorException {
		// Only the end row is used here; any start offset is dropped.
		int[] startEnd = factory.getLimitStartEnd(limit);
		int end = startEnd[1];
		return modelSql + " limit " + end;
	}

	/**
	 * 起始行大于1时用 row_number() 行号截取区间，否则直接 limit
	 */
	public static String limitToSQL(FactoryBase factory, Limit limit, String modelSql) throws SqlGeneratorException {
		int[] startEnd = factory.getLimitStartEnd(limit);
		int start = startEnd[0];
		int end = startEnd[1];
		if (start == 0 || start == 1) {
			return modelSql + " limit " + end;
		} else {
			// Inner query numbers every row of the model query in a column named
			// SYS_COLUMN_PREFIX_RN; that column stays in the outer SELECT * output.
			String innerSql = " SELECT  tempo_0.*," + ROW_NUM + " over() " + SYS_COLUMN_PREFIX_RN + "   FROM  (" + modelSql + ") "
					+ "tempo_0";

			// BETWEEN includes both ends: start 11 and end 20 returns rows numbered 11 through 20.
			String outerSql = new StringBuilder(" SELECT  * ").append(" FROM  ").append("(").append(innerSql).append(") ")
					.append(" WHERE ").append(" ").append(SYS_COLUMN_PREFIX_RN).append(" ").append(" BETWEEN ").append(" ").append(start)
					.append(" ").append(" AND ").append(" ").append(end).toString();
			return outerSql;
		}

	}
}

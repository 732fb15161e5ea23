/*
 * Decides whether a TEMPO_ function's argument type fits its parameter type by comparing SQL type
 * names, returning the caller's keep flag unless a match forces it true.
 */
package org.apache.calcite.sql;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactoryImpl;
import org.apache.calcite.sql.type.BasicSqlType;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.log4j.Logger;

public class TempoFunctionComparer {

	private static final Logger LOGGER = Logger.getLogger(TempoFunctionComparer.class);

	
	/*
	 * compare Sql Function Temporal Functions parameter with given types
	 */
	public static boolean compare(SqlFunction function, RelDataType argType, RelDataType paramType, boolean keep) {

		String funcName = function.getName();

		if (funcName.startsWith("TEMPO_") && argType.getFamily() != null
				&& paramType.getFamily() != null) {

			BasicSqlType bst = (BasicSqlType) paramType;
			SqlTypeName targetName = bst.getSqlTypeName();
			SqlTypeName jsName = null;
			
			try {
				// An argument that is not a JavaType throws ClassCastException here, which is
				// logged, and the incoming keep flag is returned unchanged.
				RelDataTypeFactoryImpl.JavaType jt = (RelDataTypeFactoryImpl.JavaType) argType;
				jsName = jt.getSqlTypeName();
			} catch (Exception e) {
				LOGGER.error(e.getMessage(), e);
				return keep;
			}

			LOGGER.info("BasicSqlType:"+targetName+" => javaSqlTypeName:"+jsName);

			// A match only ever sets keep; a mismatch never clears it.
			if (targetName == jsName) {
				keep = true;
			}
		}
		return keep;
	}

}

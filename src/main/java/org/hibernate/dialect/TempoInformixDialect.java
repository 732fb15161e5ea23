/*
 * StandardSQLFunction renders the call by name with its arguments unchanged; all other behaviour
 * comes from InformixDialect.
 */
package org.hibernate.dialect;

import org.hibernate.dialect.function.StandardSQLFunction;
import org.hibernate.type.StandardBasicTypes;

/**
 * 在Informix方言中注册month函数，返回类型为Integer
 */
public class TempoInformixDialect extends InformixDialect {
	public TempoInformixDialect(){
		registerFunction( "month", new StandardSQLFunction( "month", StandardBasicTypes.INTEGER ) );
	}

}

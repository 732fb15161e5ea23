/*
 * Every other behaviour comes from Oracle10gDialect; only the rendering of HQL MONTH is replaced,
 * by an OracleMonthFunction built on to_char.
 */
package org.hibernate.dialect;

import org.hibernate.dialect.function.OracleMonthFunction;
import org.hibernate.type.StandardBasicTypes;

/**
 * 在Oracle方言中注册MONTH函数，使月份以字符串而不是数字返回
 */
public class TempoOracleDialect extends Oracle10gDialect {
	public TempoOracleDialect(){
		registerFunction("MONTH", new OracleMonthFunction("to_char", StandardBasicTypes.STRING));//注册MONTH函数，并指定类型为String
	}
}

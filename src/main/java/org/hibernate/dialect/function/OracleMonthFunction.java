package org.hibernate.dialect.function;

import java.util.List;

import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.type.Type;

/**
 * Oracle下的MONTH函数：MONTH(x) 生成 to_char(x, 'MM')，按给定类型返回（TempoOracleDialect注册为String）
 */
public class OracleMonthFunction extends StandardSQLFunction {

	public OracleMonthFunction(String name, Type registeredType) {
		super(name, registeredType);
	}

	@SuppressWarnings("rawtypes")
	@Override
	public String render(Type firstArgumentType, List arguments, SessionFactoryImplementor factory) {
		return getName() + "(" + arguments.get(0) + ", 'MM')";
	}
}

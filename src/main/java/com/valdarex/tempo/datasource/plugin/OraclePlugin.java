package com.valdarex.tempo.datasource.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.adapter.impl.OracleAdapter;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;
import com.valdarex.tempo.sql.gerator.factory.oracle.OraclePFactory;
import com.valdarex.tempo.sql.gerator.factory.oracle.OracleVFactory;

/**
 * 内置的 Oracle 数据源类型: 适配器与 SQL 翻译工厂.
 */
public class OraclePlugin extends DatasourcePluginAdapter {

	@Override
	public Class<? extends IDsAdapter> getDsAdapterClass() {
		return OracleAdapter.class;
	}

	@Override
	public Class<? extends IFactoryBase> getPFactoryClass() {
		return OraclePFactory.class;
	}

	@Override
	public Class<? extends IFactoryBase> getVFactoryClass() {
		return OracleVFactory.class;
	}
}

package com.valdarex.tempo.datasource.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.adapter.impl.SQLServerAdapter;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;
import com.valdarex.tempo.sql.gerator.factory.sqlserver.SqlServerPFactory;
import com.valdarex.tempo.sql.gerator.factory.sqlserver.SqlServerVFactory;

/**
 * 内置的 SQL Server 数据源类型: 适配器与 SQL 翻译工厂.
 */
public class SQLServerPlugin extends DatasourcePluginAdapter {

	@Override
	public Class<? extends IDsAdapter> getDsAdapterClass() {
		return SQLServerAdapter.class;
	}

	@Override
	public Class<? extends IFactoryBase> getPFactoryClass() {
		return SqlServerPFactory.class;
	}

	@Override
	public Class<? extends IFactoryBase> getVFactoryClass() {
		return SqlServerVFactory.class;
	}
}

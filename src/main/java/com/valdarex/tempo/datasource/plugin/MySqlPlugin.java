package com.valdarex.tempo.datasource.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.adapter.impl.MySqlAdapter;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;
import com.valdarex.tempo.sql.gerator.factory.mysql.MysqlPFactory;
import com.valdarex.tempo.sql.gerator.factory.mysql.MysqlVFactory;

/**
 * 内置的 MySQL 数据源类型: 适配器与 SQL 翻译工厂.
 */
public class MySqlPlugin extends DatasourcePluginAdapter {

	@Override
	public Class<? extends IDsAdapter> getDsAdapterClass() {
		return MySqlAdapter.class;
	}

	@Override
	public Class<? extends IFactoryBase> getPFactoryClass() {
		return MysqlPFactory.class;
	}

	@Override
	public Class<? extends IFactoryBase> getVFactoryClass() {
		return MysqlVFactory.class;
	}
}

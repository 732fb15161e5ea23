/*
 * Registers this database with the data source plugin layer by returning three classes rather than
 * instances: Dm6Adapter for metadata and connection details, Dm6PFactory for the P factory slot
 * and Dm6VFactory for the V factory slot.
 */
package com.valdarex.tempo.datasource.type.dm6.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.dm6.adapter.Dm6Adapter;
import com.valdarex.tempo.datasource.type.dm6.factory.Dm6PFactory;
import com.valdarex.tempo.datasource.type.dm6.factory.Dm6VFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

public class Dm6Plugin extends DatasourcePluginAdapter{
	@Override
	public Class<? extends IDsAdapter> getDsAdapterClass() {
		return Dm6Adapter.class;
	}


	@Override
	public Class<? extends IFactoryBase> getPFactoryClass() {
		return Dm6PFactory.class;
	}

	@Override
	public Class<? extends IFactoryBase> getVFactoryClass() {
		return Dm6VFactory.class;
	}
}

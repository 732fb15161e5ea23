/*
 * Abstract base for a datasource plugin: a subclass names its IDsAdapter class, and may override
 * the P and V SQL factory classes, which both default to FactoryBase.
 */
package com.valdarex.tempo.datasource.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.sql.gerator.factory.FactoryBase;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

public abstract class DatasourcePluginAdapter {
	
	public abstract Class<? extends IDsAdapter> getDsAdapterClass();
	
	public Class<? extends IFactoryBase> getPFactoryClass() {
		return FactoryBase.class;
	}
	
	public Class<? extends IFactoryBase> getVFactoryClass() {
		return FactoryBase.class;
	}
}

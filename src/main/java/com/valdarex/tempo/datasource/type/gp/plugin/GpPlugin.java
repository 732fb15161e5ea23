/*
 * Registers the data source by returning the adapter class and the two SQL factory classes,
 * GPPFactory for getPFactoryClass and GPVFactory for getVFactoryClass.
 */
package com.valdarex.tempo.datasource.type.gp.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.gp.adapter.GpAdapter;
import com.valdarex.tempo.datasource.type.gp.factory.GPPFactory;
import com.valdarex.tempo.datasource.type.gp.factory.GPVFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

public class GpPlugin extends DatasourcePluginAdapter {

	@Override
	public Class<? extends IDsAdapter> getDsAdapterClass() {
		// Casting through the raw Class type makes the compiler accept the conversion as
		// unchecked, without proving that GpAdapter is an IDsAdapter.
		return (Class<? extends IDsAdapter>) (Class) GpAdapter.class;
	}

	@Override
	public Class<? extends IFactoryBase> getPFactoryClass() {
		return GPPFactory.class;
	}

	@Override
	public Class<? extends IFactoryBase> getVFactoryClass() {
		return GPVFactory.class;
	}

}

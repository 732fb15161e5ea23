/*
 * Registers the Sybase IQ data source type by naming its classes, not instances. These are the
 * adapter for the driver, URL, type mapping and metadata lookups, plus the two SQL factories,
 * which produce identical output.
 */
package com.valdarex.tempo.datasource.type.sybaseiq.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.sybaseiq.adapter.SybaseIQAdapter;
import com.valdarex.tempo.datasource.type.sybaseiq.factory.SybaseIQPFactory;
import com.valdarex.tempo.datasource.type.sybaseiq.factory.SybaseIQVFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

public class SybaseIQPluginAdapter extends DatasourcePluginAdapter {
    @Override
    public Class<? extends IDsAdapter> getDsAdapterClass() {
        // The cast goes through raw Class so the adapter class can be returned under the
        // IDsAdapter bound.
        return (Class<? extends IDsAdapter>) (Class) SybaseIQAdapter.class;
    }

    @Override
    public Class<? extends IFactoryBase> getPFactoryClass() {
        return SybaseIQPFactory.class;
    }

    @Override
    public Class<? extends IFactoryBase> getVFactoryClass() {
        return SybaseIQVFactory.class;
    }
}

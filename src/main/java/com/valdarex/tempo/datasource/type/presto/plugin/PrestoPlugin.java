/*
 * Supplies the Presto implementations to the datasource plugin framework by overriding three
 * lookups, each returning a fixed Class object rather than an instance.
 */
package com.valdarex.tempo.datasource.type.presto.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.presto.adapter.PrestoAdapter;
import com.valdarex.tempo.datasource.type.presto.factory.PrestoPFactory;
import com.valdarex.tempo.datasource.type.presto.factory.PrestoVFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

public class PrestoPlugin extends DatasourcePluginAdapter {
    @Override
    public Class<? extends IDsAdapter> getDsAdapterClass() {
        // The wildcard bound means any class returned here must implement IDsAdapter, checked at
        // compile time.
        return PrestoAdapter.class;
    }

    @Override
    public Class<? extends IFactoryBase> getPFactoryClass() {
        // Both factory lookups share the IFactoryBase bound, so swapping in another factory class
        // compiles only if it implements that interface.
        return PrestoPFactory.class;
    }

    @Override
    public Class<? extends IFactoryBase> getVFactoryClass() {
        return PrestoVFactory.class;
    }
}

/*
 * Supplies the TiDB datasource plugin's classes to the inherited plugin adapter: one adapter class
 * and two factory classes, returned as classes rather than instances, so creating them is left to
 * the caller.
 */
package com.valdarex.tempo.datasource.type.tidb.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.tidb.adapter.TidbAdapter;
import com.valdarex.tempo.datasource.type.tidb.factory.TidbPFactory;
import com.valdarex.tempo.datasource.type.tidb.factory.TidbVFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

public class TidbPlugin extends DatasourcePluginAdapter {


    @Override
    public Class<? extends IDsAdapter> getDsAdapterClass() {
        // Casting through the raw Class skips the compile-time generic check, so any type mismatch
        // appears only where the class is used.
        return (Class<? extends IDsAdapter>) (Class) TidbAdapter.class;
    }

    /**
     * Pairs with getVFactoryClass; each returns a distinct TiDB factory.
     */
    @Override
    public Class<? extends IFactoryBase> getPFactoryClass() {
        return TidbPFactory.class;
    }

    @Override
    public Class<? extends IFactoryBase> getVFactoryClass() {
        return TidbVFactory.class;
    }
}

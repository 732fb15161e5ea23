/*
 * Registers the Hive data source by returning the class objects of its adapter and of its two SQL
 * factories.
 */
package com.valdarex.tempo.datasource.type.hive.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.hive.adapter.HiveAdapter;
import com.valdarex.tempo.datasource.type.hive.factory.HivePFactory;
import com.valdarex.tempo.datasource.type.hive.factory.HiveVFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

public class HivePlugin extends DatasourcePluginAdapter {

    @Override
    public Class<? extends IDsAdapter> getDsAdapterClass() {
        // The cast goes through the raw Class type, so the compiler does not check it.
        return (Class<? extends IDsAdapter>) (Class) HiveAdapter.class;
    }

    @Override
    public Class<? extends IFactoryBase> getPFactoryClass() {
        return HivePFactory.class;
    }

    @Override
    public Class<? extends IFactoryBase> getVFactoryClass() {
        return HiveVFactory.class;
    }
}

/*
 * Registers Impala with the data source plugin system by naming three classes: ImpalaAdapter for
 * connections and metadata, and ImpalaPFactory and ImpalaVFactory for SQL generation. It only
 * returns class objects and creates no instances here.
 */
package com.valdarex.tempo.datasource.type.impala.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.impala.adapter.ImpalaAdapter;
import com.valdarex.tempo.datasource.type.impala.factory.ImpalaPFactory;
import com.valdarex.tempo.datasource.type.impala.factory.ImpalaVFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

public class ImpalaPlugin extends DatasourcePluginAdapter {

    @Override
    public Class<? extends IDsAdapter> getDsAdapterClass() {
        return ImpalaAdapter.class;
    }

    @Override
    public Class<? extends IFactoryBase> getPFactoryClass() {
        return ImpalaPFactory.class;
    }

    @Override
    public Class<? extends IFactoryBase> getVFactoryClass() {
        return ImpalaVFactory.class;
    }

}

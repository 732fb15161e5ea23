/*
 * Registers GBase with the plugin layer by naming the classes the framework uses for it:
 * GBaseAdapter for connections and metadata, and GBasePFactory and GBaseVFactory for SQL
 * generation.
 */
package com.valdarex.tempo.datasource.type.gbase8a.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.gbase8a.adapter.GBaseAdapter;
import com.valdarex.tempo.datasource.type.gbase8a.factory.GBasePFactory;
import com.valdarex.tempo.datasource.type.gbase8a.factory.GBaseVFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

/**
 * 描述 : 连接gbase的数据源适配器.
 *
 */
public class GBasePluginAdapter extends DatasourcePluginAdapter {

    /**
     * 返回GBase的适配器类.
     */
    public Class<? extends IDsAdapter> getDsAdapterClass(){
        // The cast through raw Class returns the class literal under the wildcard type without a
        // compile-time check that GBaseAdapter implements IDsAdapter.
        return (Class<? extends IDsAdapter>) (Class) GBaseAdapter.class;
    }

    /**
     * {@inheritDoc}
     * @return
     */
    public Class<? extends IFactoryBase> getPFactoryClass(){
        return GBasePFactory.class;
    }

    /**
     * {@inheritDoc}
     * @return
     */
    public Class<? extends IFactoryBase> getVFactoryClass(){
        return GBaseVFactory.class;
    }

}

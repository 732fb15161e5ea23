/*
 * Supplies the GBase8t plugin's adapter class and two factory classes to the
 * DatasourcePluginAdapter base. It returns Class objects rather than instances, so any
 * construction is left to the caller.
 */
package com.valdarex.tempo.datasource.type.gbase8t.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.gbase8t.adapter.Gbase8tAdapter;
import com.valdarex.tempo.datasource.type.gbase8t.factory.GBase8tPFactory;
import com.valdarex.tempo.datasource.type.gbase8t.factory.GBase8tVFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

/**
 * 功能描述: GBase8tPlugin 对应的DatasourcePluginAdapter
 *
 */
public class GBase8tPluginAdapter extends DatasourcePluginAdapter {
    /**
     * 获取当前插件对应的DsAdapter class
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Class<? extends IDsAdapter> getDsAdapterClass() {
        // 经由原始类型转换为 IDsAdapter 的 class
        return (Class<? extends IDsAdapter>) (Class) Gbase8tAdapter.class;
    }

    /**
     * 获取当前插件对应的PFactory class
     */
    @Override
    public Class<? extends IFactoryBase> getPFactoryClass() {
        // Returns the class itself, not an instance. Unlike the adapter class above, no cast is
        // needed, because GBase8tPFactory already meets the IFactoryBase bound.
        return GBase8tPFactory.class;
    }

    /**
     * 获取当前插件对应的VFactory class
     */
    @Override
    public Class<? extends IFactoryBase> getVFactoryClass() {
        // This follows the same pattern as the P factory: a plain class literal whose type already
        // fits the IFactoryBase bound.
        return GBase8tVFactory.class;
    }
}

/*
 * Entry point of the WebMem data source plugin. It hands the framework three classes, not
 * instances: the adapter for connecting, testing and reading metadata, the physical-layer SQL
 * factory, and the logical-layer SQL factory.
 */
package com.valdarex.tempo.datasource.type.webmem.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.webmem.adapter.WebMemAdapter;
import com.valdarex.tempo.datasource.type.webmem.factory.WebMemPFactory;
import com.valdarex.tempo.datasource.type.webmem.factory.WebMemVFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

/***
 *  入口函数
 */
public class WebMemPlugin extends DatasourcePluginAdapter {

    /**
     * Plugin 接口配置类
     *   数据库连接验证
     */
    @Override
    public Class<? extends IDsAdapter> getDsAdapterClass() {
        // The cast goes through the raw Class type, so it is unchecked at compile time.
        return (Class<? extends IDsAdapter>) (Class) WebMemAdapter.class;
    }

    /**
     * Plugin 接口配置类
     *  获取物理层sql转换
     */
    @Override
    public Class<? extends IFactoryBase> getPFactoryClass() {
        return WebMemPFactory.class;
    }

    /**
     * Plugin 接口配置类
     *  获取逻辑层sql转换
     */
    @Override
    public Class<? extends IFactoryBase> getVFactoryClass() {
        return WebMemVFactory.class;
    }

}

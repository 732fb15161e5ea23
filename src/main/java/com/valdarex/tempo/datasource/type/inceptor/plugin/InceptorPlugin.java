/*
 * Supplies the Inceptor datasource's adapter class and its two SQL generator factory classes by
 * overriding the class-returning hooks of DatasourcePluginAdapter; it returns only Class objects
 * and creates no instances itself.
 */
package com.valdarex.tempo.datasource.type.inceptor.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.inceptor.adapter.InceptorAdapter;
import com.valdarex.tempo.datasource.type.inceptor.factory.InceptorPFactory;
import com.valdarex.tempo.datasource.type.inceptor.factory.InceptorVFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

public class InceptorPlugin extends DatasourcePluginAdapter {

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Class<? extends IDsAdapter> getDsAdapterClass() {
        // Casting through raw Class drops the compile-time generic check on InceptorAdapter.class,
        // which is why unchecked and rawtypes warnings are suppressed.
        return (Class<? extends IDsAdapter>) (Class) InceptorAdapter.class;
    }

    @Override
    public Class<? extends IFactoryBase> getPFactoryClass() {
        return InceptorPFactory.class;
    }

    @Override
    public Class<? extends IFactoryBase> getVFactoryClass() {
        // Paired with getPFactoryClass, and both must return IFactoryBase subtypes.
        return InceptorVFactory.class;
    }
}

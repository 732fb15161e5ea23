/*
 * Plugs DB2 into the datasource plugin base class by returning, as class objects, the adapter and
 * the two factory types the base class asks for.
 */
package com.valdarex.tempo.datasource.type.db2.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.db2.adapter.DB2Adapter;
import com.valdarex.tempo.datasource.type.db2.factory.DB2PFactory;
import com.valdarex.tempo.datasource.type.db2.factory.DB2VFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

public class DB2Plugin extends DatasourcePluginAdapter {
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Class<? extends IDsAdapter> getDsAdapterClass() {
        // The cast goes through raw Class so the compiler accepts this return type; being
        // unchecked, it does no type check at run time.
        return (Class<? extends IDsAdapter>) (Class) DB2Adapter.class;
    }

    @Override
    public Class<? extends IFactoryBase> getPFactoryClass() {
        // Returns the class itself, not an instance.
        return DB2PFactory.class;
    }

    @Override
    public Class<? extends IFactoryBase> getVFactoryClass() {
        return DB2VFactory.class;
    }
}

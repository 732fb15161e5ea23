/*
 * Gives the Teradata data source plugin its adapter class and its two SQL factory classes,
 * TeradataPFactory and TeradataVFactory, as Class objects rather than instances.
 */
package com.valdarex.tempo.datasource.type.teradata.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.teradata.adapter.TeradataAdapter;
import com.valdarex.tempo.datasource.type.teradata.factory.TeradataPFactory;
import com.valdarex.tempo.datasource.type.teradata.factory.TeradataVFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

public class TeradataPlugin extends DatasourcePluginAdapter{

    public Class<? extends IDsAdapter> getDsAdapterClass() {
        return TeradataAdapter.class;
    }

    public Class<? extends IFactoryBase> getPFactoryClass() {
        return TeradataPFactory.class;
    }

    /**
     * The factory returned here emits ordering as ROW_NUMBER columns.
     */
    public Class<? extends IFactoryBase> getVFactoryClass() {
        return TeradataVFactory.class;
    }
}

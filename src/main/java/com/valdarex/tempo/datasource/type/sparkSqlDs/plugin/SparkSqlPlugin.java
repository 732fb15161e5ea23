/*
 * Registers the Spark SQL datasource with the plugin framework by returning the class objects for
 * its adapter and its P and V factories, not instances of them.
 */
package com.valdarex.tempo.datasource.type.sparkSqlDs.plugin;

import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.plugin.DatasourcePluginAdapter;
import com.valdarex.tempo.datasource.type.sparkSqlDs.adapter.SparkSqlAdapter;
import com.valdarex.tempo.datasource.type.sparkSqlDs.factory.SparkSqlPFactory;
import com.valdarex.tempo.datasource.type.sparkSqlDs.factory.SparkSqlVFactory;
import com.valdarex.tempo.sql.gerator.factory.IFactoryBase;

public class SparkSqlPlugin extends DatasourcePluginAdapter {
    @Override
    public Class<? extends IDsAdapter> getDsAdapterClass() {
        // Going through the raw Class type makes this an unchecked cast that compiles whatever
        // SparkSqlAdapter's declared type is; nothing is verified when it runs.
        return (Class<? extends IDsAdapter>) (Class) SparkSqlAdapter.class;
    }

    @Override
    public Class<? extends IFactoryBase> getPFactoryClass() {
        return SparkSqlPFactory.class;
    }

    /**
     * Mirrors getPFactoryClass but supplies the V factory.
     */
    @Override
    public Class<? extends IFactoryBase> getVFactoryClass() {
        return SparkSqlVFactory.class;
    }
}

/*
 * Read queries over a data source's model metadata: its folders, the tables in a folder, a table's
 * columns, and a single table looked up by id, data source, name and type.
 */
package com.valdarex.tempo.datasource.dicconfig.dao;

import java.util.List;
import java.util.Map;

public abstract interface IDataSourceTableDao
{
	public abstract List<Map<String, Object>> queryModelDsFolders(String dsId);

	public abstract List<Map<String, Object>> queryModelDsTables(String dsId, String folder);

	public abstract List<Map<String, Object>> queryModelDsColumn(String tableId);

	public abstract Map<String, Object> getModelDsTable(String id, String datasource, String table,
			String type);
}

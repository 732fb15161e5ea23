/*
 * Service contract returning every stored SqlDataset in one unfiltered list.
 */
package com.valdarex.tempo.datasource.plugin.sqldataset.service;

import com.valdarex.tempo.datasource.plugin.sqldataset.model.SqlDataset;

import java.util.List;

public interface ISqlContainerService {

	public List<SqlDataset> getAllSqlSet();
}

/*
 * Password provider that returns one constant string for every model;
 * DataSourceService.getPassword can load it by class name.
 */
package com.valdarex.tempo.datasource.service.impl;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.DatasourcePwdPrivider;

public class DatasourcePwdPrividerImpl implements DatasourcePwdPrivider{

	@Override
	public String getPassword(DataSourceModel model) {
		return "<password>";
	}

}

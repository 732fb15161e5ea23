/*
 * Pluggable password source for data sources whose stored password is blank.
 */
package com.valdarex.tempo.datasource.service;

import com.valdarex.tempo.datasource.model.DataSourceModel;

/**
 * 密码提供接口
 */
public interface DatasourcePwdPrivider {

	String getPassword(DataSourceModel model);
}

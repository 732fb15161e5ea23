/*
 * Declares the contract for listing data sources by user id, reading tables for a metadata model,
 * and loading, saving and checking permission rules, mostly through loosely typed string-keyed
 * maps.
 */
package com.valdarex.tempo.datasource.plugin.permission.service;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;

import java.util.List;
import java.util.Map;

public interface IPermService {
    List<DataSourceModel> getAllDataSource(String userId);

    Map<String, Object> getTableByDataSource(MetaDataModel dataSourceModel);

    Map<String, Object> getTables(MetaDataModel dataSourceQO);

    /**
     * Results come back as lists of maps grouped under string keys.
     */
    Map<String, List<Map<String, Object>>> getPermsByObjId(Map<String, Object> params);

    /**
     * 保存权限
     * @param params
     * @return
     */
    Map<String, Object> savePermissions(Map<String, Object> params);

    boolean isExistRule(Map<String, Object> params);
}

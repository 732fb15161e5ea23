/*
 * Declares the persistence operations for data source records: filtered and paged listing, insert,
 * update, three forms of delete, lookup by id, name-uniqueness and usage checks, bulk status
 * changes, and reading and writing the library record. The list and page methods take a map of
 * optional filter and sort entries. The write methods return either a success flag or the stored
 * model.
 */
package com.valdarex.tempo.datasource.dao;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;
import java.util.Map;

public interface IDataSourceDao {

    public List<DataSourceModel> listDataSources(Map<String, String> params);

    public boolean insertDataSource(DataSourceModel dataSource);

    public boolean updateDataSource(DataSourceModel dataSource);

    public boolean deleteDataSource(DataSourceModel dataSource);

    public boolean deleteDataSource(String dataSourceId);

    public boolean deleteDataSource(List<String> dataSourceIds);

    public DataSourceModel getDataSourceById(String dataSourceId);

    public long getDataSourceUsedCount(String dataSourceId);

    /**
     * In DsDao a non-blank id leaves that record out of the check, so an edited record may keep
     * its own name.
     */
    public boolean isExistDataSourceName(DataSourceModel dataSource,String id);

    public GridView findDataSourceByPage(Map params, PageAble pageAble);

    public List<DataSourceModel> listDataSource();

    public boolean updateDataSourceStatus(String status,List<String> datasourceIds);

    public DataSourceModel saveDataSourceLib(DataSourceModel dataSource);

    public DataSourceModel updateDataSourceLib(DataSourceModel dataSource);

    public DataSourceModel getDataSourceLib();

    public List<DataSourceModel> getAllActiveDataSource();

    public List<DataSourceModel> listSubscribeDataSources();

    List<DataSourceModel> listAllNonMMDataSource(Map<String, String> params);

    List<DataSourceModel> listAllActiveDataSource(Map<String, String> params);
}

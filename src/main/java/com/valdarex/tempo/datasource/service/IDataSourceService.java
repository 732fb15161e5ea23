/*
 * Service contract for data source records: listing, paging, saving, deleting, connection testing,
 * the single resource-library record and password lookup. Several save and delete methods report
 * their outcome through status maps rather than a plain boolean, for example "used" together with
 * a usage count. DataSourceService shows how passwords are enciphered on save and deciphered on
 * read.
 */
package com.valdarex.tempo.datasource.service;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.jpa.web.GridView;

import java.util.List;
import java.util.Map;

public interface IDataSourceService {

	List<DataSourceModel> listDataSource(Map<String, String> params);
	List<DataSourceModel> listAllActiveDataSource(Map<String, String> params);
	
	/**
     * 
     *<p>title: listAllNonMMDataSource</p>
     *<p>description: 获取带有非null密码的数据源列表</p>
     * @param params
     * @return
     */
    List<DataSourceModel> listAllNonMMDataSource(Map<String, String> params);
	
	/**
	 * In DataSourceService a new id and code are assigned, so any id already on the argument is
	 * replaced.
	 */
	boolean insertDataSource(DataSourceModel dataSource);
	
	boolean updateDataSource(DataSourceModel dataSource);
	
	boolean deleteDataSource(DataSourceModel dataSource);
	
	/**
	 * Returns the first free name of the form prefix-N, counting N up from 0.
	 */
	String createNewDataSourceName(String pregix);
	
	/**
	 * 动态数据源删除 
	 * 1-success:删除成功
	 * 2-used、count:资源已使用，返回使用次数
	 * 3-failed:删除失败
	 * 
	 * @param dataSourceId
	 * @return
	 */
	Map<String, String> deleteDataSource(String dataSourceId);
	
	GridView findDataSourceByPage(Map<String, String> params);
	
    boolean updateDataSourceStatus(String status, List<String> ids);
    
    /**
     * 判断数据源名称是否重复
     * @param dataSource
     * @param dataSourceId
     * @return
     */
    boolean isExistDataSourceName(DataSourceModel dataSource, String dataSourceId);
    
    DataSourceModel getDataSourceById(String dataSourceId);
    
    /**
     * 数据源保存，新增或修改
     * @param dataSource
     * @return
     */
    Map<String, String> saveDataSource(DataSourceModel dataSource);

    /**
     * True only when a connection can be opened and validated; in DataSourceService failures come
     * back as false rather than as an exception.
     */
    boolean testConnetion(DataSourceModel dataSource);
    
    /**
     * Bulk delete with no usage check, unlike the single-id variant that returns a status map.
     */
    boolean deleteDataSource(List<String> dataSourceIds);
    
    /**
     * 保存资料库
     * @param dataSource
     * @return
     */
    Map<String, Object> saveLibrary(DataSourceModel dataSource);
    
    /**获取数据源配置信息列表
     * @return
     */
    List<Map<String, Object>> getTypesConfig();
    
    /**获取资料库信息
     * @return
     */
    DataSourceModel getLibrary();
    
    /**
     * 获取所有数据源
     * @return
     */
    List<DataSourceModel> getAllActiveDataSource();

    
    /**是否由指定的数据源类型
     * @param dsType
     * @return
     */
    boolean hasDsType(String dsType);

	/**
	 * 查询订阅的数据源
	 * @return
	 */
	List<DataSourceModel> listSubscribeDataSources();
	
	/**
	 * 用户密码统一入口，如果用户密码不为空取其密码，
	 * 否则执行外部类型
	 * @return
	 */
	String getPassword(DataSourceModel dataSource);
}

/*
 * Caches SQL datasets grouped by datasource. loadAllSql reads every dataset from
 * ISqlContainerService, groups them by datasource id and then by dataset code, and stores each
 * group under the base key plus the datasource id. The static update, add and delete methods
 * change one dataset inside its datasource's map and write that map back, and getByDataSourceCode
 * reads one group.
 */
package com.valdarex.tempo.datasource.plugin.container;

import com.valdarex.tempo.datasource.plugin.sqldataset.model.SqlDataset;
import com.valdarex.tempo.datasource.plugin.sqldataset.service.ISqlContainerService;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("systemSqlSetContainer")
public class SQLSetContainer {

	private static Logger logger = Logger.getLogger(SQLSetContainer.class);
    
    @Autowired
    private ISqlContainerService sqlContainerService;
    
    /**
     * Sql 缓存,维护的脚本与key:数据源code,value:数据集code与SQl脚本实体的映射
     */
    private static final String SYSTEM_SQLSET_CACHE_KEY = "SYSTEM_SQLSET_CACHE_KEY";
    
    /**
	 * 数据集缓存的初始化
	 */
	public void init() {
		//加载Sql缓存
		loadAllSql();
	};
    
	/**
	 * @category loadAllSql加载Sql缓存
	 * @key=数据源code
	 * @value=数据集code与sqldataset的映射
	 */
	public void loadAllSql() {
		logger.info("###############SQL数据集缓存初始化加载开始##############");
		List<SqlDataset> sqlDatas = sqlContainerService.getAllSqlSet();
		// Example: datasets (ds1,a), (ds1,b), (ds2,a) give {ds1:{a,b}, ds2:{a}}; a later dataset
		// with the same datasource and code replaces the earlier one.
		Map<String, Map<String,SqlDataset>> map = new HashMap<String, Map<String,SqlDataset>>();
		if(sqlDatas != null && sqlDatas.size()>0){
			Map<String,SqlDataset> item = null;
			for(SqlDataset sqlData:sqlDatas){
				String dsCode = sqlData.getDatasourceId();
				String code = sqlData.getCode();
				if(map.get(dsCode) != null){
					map.get(dsCode).put(code, sqlData);
				} else{
					item = new HashMap<String,SqlDataset>();
					item.put(code, sqlData);
					map.put(dsCode, item);
				}
			}
		}
		//按数据源分别存入缓存
		if(!map.isEmpty()){
			for(Map.Entry<String, Map<String,SqlDataset>> c:map.entrySet()){
				String key = c.getKey();
				SysCacheServiceFacade.put(SYSTEM_SQLSET_CACHE_KEY+key, c.getValue());
			}
		}

		//根缓存键存入空映射
		Map<String, Object> empty = new HashMap<String, Object>();
		// The bare key only ever receives this empty map; every lookup in this class uses a
		// per-datasource key.
		SysCacheServiceFacade.put(SYSTEM_SQLSET_CACHE_KEY, empty);
		
		logger.info("###############SQL数据集缓存初始化加载结束##############");
	}
	
	
	/**
     * 修改对应数据源中的sqldataset;
     * @param sqlDataSet
     */
    @SuppressWarnings("unchecked")
    public static void update(SqlDataset sqlDataSet) {
		String code = sqlDataSet.getCode();
		String dsCode = sqlDataSet.getDatasourceId();
		Map<String, SqlDataset> sqlDataSets = (Map<String, SqlDataset>) SysCacheServiceFacade.get(SYSTEM_SQLSET_CACHE_KEY+dsCode);//从kv中获取数据源下的所有sqldataset
		// With no map cached for the datasource yet, a fresh one is started, so update also works
		// as an insert, which is why add just delegates to it.
		if(sqlDataSets != null){
			sqlDataSets.put(code, sqlDataSet);
			SysCacheServiceFacade.put(SYSTEM_SQLSET_CACHE_KEY+dsCode, sqlDataSets);
		} else{
			sqlDataSets = new HashMap<String, SqlDataset>();
			sqlDataSets.put(code, sqlDataSet);
			SysCacheServiceFacade.put(SYSTEM_SQLSET_CACHE_KEY+dsCode, sqlDataSets);
		}
	}
	
	/**
	 * 新增
	 * @param sqlDataSet
	 * @category add
	 */
	public static void add(SqlDataset sqlDataSet){
		update(sqlDataSet);
	}
	
	public static void delete(SqlDataset sqlDataSet) {
		String code = sqlDataSet.getCode();
		String dsCode = sqlDataSet.getDatasourceId();
		@SuppressWarnings("unchecked")
		Map<String, SqlDataset> sqlDataSets = (Map<String, SqlDataset>) SysCacheServiceFacade.get(SYSTEM_SQLSET_CACHE_KEY+dsCode);
		// Deleting from a datasource with no cached map does nothing; otherwise the map without
		// the code is written back.
		if(sqlDataSets != null){
			sqlDataSets.remove(code);
			SysCacheServiceFacade.put(SYSTEM_SQLSET_CACHE_KEY+dsCode, sqlDataSets);
		}
	}

	@SuppressWarnings("unchecked")
	public static Map<String, SqlDataset> getByDataSourceCode(String code) {
		Map<String, SqlDataset> map = (Map<String, SqlDataset>)SysCacheServiceFacade.get(SYSTEM_SQLSET_CACHE_KEY+code);
		return map;
	}
}

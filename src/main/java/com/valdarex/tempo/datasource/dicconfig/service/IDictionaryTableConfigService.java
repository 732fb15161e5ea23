/*
 * Declares the management of dictionary table configurations: paged and full listing, lookup,
 * save, update, delete and a name check. It also runs a configuration's SQL against a data source,
 * which is either looked up from the parameters or passed in directly.
 */
package com.valdarex.tempo.datasource.dicconfig.service;

import com.valdarex.tempo.datasource.dicconfig.model.DictionaryTableConfig;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.jpa.web.GridView;

import java.util.List;
import java.util.Map;

public interface IDictionaryTableConfigService {

	GridView list(Map params);

	List<DictionaryTableConfig> listAll(Map params);

	DictionaryTableConfig getById(String id);

	DictionaryTableConfig save(DictionaryTableConfig dtc) throws Exception;

	Boolean isExistName(String name, String id, String tenantId) throws Exception;

	Boolean deleteByIds(String[] ids)  throws Exception;

	Map<String,Object> excuteSql(Map<String, Object> param);

	Map<String,Object> excuteSql(DataSourceModel dsModle, Map<String, Object> param);
	
	Boolean update(DictionaryTableConfig dtc)  throws Exception;
	

	
}

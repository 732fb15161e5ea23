/*
 * Backs the data source chooser: getDataSources reads candidate sources from the organization sync
 * facade, and saveDataSources tests a chosen model through IDataSourceService before inserting it
 * with fixed pool settings. Both return maps with a boolean flag; a failed test adds errorType
 * "1", and nothing is inserted in that case.
 */
package com.valdarex.tempo.datasource.service.impl;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.datasource.service.IDsChooseService;
import com.valdarex.tempo.organization.sync.out.ISyncOutFacade;
import com.valdarex.tempo.organization.sync.util.SyncUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DsChooseService implements IDsChooseService{
	public static Logger logger = Logger.getLogger(DsChooseService.class);
		
	@Autowired
	private IDataSourceService dataSourceService;

	@Override
	public Map<String, Object> getDataSources() {
		Map<String, Object> result = new HashMap<String, Object>();
		List<Map<String, Object>> list = null;
		ISyncOutFacade syncOutFacade = SyncUtil.getSyncFacadeBean();   
		// With no sync facade bean, data is null while flag stays true.
		if(syncOutFacade != null){
		    list = syncOutFacade.getZFDataSource();
		}
		result.put("data", list);
		result.put("flag", true);
		return result;
	}


	@Override
	public Map<String, Object> saveDataSources(Map<String, Object> param) {
		Map<String, Object> result = new HashMap<String, Object>();
		// The caller must put a DataSourceModel under the key dataSourceModel; testConnetion uses
		// a non-blank password on it as plain text.
		DataSourceModel dataSourceModel = (DataSourceModel) param.get("dataSourceModel");
		boolean isOk = dataSourceService.testConnetion(dataSourceModel);
		if(isOk){
			// These fixed pool settings override whatever the caller sent.
			dataSourceModel.setMaxActive("1000");
			dataSourceModel.setMaxWait("5");
			dataSourceModel.setMinActive("5");
			dataSourceModel.setStatus("0");
			// insertDataSource assigns a new id and code, so every successful test creates a new
			// record.
			boolean flag = dataSourceService.insertDataSource(dataSourceModel);
			result.put("flag", flag);
		}else{			
			result.put("flag", false);
			result.put("errorType", "1");
		}
		String msg =isOk?"成功":"失败";
		logger.info("数据源【"+
				dataSourceModel.getName()+"】测试"+
				msg);
		return result;
	}

}

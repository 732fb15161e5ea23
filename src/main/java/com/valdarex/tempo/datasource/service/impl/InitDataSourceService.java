/*
 * Creates the resource library record from configuration properties when getLibrary finds none,
 * and does nothing otherwise. The URL, user name and password must all be non-empty, and each
 * missing one is logged before the method returns, so one run reports every gap. The type property
 * is not checked.
 */
package com.valdarex.tempo.datasource.service.impl;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.Date;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value="tempoInitLibDataSourceService")
public class InitDataSourceService {
	
	public static Logger logger = Logger.getLogger(InitDataSourceService.class);
	
	/**
	 * Property keys read through LoadProperties to build the library record.
	 */
	private static final String DS_TYPE_KEY = "tempo_cserver_sync_ds_type";
    private static final String DS_URL_KEY = "tempo_cserver_sync_ds_url";
    private static final String DS_USERNAME_KEY = "tempo_cserver_sync_ds_username";
    private static final String DS_USERMM_KEY = "tempo_cserver_sync_ds_password";
	
	@Autowired
    private IDataSourceService dataSourceService;
	
	public void insertDataSource(){
		DataSourceModel dataSourceModel = dataSourceService.getLibrary();
		if(dataSourceModel == null){
			String type = LoadProperties.getPro(DS_TYPE_KEY);
			String url = LoadProperties.getPro(DS_URL_KEY);
			String  userName = LoadProperties.getPro(DS_USERNAME_KEY);
			String userMM = LoadProperties.getPro(DS_USERMM_KEY);
			boolean isOk = true;
			if(url == null || "".equals(url)){
				logger.info("#####初始化资料库: 数据源URL异常");
				isOk = false;
			}
			if(userName == null || "".equals(userName)){
				logger.info("#####初始化资料库: 数据源用户名异常");
				isOk = false;
			}
			if(userMM == null || "".equals(userMM)){
				logger.info("#####初始化资料库: 数据源密码异常");
				isOk = false;
			}
			if(!isOk) return;
			DataSourceModel dataSource = new DataSourceModel();
			// The id, code and creation time set here are replaced by
			// DataSourceService.insertDataSource, which assigns a new UUID as both id and code.
			dataSource.setId(IDGenerator.getUUID());
			dataSource.setCode(IDGenerator.getUUID());
			dataSource.setCreateTime(new Date());
			dataSource.setIsLib("1");
			dataSource.setMaxActive("1000");
			dataSource.setMaxWait("5");
			dataSource.setUrl(url);
			dataSource.setType(type);
			dataSource.setName("Resource library");
			dataSource.setUserName(userName);
			dataSource.setPassword(userMM);
	         
			// No connection test precedes the insert, and the message below is logged whatever
			// insertDataSource returns.
			dataSourceService.insertDataSource(dataSource);
			logger.info("#####初始化资料库: 初始化完成");
		}
	}
}

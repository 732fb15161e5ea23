/*
 * Builds three lookup maps from every web data source record the service returns and stores them
 * in the system cache under the key constants of WebMemContainerUtil. Parameter lists and header
 * lists are keyed by the upper-cased code, and whole records are keyed by ID. WebMemContainerUtil
 * later reads, changes and writes back these same cached maps.
 */
package com.valdarex.tempo.datasource.webmem.container;

import com.valdarex.tempo.datasource.webmem.model.TempoDataSourceWebMem;
import com.valdarex.tempo.datasource.webmem.service.IWebMemService;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * WEB数据源配置信息容器，从数据库加载配置信息并初始化缓存
 */
@Service("dataSourceWebMemContainer")
public class WebMemContainer{
	
	/**
	 * WEB数据源服务
	 */
	@Autowired
	private IWebMemService webMemService;
	
		/**
		 * Replaces all three cache entries every time, so a null or empty result from the service
		 * still stores three empty maps.
		 */
		public void init(){
			//读取数据库webmem表信息
			List<TempoDataSourceWebMem> dataSourceWebMems = webMemService.getAll();
			//缓存web数据源参数信息
			Map<String,Object> map = new HashMap<String,Object>();//hashmap无顺序
			//缓存web服务头参数信息
			Map<String,Object> headParam = new HashMap<String,Object>();
			//缓存所有web服务，以ID为键
			Map<String,TempoDataSourceWebMem> webMems = new HashMap<String,TempoDataSourceWebMem>();
			//装载到缓存中
			if(dataSourceWebMems!=null&&dataSourceWebMems.size()>0){
				for(TempoDataSourceWebMem dataSourceWebMem  : dataSourceWebMems){
					//配置参数信息存入
					String params = dataSourceWebMem.getParams();
					// Records with null or empty params get no entry. The JSON text is parsed into
					// a list whose elements are used as maps.
					if(params!=null&&!"".equals(params)){
						List<Map<String,Object>> list = (List<Map<String,Object>>) JSONUtils.json2JavaBean(params, List.class);
						//code:筛选配置
						map.put(dataSourceWebMem.getCode().toUpperCase(),list);
					}
					//配置头参数信息存入
					String headParams = dataSourceWebMem.getHeaders();
					if(headParams!=null&&!"".equals(headParams)){
						List<Map<String,Object>> list = (List<Map<String,Object>>) JSONUtils.json2JavaBean(headParams, List.class);
						// Two records whose codes differ only in case share one key, and the later
						// record in the list overwrites the earlier one.
						headParam.put(dataSourceWebMem.getCode().toUpperCase(),list);
					}
					//ID和WEB数据源映射
					webMems.put(dataSourceWebMem.getId(), dataSourceWebMem);
				}	
			}
			SysCacheServiceFacade.put(WebMemContainerUtil.KEY,map);
			SysCacheServiceFacade.put(WebMemContainerUtil.KEY_HEAD_PARAM,headParam);
			SysCacheServiceFacade.put(WebMemContainerUtil.KEY_ALL_WEBMEM,webMems);
		}

	}

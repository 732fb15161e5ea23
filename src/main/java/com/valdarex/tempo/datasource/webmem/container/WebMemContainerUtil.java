/*
 * Keeps the three cached web data source maps built by WebMemContainer in step with single
 * additions and batch deletions, and lists the cached records. Each operation reads a map from the
 * system cache, creates it if it is absent, changes it and writes it back under the same key. The
 * parameter and header maps are keyed by the upper-cased code and the record map by ID, so add and
 * delete must follow the same key rule as the loader.
 */
package com.valdarex.tempo.datasource.webmem.container;

import com.valdarex.tempo.datasource.webmem.model.TempoDataSourceWebMem;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 刷新配置信息容器
 * 增加配置
 * 删除配置
 * 查询配置
 */
public class WebMemContainerUtil {
	
	/**
	 * Cache keys shared with WebMemContainer: KEY holds parsed parameter lists by upper-cased
	 * code, KEY_HEAD_PARAM holds parsed header lists by the same code, and KEY_ALL_WEBMEM holds
	 * whole records by ID.
	 */
	public static final String KEY = "TEMPO_DATASOURCE_WEBMEM_CONFIG_CACHE_KEY";
	
	public static final String KEY_HEAD_PARAM = "TEMPO_DATASOURCE_WEBMEM_CONFIG_CACHE_KEY_HEAD_PARAM";
	
	public static final String KEY_ALL_WEBMEM = "TEMPO_DATASOURCE_WEBMEM_CONFIG_CACHE_KEY_ALL_WEBMEM";

	/**
	 * 增加配置
	 * @param dataSourceWebMem
	 */
	public static void add(TempoDataSourceWebMem dataSourceWebMem){
		//用户配置信息 code简写 HashMap无顺序
		//配置参数信息存入
		String params = dataSourceWebMem.getParams();
		// An empty params string leaves any existing entry for this code in place, so clearing a
		// record's params does not remove its cached list.
		if(params!=null&&!"".equals(params)){
			//缓存web数据源参数信息
			Map<String,Object> map = (Map<String, Object>) SysCacheServiceFacade.get(KEY);
			// A missing cache entry starts a new map, so add works even before the loader has run.
			map = map==null?new HashMap<String,Object>():map;
			List<Map<String,Object>> list = (List<Map<String,Object>>) JSONUtils.json2JavaBean(params, List.class);
			//code:筛选配置
			map.put(dataSourceWebMem.getCode().toUpperCase(),list);
			SysCacheServiceFacade.put(KEY, map);
		}
		
		//HTTP请求头配置参数
		String headers = dataSourceWebMem.getHeaders();
		if(headers!=null&&!"".equals(headers)){
			Map<String,Object> map = (Map<String, Object>) SysCacheServiceFacade.get(KEY_HEAD_PARAM);
			map = map==null?new HashMap<String,Object>():map;
			List<Map<String,Object>> list = (List<Map<String,Object>>) JSONUtils.json2JavaBean(headers, List.class);
			//code:筛选配置
			map.put(dataSourceWebMem.getCode().toUpperCase(),list);
			SysCacheServiceFacade.put(KEY_HEAD_PARAM, map);
		}
		
		//所有web数据源对象
		Map<String,TempoDataSourceWebMem> webMems = (Map<String, TempoDataSourceWebMem>) SysCacheServiceFacade.get(KEY_ALL_WEBMEM);
		webMems = webMems==null?new HashMap<String,TempoDataSourceWebMem>():webMems;
		// Putting by ID replaces an older copy of the same record, so add serves updates as well
		// as inserts.
		webMems.put(dataSourceWebMem.getId(), dataSourceWebMem);
		SysCacheServiceFacade.put(KEY_ALL_WEBMEM, webMems);
		
	}
	/**
	 * 从缓存中删除给定的WEB数据源配置
	 * @param dataSourceWebMems
	 */
	public static void delete(List<TempoDataSourceWebMem> dataSourceWebMems){
		// Null or empty input does nothing. Each of the three maps is skipped if it is not cached.
		if(dataSourceWebMems!=null&&dataSourceWebMems.size() > 0){
			//解析编码 配置参数
			Map<String,Object> params = (Map<String, Object>) SysCacheServiceFacade.get(KEY);
			if(params!=null){
				for(TempoDataSourceWebMem tempoDataSourceWebMem : dataSourceWebMems){
					// Removal relies on the code carried by the given objects, so they must hold
					// the same code that was cached, upper-cased the same way as in add.
					params.remove(tempoDataSourceWebMem.getCode().toUpperCase());
				}
				//缓存web数据源参数信息
				SysCacheServiceFacade.put(KEY,params);
			}
			
			//http请求头部信息
			Map<String,Object> headers = (Map<String, Object>) SysCacheServiceFacade.get(KEY_HEAD_PARAM);
			if(headers!=null){
				for(TempoDataSourceWebMem tempoDataSourceWebMem : dataSourceWebMems){
					headers.remove(tempoDataSourceWebMem.getCode().toUpperCase());
				}
				//缓存web服务头参数信息
				SysCacheServiceFacade.put(KEY_HEAD_PARAM,headers);
			}
			
			//所有数据源
			Map<String,TempoDataSourceWebMem> webMems = (Map<String, TempoDataSourceWebMem>) SysCacheServiceFacade.get(KEY_ALL_WEBMEM);
			if(webMems!=null){
				for(TempoDataSourceWebMem tempoDataSourceWebMem : dataSourceWebMems){
					webMems.remove(tempoDataSourceWebMem.getId());
				}
				SysCacheServiceFacade.put(KEY_ALL_WEBMEM, webMems);
			}
		}
	}
	/**
	 * 获取全部对象
	 * @return List<TempoDataSourceWebMem>
	 */
	public static List<TempoDataSourceWebMem> getAll(){
		List<TempoDataSourceWebMem> list = new ArrayList<TempoDataSourceWebMem>();
		//所有数据源
		Map<String,TempoDataSourceWebMem> webMems = (Map<String, TempoDataSourceWebMem>) SysCacheServiceFacade.get(KEY_ALL_WEBMEM);
		// Returns an empty list, never null, when nothing is cached.
		if(webMems==null||webMems.isEmpty()){
			return list;
		}
		// Order follows HashMap iteration, so the list is neither in insertion order nor sorted.
		Iterator<Entry<String, TempoDataSourceWebMem>> iterator = webMems.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<String, TempoDataSourceWebMem> c = iterator.next();
			list.add(c.getValue());
		}
		return list;
	}
	
}

/*
 * Builds and keeps a cache of data privilege rules in SysCacheServiceFacade. init loads
 * privileges, their items and their columns from IDataPriviService and joins them by reference id.
 * Each privilege is then stored twice: under the base key plus its id, and inside one
 * id-to-privilege map under the bare base key. The static add, update and delete methods keep both
 * forms in step, and get and getAll read them; none of them load from the service, so the cache is
 * filled only once init has run.
 */
package com.valdarex.tempo.datasource.plugin.container;

import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeCol;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeItem;
import com.valdarex.tempo.datasource.plugin.dataprivilege.service.IDataPriviService;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("systemPrivilegeContainer")
public class PrivilegeContainer {
	
	private static Logger  logger = Logger.getLogger(PrivilegeContainer.class);
	
	/**
	 * 数据权限缓存
	 */
	private static final String SYSTEM_DATAPRIVILEGE_CACHE_KEY = "SYSTEM_DATAPRIVILEGE_CACHE_KEY";
	
	@Autowired
	private IDataPriviService priviService;

	/**
	 * 数据权限缓存的初始化
	 */
	public void init() {
		//加载数据权限缓存
		loadDataPrivilege();
	};
	
	/**
	 * 加载数据权限缓存
	 * @category loadDataPrivilege
	 */
	private void loadDataPrivilege() {
		logger.info("###############数据权限缓存初始化加载开始##############");
		buildPrivis();
		logger.info("###############数据权限缓存初始化加载结束##############");
	}
	
	
	/**
	 * 分开存储的三个表到一个存储在kv
	 * @category buildPrivis
	 * @return
	 */
	private List<TempoDataPrivilege> buildPrivis() {
		List<TempoDataPrivilege> dataPrivileges = priviService.listDataPrivilege();
		List<TempoDataPrivilegeItem> dataPrivilegeItems = priviService.listDataPrivilegeItem();
		List<TempoDataPrivilegeCol> dataPrivilegeCols = priviService.listDataPrivilegeCol();
		
		//priviItem table mapping
		Map<String, List<TempoDataPrivilegeItem>> priviItemMapping = new HashMap<String, List<TempoDataPrivilegeItem>>();
		// Items are grouped by refId in the order the service returned them; e.g. A(ref 1), B(ref
		// 2), C(ref 1) give {1:[A,C], 2:[B]}.
		if(dataPrivilegeItems != null && dataPrivilegeItems.size() > 0){
			List<TempoDataPrivilegeItem> list = null;
			for(TempoDataPrivilegeItem priviItem:dataPrivilegeItems){
				String refId = priviItem.getRefId();
				if(priviItemMapping.get(refId) == null){
					list = new ArrayList<TempoDataPrivilegeItem>();
					list.add(priviItem);
					priviItemMapping.put(refId, list);
				} else{
					priviItemMapping.get(refId).add(priviItem);
				}
			}
		}
		
		//priviCol table mapping
		Map<String, List<String>> columnMapping = new HashMap<String, List<String>>();
		// Columns are grouped the same way, keeping only their names; a repeated column row adds
		// its name twice.
		if(dataPrivilegeCols != null && dataPrivilegeCols.size() > 0){
			List<String> list = null;
			for(TempoDataPrivilegeCol col:dataPrivilegeCols){
				String refId = col.getRefId();
				if(columnMapping.get(refId) != null){
					columnMapping.get(refId).add(col.getColumnName());
				} else{
					list = new ArrayList<String>();
					list.add(col.getColumnName());
					columnMapping.put(refId, list);
				}
			}
		}	
		
		Map<String, TempoDataPrivilege> map = new HashMap<String, TempoDataPrivilege>();	
		if(dataPrivileges != null && dataPrivileges.size()>0){
			for(TempoDataPrivilege privi:dataPrivileges){
				String id = privi.getId();
				// Items are attached only when the id has a non-empty list, otherwise the
				// privilege keeps what it already held, whereas columns are always set and become
				// null when the rule has none. Items or columns whose refId matches no privilege
				// are dropped.
				List<TempoDataPrivilegeItem> list = priviItemMapping.get(id);
				if(list != null && list.size() > 0){
					privi.setPriviItems(list);
				}
				privi.setPriviColumns(columnMapping.get(id));
				// A repeated id replaces the earlier privilege both in the map and in the per-id
				// entry.
				map.put(id, privi);
				SysCacheServiceFacade.put(SYSTEM_DATAPRIVILEGE_CACHE_KEY+id, privi);
			}
		}
		// The bare key is written even when there are no privileges, so getAll then sees an empty
		// map.
		SysCacheServiceFacade.put(SYSTEM_DATAPRIVILEGE_CACHE_KEY, map);
		return dataPrivileges;
	}
	
	
	/**
	 * 新增数据权限缓存
	 * @category add
	 * @param dataPrivilege
	 */
	public static synchronized void add(TempoDataPrivilege dataPrivilege){
		// Writes the per-id entry and also the map under the bare key, which getAll reads.
		String id = dataPrivilege.getId();
		SysCacheServiceFacade.put(SYSTEM_DATAPRIVILEGE_CACHE_KEY+id, dataPrivilege);
		// A new map is stored instead of changing the one read from the cache, and the class-level
		// lock shared with delete keeps two calls from copying the same old map and losing one
		// change.
		Map<String, TempoDataPrivilege> all = getAll();
		Map<String, TempoDataPrivilege> copy = all == null ? new HashMap<String, TempoDataPrivilege>()
				: new HashMap<String, TempoDataPrivilege>(all);
		copy.put(id, dataPrivilege);
		SysCacheServiceFacade.put(SYSTEM_DATAPRIVILEGE_CACHE_KEY, copy);
	}
	/**
	 * 修改缓存
	 * @category update
	 * @param dataPrivilege
	 * 
	 */
	public static void update(TempoDataPrivilege dataPrivilege){
		// Update and add are the same operation, so the entry is overwritten in both places under
		// add's lock.
		PrivilegeContainer.add(dataPrivilege);
	}
	/**
	 * 从缓存中移除
	 * @category delete
	 * @param priviId
	 */
	public static synchronized void delete(String priviId){
		// Removes the per-id entry and the privilege from the map under the bare key.
		SysCacheServiceFacade.remove(SYSTEM_DATAPRIVILEGE_CACHE_KEY+priviId);
		Map<String, TempoDataPrivilege> all = getAll();
		// With no map under the bare key there is nothing to rewrite, and only the per-id entry
		// goes.
		if(all != null){
			Map<String, TempoDataPrivilege> copy = new HashMap<String, TempoDataPrivilege>(all);
			copy.remove(priviId);
			SysCacheServiceFacade.put(SYSTEM_DATAPRIVILEGE_CACHE_KEY, copy);
		}
	}
	
	/**
	 * 数据权限对象
	 * @category get
	 * @param id
	 * @return
	 */
	public static TempoDataPrivilege get(String id){
		if(id == null || "".equals(id)){
			return null;
		}
		
		TempoDataPrivilege cache = (TempoDataPrivilege) SysCacheServiceFacade.get(SYSTEM_DATAPRIVILEGE_CACHE_KEY+id);
		return cache;
	}

	/**
	 * A null result means the bare key holds nothing; add treats it as an empty map and delete as
	 * nothing to remove.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, TempoDataPrivilege> getAll() {
		Map<String, TempoDataPrivilege> cache = (Map<String, TempoDataPrivilege>) 
																SysCacheServiceFacade.get(SYSTEM_DATAPRIVILEGE_CACHE_KEY);
		return cache == null ? null : cache;
	}
}

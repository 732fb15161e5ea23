/*
 * Keeps all client codes in the shared system cache under one key, as a map from API id to that
 * API's list of codes. init needs the injected service and loads every row to replace the map. The
 * static methods read that map, edit it in place and put it back under the same key. isAvailable
 * answers whether a client code is enabled for an API id. The static methods expect init to have
 * stored a map first.
 */
package com.valdarex.tempo.sysconfig.webapi.util;

import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;
import com.valdarex.tempo.sysconfig.webapi.service.ITempoApiInfoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("tempoApiCodeManager")
public class TempoApiCodeManager {

	private static final Logger LOGGER = Logger.getLogger(TempoApiCodeManager.class);

	@Autowired
	private ITempoApiInfoService tempoApiInfoService;

	/**
	 * The single cache key used by every read and write in this class.
	 */
	private static final String CACHE_CODE = "tempoApiClientCodeCache";
	
	public static void updateStatus(String apiId, String clientCode, boolean status) {
		// Loads the whole map, changes the matching info object in place, and writes the map back
		// only when a match was found.
		Map<String, List<TempoApiCodeInfo>> cacheData = getCacheData();
		List<TempoApiCodeInfo> infos = cacheData.get(apiId);
		if (infos==null) {
			return;
		}
		boolean isFind = false;
		for (TempoApiCodeInfo info : infos) {
			// Only the first matching client code is updated; a duplicate later in the list keeps
			// its old status.
			if (info.getClientCode().equals(clientCode)) {
				isFind=true;
				info.setStatus(status?"1":"0");
				break;
			}
		}
		if (isFind) {
			SysCacheServiceFacade.put(CACHE_CODE, cacheData);
		}
	}

	public static void addClientCode(TempoApiCodeInfo info) {
		Map<String, List<TempoApiCodeInfo>> cacheData = getCacheData();
		// A list is created the first time an API id is seen. The info is appended without a
		// duplicate check, so adding the same code twice leaves two entries.
		List<TempoApiCodeInfo> infos = cacheData.get(info.getApiId());
		if (infos==null) {
			infos = new ArrayList<>();
			cacheData.put(info.getApiId(), infos);
		}
		infos.add(info);
		SysCacheServiceFacade.put(CACHE_CODE, cacheData);

	}

	public static void removeClientCode(String apiId, String clientCode) {
		Map<String, List<TempoApiCodeInfo>> cacheData = getCacheData();
		List<TempoApiCodeInfo> infos = cacheData.get(apiId);
		if (infos==null) {
			return;
		}
		// Uses an index loop so the element can be removed by position, and stops after the first
		// match. The map is written back even when nothing matched.
		for (int i = 0; i<infos.size();i++) {
			if (infos.get(i).getClientCode().equals(clientCode)) {
				infos.remove(i);
				break;
			}
		}
		SysCacheServiceFacade.put(CACHE_CODE, cacheData);
	}
	
	public static boolean isAvailable(String apiId, String clientCode) {
		List<TempoApiCodeInfo> infos = getCacheData(apiId);
		if (infos==null) {
			return false;
		}
		for (TempoApiCodeInfo info : infos) {
			// Needs both a matching code and status "1". For example, a code set to false through
			// updateStatus is still listed but returns false; an unknown API id also gives false.
			if (info.getClientCode().equals(clientCode) && info.getStatus().equals("1")) {
				return true;
			}
		}
		return false;
	}

	public static Map<String, List<TempoApiCodeInfo>> getCacheData() {
		// Unchecked cast of whatever is stored under the key; it is null until some method has put
		// a map there.
		return (Map<String, List<TempoApiCodeInfo>>) SysCacheServiceFacade.get(CACHE_CODE);
	}

	public static List<TempoApiCodeInfo> getCacheData(String apiId) {
		Map<String, List<TempoApiCodeInfo>> cacheData = getCacheData();
		return cacheData.get(apiId);
	}

	/**
	 * Groups every stored code by API id and replaces the whole cache entry. On any exception the
	 * error is logged and, if no map is cached yet, an empty one is stored.
	 */
	public void init() {
		try {
			LOGGER.info("###############服务列表缓存初始化加载开始##############");
			List<TempoApiCodeInfo> allInfos = tempoApiInfoService.listAllApiCodes();
			Map<String, List<TempoApiCodeInfo>> cacheData = new HashMap<>();
			for (TempoApiCodeInfo info : allInfos) {
				// Creates each API id's list the first time that id appears; within a list, rows
				// keep the order the service returned them in.
				if (cacheData.get(info.getApiId()) == null) {
					List<TempoApiCodeInfo> list = new ArrayList<>();
					cacheData.put(info.getApiId(), list);
				}
				List<TempoApiCodeInfo> cacheList = cacheData.get(info.getApiId());
				cacheList.add(info);
			}
			SysCacheServiceFacade.put(CACHE_CODE, cacheData);
			LOGGER.info("###############服务列表缓存初始化加载结束##############");
		} catch (Exception e) {
			LOGGER.info("###############服务列表缓存初始化加载出错##############");
			e.printStackTrace();
			// Stores an empty map only when nothing is cached yet, so a map from an earlier
			// successful load is kept rather than wiped.
			if (getCacheData() == null) {
				SysCacheServiceFacade.put(CACHE_CODE, new HashMap<String, List<TempoApiCodeInfo>>());
			}
		}
	}
}

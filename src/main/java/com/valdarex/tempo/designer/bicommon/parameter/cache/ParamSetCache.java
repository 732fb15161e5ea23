package com.valdarex.tempo.designer.bicommon.parameter.cache;

import com.valdarex.tempo.designer.bicommon.datasource.model.DataModel;
import com.valdarex.tempo.designer.bicommon.parameter.model.ParamInfo;
import com.valdarex.tempo.designer.bicommon.utils.DSUtil;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 场景(设计态)参数的缓存: 场景 id 到参数. 没有缓存的场景从它的 parameter 数据模型读入.
 */
public class ParamSetCache {

	private static final Map<String, List<ParamInfo>> PARAMS = new ConcurrentHashMap<String, List<ParamInfo>>();

	/**
	 * 加入参数数据模型(type 为 parameter, pid 为场景 id, content 为参数或参数数组的 JSON), 同编码的参数被替换.
	 */
	public static void addParams(List<DataModel> models) {
		for (DataModel m : models) {
			getParamSet(m.getPid());
			List<ParamInfo> params = PARAMS.computeIfAbsent(m.getPid(), k -> new ArrayList<ParamInfo>());
			synchronized (params) {
				for (ParamInfo p : parse(m.getContent())) {
					params.removeIf(old -> old.getCode() != null && old.getCode().equals(p.getCode()));
					params.add(p);
				}
			}
		}
	}

	/** 场景的参数, 没有参数时为空列表 */
	public static List<ParamInfo> getParamSet(String appId) {
		if (appId == null) {
			return new ArrayList<ParamInfo>();
		}
		List<ParamInfo> params = PARAMS.get(appId);
		if (params == null) {
			List<ParamInfo> loaded = new ArrayList<ParamInfo>();
			for (DataModel m : DSUtil.listDataModels(appId, "parameter")) {
				loaded.addAll(parse(m.getContent()));
			}
			PARAMS.putIfAbsent(appId, loaded);
			params = PARAMS.get(appId);
		}
		synchronized (params) {
			return new ArrayList<ParamInfo>(params);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<ParamInfo> parse(String content) {
		List<ParamInfo> list = new ArrayList<ParamInfo>();
		if (content == null || content.trim().isEmpty()) {
			return list;
		}
		if (content.trim().startsWith("[")) {
			for (Object item : (List<Object>) JSONUtils.json2JavaBean(content, List.class)) {
				list.add((ParamInfo) JSONUtils.json2JavaBean(JSONUtils.object2String(item), ParamInfo.class));
			}
		} else {
			list.add((ParamInfo) JSONUtils.json2JavaBean(content, ParamInfo.class));
		}
		return list;
	}
}

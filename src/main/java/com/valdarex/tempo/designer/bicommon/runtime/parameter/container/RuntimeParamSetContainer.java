package com.valdarex.tempo.designer.bicommon.runtime.parameter.container;

import com.valdarex.tempo.designer.bicommon.parameter.model.ParamInfo;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeDataModel;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 发布(运行态)场景参数的缓存: 主题 id 到参数, 由发布时的 parameter 数据模型(pid 为主题 id, content 为参数或参数数组的 JSON)放入.
 * 设计态的见 ParamSetCache.
 */
public class RuntimeParamSetContainer {

	private static final Map<String, List<ParamInfo>> PARAMS = new ConcurrentHashMap<String, List<ParamInfo>>();

	/** 放入参数数据模型, 替换主题原有的参数 */
	public static void addToContainer(List<RuntimeDataModel> models) {
		Map<String, List<ParamInfo>> params = new ConcurrentHashMap<String, List<ParamInfo>>();
		for (RuntimeDataModel m : models) {
			params.computeIfAbsent(m.getPid(), k -> new ArrayList<ParamInfo>()).addAll(parse(m.getContent()));
		}
		PARAMS.putAll(params);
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

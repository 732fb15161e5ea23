package com.valdarex.tempo.designer.bicommon.runtime.container;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 发布(运行态)资源的缓存: 主题(可视化)以 id 为键; 主题下的场景、报告等以主题 id 下的 编码+设备(desktop/mobile) 为键.
 * 同步发布时放入, 撤销时更改发布状态或移除.
 */
public class TempoRuntimeResourceCache {

	private static final Map<String, RuntimeResource> VISUALS = new ConcurrentHashMap<String, RuntimeResource>();

	private static final Map<String, Map<String, RuntimeResource>> RESOURCES = new ConcurrentHashMap<String, Map<String, RuntimeResource>>();

	public static void updateVisual(RuntimeResource visual) {
		VISUALS.put(visual.getId(), visual);
	}

	public static void deleteVisual(String id) {
		VISUALS.remove(id);
	}

	public static void updateVisualPublishState(String id, String publishState) {
		RuntimeResource visual = VISUALS.get(id);
		if (visual != null) {
			visual.setPublishState(publishState);
		}
	}

	/** 放入主题(parentId)下的资源, 替换同编码同设备的 */
	public static void update(String parentId, RuntimeResource resource) {
		RESOURCES.computeIfAbsent(String.valueOf(parentId), k -> new ConcurrentHashMap<String, RuntimeResource>())
				.put(key(resource.getCode(), resource.getDevice()), resource);
	}

	public static void delete(String parentId, String code, String device) {
		Map<String, RuntimeResource> resources = RESOURCES.get(String.valueOf(parentId));
		if (resources != null) {
			resources.remove(key(code, device));
		}
	}

	public static void updatePublishState(String parentId, String code, String device, String publishState) {
		RuntimeResource resource = get(parentId, code, device);
		if (resource != null) {
			resource.setPublishState(publishState);
		}
	}

	public static void updatePublishEnableComment(String parentId, String code, String device, String enableComment) {
		RuntimeResource resource = get(parentId, code, device);
		if (resource != null) {
			resource.setEnableComment(enableComment);
		}
	}

	private static RuntimeResource get(String parentId, String code, String device) {
		Map<String, RuntimeResource> resources = RESOURCES.get(String.valueOf(parentId));
		return resources == null ? null : resources.get(key(code, device));
	}

	private static String key(String code, String device) {
		return code + "|" + device;
	}
}

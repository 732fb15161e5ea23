package com.valdarex.tempo.runtime.publish.service;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;

import java.util.List;

/**
 * 发布(运行态)的场景与报告, 按编码和终端(device: desktop, mobile)读取.
 */
public interface IPublishService {

	/** 编码在 codes 中、终端为 device 的发布资源 */
	List<RuntimeResource> listScenesByCodesDevice(List<String> codes, String device);

	/** 编码为 code、终端为 device 的发布资源; 没有时为 null */
	RuntimeResource loadSceneByCodeDevice(String device, String code);
}

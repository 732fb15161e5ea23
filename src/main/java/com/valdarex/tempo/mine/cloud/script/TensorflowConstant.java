/*
 * Reads the HDFS paths for TensorFlow models and model code from the loaded properties.
 */
package com.valdarex.tempo.mine.cloud.script;

import com.valdarex.tempo.base.config.LoadProperties;

import java.util.Map;

import org.apache.commons.collections.MapUtils;

public class TensorflowConstant {
	/**
	 * tensorflow模型保存的路径
	 * @return
	 */
	public static String getTempoMineTensorFlowModelPath() {
		// Properties are fetched on every call rather than cached. MapUtils.getString falls back
		// to the default when the key is absent or its value is null.
		Map<String, String> properties = LoadProperties.getProp();
		String tensorflowModelPath = MapUtils.getString(properties, "tempo_mine_tensorflow_model_path",
				"/user/valdarex/tempo/mine/tensorflowmodel");
		return tensorflowModelPath;
	}
	
	/**
	 * tensorflow模型代码保存的路径
	 * @return
	 */
	public static String getTempoMineTensorFlowCodePath() {
		Map<String, String> properties = LoadProperties.getProp();
		String tensorflowCodePath = MapUtils.getString(properties, "tempo_mine_tensorflow_code_path",
				"hdfs:///user/hadoop");
		return tensorflowCodePath;
	}
}

package com.valdarex.tempo.bi.report.core.model.data;

import com.valdarex.tempo.utils.JSONUtils;

/**
 * 数据集的序列化
 */
public class DataSetHelper {

	/** the data set as JSON: name, columns (name, title, type, index) and rows */
	public static String serDataset(DataSet dataSet) {
		return JSONUtils.object2String(dataSet);
	}
}

package com.valdarex.tempo.mine.cloud.io.readhdfs.service;

import java.util.Map;

/**
 * 获取hdfs文件数据字段信息 以及 数据
 *
 */
public interface IReadHdfsService {

	/**
	 * 获取文件数据字段和数据
	 * 
	 * @param filePath
	 *            文件路径
	 * @param fileType
	 *            文件类型
	 * @param fileEncode
	 *            文件编码
	 * @param splitChar
	 *            存储分隔符
	 * @param showTableTitle
	 *            表字段名是否显示
	 * @return Map<Object, Object>
	 *              <li>字段{String} fileStr 文件数据</li>
	 *              <li>字段{List<Map<Object,Object>>} dataList 解析的数据</li>
	 *              <li>字段{List<Map<Object,Object>>} resultData 数据字段相关信息</li>
	 */
	Map<Object, Object> getColumnNameAndTypeByFile(String filePath, String fileType, String fileEncode, String splitChar,
			Boolean showTableTitle);
	
}

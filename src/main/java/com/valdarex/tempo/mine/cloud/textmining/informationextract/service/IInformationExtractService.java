package com.valdarex.tempo.mine.cloud.textmining.informationextract.service;

import java.util.Map;

/**
 * 信息抽取服务接口
 *
 */
public interface IInformationExtractService {

	/**
	 * 信息抽取
	 */
	public Map<String, Object> getColumns(Map<String, Object> param);
	
}

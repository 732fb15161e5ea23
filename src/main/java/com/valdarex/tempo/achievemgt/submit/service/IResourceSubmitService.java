package com.valdarex.tempo.achievemgt.submit.service;

import com.valdarex.tempo.achievemgt.submit.model.RuntimeResourceSubmit;

import java.util.List;
import java.util.Map;

/**
 * 资源提交归属service层接口。
 * 
 */
public interface IResourceSubmitService {

	/**
	 * 保存资源归属人
	 * 
	 * @param userIds 归属人ID列表
	 * @param params 包含sceneCode、projectId、themeId
	 */
	void saveResourceSubmit(List<String> userIds, Map<String, Object> params);
	
	/**
	 * 删除资源归属人
	 * 
	 * @param code 资源编码列表
	 * @return 是否删除成功
	 */
	boolean deleteResourceSubmitByCode(List<String> code);
	
	/**
	 * 查询资源归属人
	 * 
	 * @param code 资源编码
	 * @return 资源归属记录
	 */
	List<RuntimeResourceSubmit> listByCode(String code);
}

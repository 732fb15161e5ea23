package com.valdarex.tempo.pa.mail.mail.dao;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.organization.model.OrgUser;

import java.util.List;
import java.util.Map;

/**
 * Lookups by job ids and resource ids, plus the subscribe-send records. These are saved as a
 * batch, marked sent or deleted per resource id.
 */
public interface ICaptureSendMailDao {
	/**
	 * 
	* @param jobId
	* @return Map<String,OrgUser>
	 */
	public Map<String,OrgUser> listUserInfos(List<String> jobId);

	/**
	 *
	* @Description:根据资源ids，查询资源信息
	 */
	public Map<String ,List<RuntimeResource>> listResources(List<String> ids) ;
	/**
	 * 
	* @param sendSubData 备份了要发邮件的订阅数据
	* @return boolean
	 */
	public boolean saveSubscribeSend(List<String> sendSubData);
	/**
	 * 
	* @param sendSubData 修改已发送邮件的数据
	* @return boolean
	 */
	public boolean updateSubscribeSend(List<String> sendSubData);
	
	/**
	 * 修改订阅发送记录，将该批记录置为已发送
	 * @param r_id
	 */
    void updateSubscribeSendedByResource(String r_id);
	
	/**
	 * 删除订阅发送记录，将该批记录删除
	 * @param r_id
	 */
    void deleteSubscribeSendedByResource(String r_id);
}

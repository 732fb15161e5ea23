/*
 * Manages rows that grant a client code (authid) access to a flow service (serviceid), using the
 * injected generic base DAO and fixed HQL strings. Unlike the other implementations here, it
 * carries no class-level transaction annotation.
 */
package com.valdarex.tempo.designer.mine.publish.dao.impl;

import com.valdarex.tempo.designer.mine.publish.dao.IFlowPublishServiceAuthDao;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishServiceAuth;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 发布流程服务权限DaoImpl
 * 
 */
@Repository
public class FlowPublishServiceAuthDaoImpl implements IFlowPublishServiceAuthDao {
	@Autowired
	private IBaseDao<FlowPublishServiceAuth, String> basedao;
	
	/**
	 * In these queries serviceid binds first, followed by authid where it is present.
	 */
	private static final String REMOVE_BY_SERVICEID = "delete from FlowPublishServiceAuth where serviceid = ?";
	private static final String REMOVE_BY_SERVICEID_AUTHID = "delete from FlowPublishServiceAuth where serviceid = ? and authid = ?";
	private static final String GET_BY_SERVICEID_AUTHID = "from FlowPublishServiceAuth where serviceid = ? and authid = ?";
	private static final String GET_BY_SERVICEID = "from FlowPublishServiceAuth where serviceid = ?";
	
	/**
	 * 删除流程服务所有授权(为编辑做准备)
	 */
	@Override
	public void removeByServiceid(String serviceid) {
		basedao.delete(REMOVE_BY_SERVICEID, serviceid);
	}
	
	/**
	 * 新增流程服务授权
	 */
	@Override
	public void save(FlowPublishServiceAuth auth) {
		basedao.save(auth);
	}

	/**
	 * 移除流程服务授权由serviceid和authid
	 */
	@Override
	public void remove(String serviceid, String authid) {
		basedao.delete(REMOVE_BY_SERVICEID_AUTHID, new String[]{serviceid, authid});
	}

	@Override
	public boolean matchAuth(String serviceId, String clientCode) {
		// The client code is matched against authid, and any matching row authorizes the call.
		List<?> list = basedao.list(GET_BY_SERVICEID_AUTHID, new String[]{serviceId, clientCode});
		return list.size()>0;
	}
	
	/**
	 * 获取服务授权信息
	 */
	public List<FlowPublishServiceAuth> getServiceAuths(String serviceId){
		// This method is not on the interface and is used by countByServiceId.
		return basedao.list(GET_BY_SERVICEID, new String[]{serviceId});
	}
	/**
	 * 获取服务个数
	 */
	@Override
	public int countByServiceId(String id) {
		// Loads all matching rows and counts them in memory, and a null list counts as 0.
		List<FlowPublishServiceAuth> res = getServiceAuths(id);
		return res!=null?res.size():0;
	}
}

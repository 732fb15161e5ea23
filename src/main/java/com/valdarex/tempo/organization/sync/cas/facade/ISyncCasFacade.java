package com.valdarex.tempo.organization.sync.cas.facade;

import java.util.Map;

import org.apache.shiro.session.Session;

/**
 * 
 * 	ClassName:		ISyncCasFacade
 * 	@description	: 1.service层跨租户的统一访问接口(同步主防的用户信息)
 *  			   	  租户的识别是通过租户的租户编码识别的
 * 
 *  2.单点登陆可能会同时有多个租户相对应所以需要封装一个接口并进行判断
 */
public interface ISyncCasFacade {

	
	//-----------------------------------用户相关！！！

	//----必须实现
	/**
	 * 
	 * <p>MethodName:getUserName
	 * <p>Description:获得用户信息允许为空 
	 * <p>Location:
	 * @return
	 */
	 Object getUserName();
	 
	//----非必须实现
	/**
	 * 
	 * <p>MethodName:syncUsersProcess
	 * <p>Description:在单点登陆模式下 获取用户信息保存到Session 中 然后在进行处理将各个层的信息进行同步
	 * <p>Location:设计通过此方法进行同步
	 * @param session
	 * @param params
	 */
	 Map<String,Object> syncUsersProcess(Session session,Map<String, Object> params);
	

	//----必须实现
	/**
	 * 
	 * <p>MethodName:getUserJSON
	 * <p>Description:获取cas中存储的用户信息按照约定生成到json串
	 * <p>Location:
	 * @param session
	 * @return
	 */
	 String getUserJSON(Session session);
	//-----------------------------------组织部相关！！！
	//----非必须实现
	/**
	 * 
	 * <p>MethodName:syncOrgProcess
	 * <p>Description:同步组织机构
	 * <p>Location:
	 * @param session
	 * @param params
	 */
	 Map<String,Object> syncOrgProcess(Session session,Map<String, Object> params);
	
	//----必须实现
	/**
	 * 
	 * <p>MethodName:getOrgJSON
	 * <p>Description:获取cas中存储的组织信息按照约定生成到json串
	 * <p>Location:
	 * @param session
	 * @return
	 */
	 String getOrgJSON(Session session);

	
	
}

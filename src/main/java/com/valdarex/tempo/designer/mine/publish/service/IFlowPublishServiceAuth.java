/*
 * Contract for service-to-authorization pairings: saving, removing one pairing or all pairings of
 * a service, matching a pair, and counting the pairings of a service.
 */
package com.valdarex.tempo.designer.mine.publish.service;

import com.valdarex.tempo.designer.mine.publish.model.FlowPublishServiceAuth;

/**
 * 一个服务配置了多个Api
 * 服务认证服务
 */
public interface IFlowPublishServiceAuth {

	public void removeByServiceid(String serviceid);
	
	public void save(FlowPublishServiceAuth fpsAuth);
	
	public void remove(String serviceid,String authid);
	
	public boolean matchAuth(String serviceid,String authid);
	
	public int countByServiceId(String serviceId);

}

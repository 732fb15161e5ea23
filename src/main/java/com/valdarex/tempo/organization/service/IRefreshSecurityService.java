package com.valdarex.tempo.organization.service;

/**
 * @Title: IRefreshSecurityService
 * @Description: 更新安全资源服务
 */
public interface IRefreshSecurityService {

    /**
     * 更新shiro资源
     */
    void refreshShiroSecurity();

}

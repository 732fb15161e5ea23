package com.valdarex.tempo.organization.sync.orgsync;

/**
 * @Description: 组织机构同步服务接口类
 */

public interface IOrgSyncService {

    /**
     * @Description:同步的组织机构信息
     * @param orginfo
     * @Return: java.lang.String：成功返回1,失败返回错误信息
     */
    String sync(String orginfo);

}

package com.valdarex.tempo.organization.service;

import com.valdarex.tempo.organization.model.TempoAssign;

import java.util.List;
import java.util.Map;

/**
 * @Description: 用户权限获取服务层
 */
public interface IUserPermissionService {

    /**
     * Function:获取系统分配资源所有记录
     *
     * @return 返回系统分配到的资源列表
     */
    public List<TempoAssign> queryTempoAssign();

    /**
     * 根据用户id获取对应的资源权限标识code列表
     *
     * @param userId 用户id
     * @return 返回CODE键值对列表
     */
    public List<Map<String, String>> queryPermissionByUserId(String userId);

    /**
     * 判断改地址是否有全局权限
     *
     * @param url 地址
     * @return 有权限返回true 反之
     */
    public boolean hasGlobalPermission(String url);

    /**
     * 获取设定为不需要权限的地址列表
     *
     * @return 返回list<TempoAssign>TempoAssign 的List集合
     */
    public List<TempoAssign> queryPermissionAnon();

    /**
     * 初始化系统资源权限
     */
    public void initSysPermission();

    /**
     * 判断该地址是否不需要权限
     * @param url
     * @return
     */
    public boolean queryPermissionIsAnon(String url);
}

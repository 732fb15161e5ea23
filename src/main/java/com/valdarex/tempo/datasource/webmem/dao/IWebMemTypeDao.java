package com.valdarex.tempo.datasource.webmem.dao;

import com.valdarex.tempo.datasource.webmem.model.TempoWebMemType;

import java.util.List;

/**
 * ClassName: IWebMemTypeDao <br/>
 * Description: 操作数据库得接口类 <br/>
 */
public interface IWebMemTypeDao {

    /**
     * 功能描述: 保存节点
     *
     * @param tempoWebMemType
     * @return
     */
    public boolean save(TempoWebMemType tempoWebMemType);

    /**
     * 功能描述: 更新节点
     *
     * @param tempoWebMemType
     * @return
     */
    public boolean update(TempoWebMemType tempoWebMemType);

    /**
     * 功能描述: 删除节点
     *
     * @param id
     * @return
     */
    public boolean delete(String id);

    /**
     * 功能描述: 按照父id查询一级节点
     *
     * @param pid
     * @return
     */
    public List<TempoWebMemType> queryByPid(String pid);

    /**
     * 功能描述: 按照父id及租户id查询一级节点
     *
     * @param pid
     * @param tenantId
     * @return
     */
    public List<TempoWebMemType> queryByPidAndTenantId(String pid, String tenantId);

    /**
     * 功能描述: 按照名称及父id查询节点
     *
     * @param name
     * @param pid
     * @return
     */
    public List<TempoWebMemType> queryByNamePid(String name, String pid);

    /**
     * 功能描述: 按照名称、父id及租户id查询节点
     *
     * @param name
     * @param pid
     * @param tenantId
     * @return
     */
    public List<TempoWebMemType> queryByNamePidTenant(String name, String pid, String tenantId);
}

package com.valdarex.tempo.datasource.webmem.dao;

import com.valdarex.tempo.datasource.webmem.model.TempoDataSourceWebMem;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;
import java.util.Map;

/**
 * ClassName: IWebMemDao <br/>
 * Description: webApi存取数据库接口类 <br/>
 */
public interface IWebMemDao {
    /**
     * 功能描述: 向数据库中保存实体bean
     *
     * @param dataSourceWebMem
     * @return true成功，false失败
     */
    public boolean save(TempoDataSourceWebMem dataSourceWebMem);

    /**
     * 功能描述:更新bean信息
     *
     * @param dataSourceWebMem
     * @return
     */
    public boolean update(TempoDataSourceWebMem dataSourceWebMem);

    /**
     * 功能描述:更新数据至执行得脚本信息
     *
     * @param dataSourceWebMem
     * @return
     */
    public boolean updateWithScript(TempoDataSourceWebMem dataSourceWebMem);

    /**
     * 功能描述:按照主键id删除数据
     *
     * @param ids 主键
     * @return
     */
    public boolean delete(List<String> ids);

    /**
     * 功能描述: 按照pid查询一级节点下的数据
     *
     * @param pid
     * @return
     */
    public GridView queryByPid(String pid, PageAble pa);

    /**
     * 功能描述:按照条件查询节点下的数据
     *
     * @param param
     * @param pa
     * @return
     */
    public GridView queryByPid(Map<String, Object> param, PageAble pa);

    /**
     * 功能描述: 按照pid查询一级节点下的数据
     *
     * @param pid
     * @return
     */
    public List<TempoDataSourceWebMem> queryByPid(String pid);

    /**
     * 功能描述: 按照名称或则编码查询数据
     *
     * @param name
     * @param code
     * @return 查询出来的集合
     */

    public List<TempoDataSourceWebMem> queryByNameAndCode(String name, String code);

    /**
     * 功能描述: 按照id查询数据
     *
     * @param id
     * @return 查询出来的对象
     */

    public TempoDataSourceWebMem queryById(String id);

    /**
     * 功能描述: 按照id查询数据
     *
     * @param ids
     * @return 查询出来的集合
     */
    public List<TempoDataSourceWebMem> queryByIds(List<String> ids);

    /**
     * 功能描述: 查询所有的节点
     *
     * @return 查询出来的集合
     */

    public List<TempoDataSourceWebMem> queryAll();

    /**
     * 功能描述: 按租户id查询数据
     *
     * @param tenantId
     * @return 查询出来的集合
     */
    public List<String> getAPITablesByTenantId(String tenantId);


}

package com.valdarex.tempo.resource.dao;

import com.valdarex.tempo.resource.model.TempoResource;

import java.util.List;
import java.util.Map;

/**
 * @ClassName: IResourceDao
 * @Description: resource的DAO接口
 */
public interface IResourceDao {

    /**
     * @param resourcce
     *            是需要更新content内容的sence资源
     */
    boolean updateContent(TempoResource resourcce);

    /**
     * @param id
     * @return TempoResource 通过资源id获得资源
     */
    TempoResource getResourceById(String id);

    /**
     * @param resource
     * @return TempoResource 保存resource
     */
    TempoResource saveTempoResource(TempoResource resource);

    /**
     * @param parentId
     *            父模块ID
     * @param type
     *            查询的模块类型
     * @return List TempoResource 根据父模块ID和资源类型查询出所有相关的资源
     */
    List<TempoResource> queryResourceByParentId(String parentId, String type);

    /**
     * @param id
     * @return byte[] 通过资源id获得资源二进制
     */
    byte[] getThumb(String id);

    /**
     * @param resourceId
     *            需要删除的资源ID
     */
    boolean deleteResource(String resourceId);

    /**
     * @param resourceId
     *            需要删除的资源父ID
     */
    boolean deleteResourceByParentId(String resourceId);

    /**
     * @param parentId
     *            父模块ID
     * @param type
     *            查询的模块类型
     * @param sortType
     *            排序方试资源的排序方试（0创建时间排序、1资源名称排序、2创建人名称排序）
     */
    List<Map<String, Object>> queryResource(String parentId, String type, String sortType, String currentUserCode);

    /**
     * @param pid
     *            资源ID
     * @param name
     *            新资源的name
     */
    boolean updateName(String name, String pid);

    /**
     * @param name
     *            需要判断的资源名称
     * @param id
     *            资源Id
     * @param pid
     *            父资源Id
     * @return 重复资原数量
     */
    long countResourceByName(String name, String id, String pid);

    /**
     * @param list
     *            初始化资源参数
     * @return QUERY_SQL_RESOURCE 得到初始化资源(通过资源的ID)
     */
    List<Map<String, Object>> listMap(Object[] list);

    /**
     * Map keys read are name, id, pid and type; a missing type means visual, and a non-empty id is
     * excluded from the result.
     */
    List<TempoResource> getByName(Map<String,Object> param);

    /**
     * Returns every child of the parent, with no type filter and no ordering.
     */
    List<TempoResource> getResourceByPid(String pid);

	/**
	 * 根据id获取project
	 * @param id
	 * @return
	 */
	Map<String, Object> queryProjectById(String id,String userId);
	/**
	 * 根据code和device列出场景
	 * @param codes
	 * @param device
	 * @return
	 */
	List<TempoResource> listResouceByCodesDevice(String[] codes, String device);

	/**
	 * 根据项目id和设备名获取场景
	 * @param id
	 * @param device
	 * @return
	 */
	List<TempoResource> listResourceByPidDevice(String id, String device);

	/**
	 * 获取所有场景
	 * @return
	 */
	List<TempoResource> listAllScene();

	/**
	 * Returns only the ids of children of the given parent on the given device.
	 */
	List<String> listResourceIdsByPidDevice(String id, String device);


	/**
	 * Matches code, device and parent together.
	 */
	TempoResource querySceneByCodeDevice(String code, String device, String pid);

	/**
	 * Returns ids for any of the codes on the device under the parent; each code gets its own
	 * placeholder.
	 */
	List<String> listResourceIdsByCodesDevice(String[] codes, String device, String pid);
}

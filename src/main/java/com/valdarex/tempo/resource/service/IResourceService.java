/*
 * Declares the operations on TempoResource rows: saving and renaming resources, reading them by
 * id, parent, code or device, deleting them, and granting or removing per-user privileges on them.
 * ResourceService implements it by delegating to a resource DAO and a privilege service.
 */
package com.valdarex.tempo.resource.service;

import com.valdarex.tempo.resource.model.TempoResource;

import java.util.List;
import java.util.Map;

public interface IResourceService {

	boolean updateContent(TempoResource resource);

	TempoResource getResourceById(String id);

	/**
	 * In ResourceService, codes are the user codes granted privilege type "1" on the saved
	 * resource, along with its author and the parent project's users. A null list means no extra
	 * codes.
	 */
	TempoResource saveTempoResource(TempoResource resource,
									List<String> codes) throws Exception;

	List<TempoResource> queryResourceByParentId(String parentId, String type);

	byte[] getThumb(String id);

	boolean deleteResource(String resourceId);

	boolean deleteResourceByPid(String resourceId);

	boolean deletePrivis(String resourceId);

	List<Map<String, Object>> queryResource(String parentId, String type,
											String sortType, String currentUserCode);

	/**
	 * param must carry "name" and "id". User codes in newPrivi are granted access, and user codes
	 * in deletePrivi lose it.
	 */
	Map<String, Object> updateResource(Map<String, Object> param, List<String> newPrivi, List<String> deletePrivi);

	Map<String, Object> queryTempoResourceMapById(String id,String currentUserCode);

	boolean isNameExist(Map<String, Object> param);

	/**
	 * Returns a map whose "status" is "true" or "false"; on failure, "errorType" or "msg" explains
	 * why.
	 */
	Map updateName(String name, String id);

	List<TempoResource> getResourceByPid(String parentId);

	boolean hasProjectPriv(String id, String userCode);

	/**
	 * 判断主题是否已发布
	 * @param id
	 * @return
	 */
	boolean isResourcePublish(String id);

	/**
	 * 根据codes数组和device取资源信息
	 * @param codes
	 * @param device
	 * @return
	 */
	List<TempoResource> listResouceByCodesDevice(String[] codes, String device);

	/**
	 * 根据项目ID和设备取资源信息列表
	 * @param id
	 * @param device
	 * @return
	 */
	List<TempoResource> listResourceByPidDevice(String id, String device);

	/**
	 * 获取场景资源列表
	 * @return
	 */
	List<TempoResource> listAllScene();

	/**
	 * 根据项目ID和设备获取资源ID列表
	 * @param id
	 * @param device
	 * @return
	 */
	List<String> listResourceIdsByPidDevice(String id, String device);

    /**
     * 根据主题CODE、设备、项目ID取场景
     * @param code
     * @param device
     * @param pid  主题项目Id
     * @return
     */
    TempoResource querySceneByCodeDevice(String code, String device,String pid);
    /**
     * 根据CODE列表,设备、项目ID取项目关联的资源ID列表
     * @param codes
     * @param device
     * @param pid
     * @return
     */
    List<String> listResourceIdsByCodesDevice(String[] codes, String device,String pid);
    
    public List<Map<String, Object>> listUserSubject(String parentId, String type, String sortType, String currentUserCode,
            String searchWord);
}

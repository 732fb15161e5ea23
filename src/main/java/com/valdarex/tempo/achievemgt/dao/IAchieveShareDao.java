/*
 * Declares the storage calls used to publish and withdraw achievements. It reads design-time
 * resources, such as themes, scenes, data models and uploads, and writes their runtime copies as
 * RuntimeResource, RuntimeUpload and RuntimeDataModel. Records can be removed by id, by parent id
 * or by lists of ids or codes. Other calls set publish state and the comment flag and remove
 * subscriptions. The order of these calls is left to the callers.
 */
package com.valdarex.tempo.achievemgt.dao;

import com.valdarex.tempo.designer.bicommon.datasource.model.DataModel;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeDataModel;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeUpload;
import com.valdarex.tempo.designer.bicommon.upload.model.SceneUpload;
import com.valdarex.tempo.resource.model.TempoResource;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * @Desc 成果管理相关
 */
public interface IAchieveShareDao {

    public TempoResource queryTempoResourceById(String id);

    public List<TempoResource> queryScenesByThemeId(String id);

    public List<DataModel> queryDataModelByPid(String id);

    public List<SceneUpload> queryUploadsByThemeId(String id);

    public List<RuntimeDataModel> queryRuntimeDataModelByThemeId(String id);

    /**
     * The status comes first and the resource id second.
     */
    public boolean editTempoResourceState(int status, String id);

    /**
     * Each save call returns the saved object of the type it was given.
     */
    public RuntimeResource saveRuntimeResource(RuntimeResource resource);

    public RuntimeUpload saveRuntimeUpload(RuntimeUpload runtimeUpload);

    public RuntimeDataModel saveRuntimeDataModel(RuntimeDataModel runtimeDataModel);

    public boolean removeRuntimeResourceById(String id);

    public boolean removeRuntimeResourceByPid(String pid);

    /**
     * The list variants act on many records in one call, matched by code or id.
     */
    public boolean removeRuntimeResourceInCodes(List<String> ids);

    public boolean removeRuntimeDataModelByPid(String id);

    public boolean removeRuntimeDataModelByPids(List<String> id);

    public boolean removeRuntimeUploadByPid(String pid);

    public boolean removeAchieveResourceById(String id);

    public boolean removeAchieveResourceByPid(String pid);

    public boolean deleteAchieveResourceInIds(List<String> ids);



    public void removeSubscribeById(String id);

    public void deleteSubscribeInCodes(List<String> codes);

    public List<TempoResource> queryTempoResourceInCodes(List<String> codes);

    /**
     * The code comes before the state here, while the ByCode variant takes the state first and
     * then a list of codes.
     */
    public boolean updateRuntimeResourcePublishStateById(String code, String publishState);

    public boolean updateRuntimeResourcePublishStateByCode(String publishState, List<String> codes);

    public RuntimeResource getRuntimeById(String id);

    public List<RuntimeResource> queryRuntimeByPid(String pid);

    /**
     * Takes a Set and returns plain maps, unlike queryRuntimeResourceInCodes, which takes a List
     * and returns RuntimeResource objects.
     */
    public List<Map<String,Object>> queryRRBycodes(Set<String> codes);

    public List<RuntimeResource> queryRuntimeResourceInCodes(List<String> codes);

    boolean updateEnableComment(String id, String enableComment);
}

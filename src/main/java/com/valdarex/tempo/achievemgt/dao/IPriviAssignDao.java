/*
 * Declares storage for granting access to published resources. It inserts, queries and deletes pf
 * resources and pf assigns, and inserts, queries and deletes tempo assigns. It looks up runtime
 * resources by parent or code together with device type. It also sets the flag that lets an
 * assigned resource be saved as the user's own analysis.
 */
package com.valdarex.tempo.achievemgt.dao;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.organization.model.Assign;
import com.valdarex.tempo.organization.model.Resource;
import com.valdarex.tempo.organization.model.TempoAssign;

import java.util.List;
import java.util.Map;

public interface IPriviAssignDao {
    /**
     * @desc 授权给用户 生效
     */
    public Resource insertPfResource(Resource resource);

    public List<Map<String, Object>> queryPfResourceByCode(String code);

    public boolean deletePfAassign(String objId);

    public boolean deletePfResource(String uid);

    public boolean deleteTempoAssign(String assignId);

    /**
     * This overload deletes by resource type and an array of ids, while the one above deletes a
     * single assign by its id.
     */
    public boolean deleteTempoAssign(String resourceType, String[] ids);

    public boolean deleteTempoAssignByCode(List<String> codes);

    /**
     * @desc 插入到 pf assign
     */
    public Assign insertPfAssign(Assign assign);

    public TempoAssign insertTempoAssign(TempoAssign assign);

    public List<TempoAssign> queryTempoAssign(String resourceId);

    public List<RuntimeResource> queryByPidAndDeviceType(String pid, String deviceType);

    /**
     * The project id comes first, then the code and the device type.
     */
    List<RuntimeResource> queryByCodeAndDevice(String projectId, String code, String deviceType);

    public List<Resource> queryOriPFResourceByCode(String projectId);

    public Resource queryPfResourceById(String id);

    public List<Assign> queryAssignByPrivAndObjId(String privName, String objId);

    /**
     * 模型名称 或者 主题名称
     * type: 2:主题 3:场景
     */
    List<String> getNamesByIds(List<String> ids, int type);

    /**
     * Sets the flag by a list of codes; the call below sets it on tempo assigns for one resource
     * id.
     */
    void updateEnableSaveMyAnalyze(List<String> codes, String enableSaveMyAnalyze);

    void updateTempoAssignEnableSaveAsMyAnalyze(String resourceId, String enableSaveAsMyAnalyze);
}

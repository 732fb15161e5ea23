/*
 * Declares the persistence operations behind my-analysis: reading runtime resources, data models
 * and uploads; saving resources, uploads, data models and privileges; and listing, renaming and
 * deleting analyses.
 */
package com.valdarex.tempo.desiginer.bi.myanalyze.dao;

import com.valdarex.tempo.designer.bicommon.datasource.model.DataModel;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeDataModel;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeUpload;
import com.valdarex.tempo.designer.bicommon.upload.model.SceneUpload;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.user.model.User;

import java.util.List;

public interface IMyAnalyzeDao {
    RuntimeResource getRuntimeResourceById(String visualId);

    List<RuntimeDataModel> listDataModelByResId(String visualId);

    List<RuntimeUpload> listImageByIds(List<String> pics);

    void saveMyAnalyzeResource(TempoResource visual);

    void saveMyAnalyzeUpload(SceneUpload u);

    void saveMyAnalyzeDataModel(DataModel m);

    RuntimeResource getRuntimeResourceByCode(String sceneCode);

    /**
     * Returns a resource's data models other than datasets, plus the table models that sit under
     * each datasource among them.
     */
    List<RuntimeDataModel> listDataModelNoDatasetId(String visualId);

    void setPrivilege(String userId, String newAppId);

    List<TempoResource> listMyAnalyze(String userId, String rootOrgId);

    TempoResource queryResource(String id);

    String getProjectId(String visualId);

    List<TempoResource> listMyShare(String rootOrgId);

    void removeImageByVisualId(String visualId);

    void removeDataModelByVisualId(String visualId);

    void removeReourceById(String visualId);

    /**
     * Deletes every resource row that has this code on the given device.
     */
    void removeReourceByCodeDevice(String sceneCode, String device);

    TempoResource getResourceById(String visualId);

    boolean updateName(String id, String name);

    /**
     * Returns the names of the user's scene analyses that start with the given name.
     */
    List<String> listSimilarName(User user, String name);
}

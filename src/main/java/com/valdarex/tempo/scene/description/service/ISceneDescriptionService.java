/*
 * Service contract for editing scene descriptions on design-time and runtime copies, finding the
 * current user and runtime scenes, and reading visit statistics and a paged scene list.
 */
package com.valdarex.tempo.scene.description.service;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.web.GridView;

import java.util.List;
import java.util.Map;

public interface ISceneDescriptionService {

  boolean updateSceneDescription(String description, String richDescription, String id);

  Map<String, Object> queryCurrentUser(String id);

  RuntimeResource loadRuntimeSceneByCodeDevice(String device, String code);

  RuntimeResource queryRuntimeSceneByID(String id);

  /**
   * Returns the update counts for design-time and runtime resources under separate keys.
   */
  Map<String, Object> updateScenesDesc(List<Map<String, Object>> secnesDesc);

  List<Map<String, Object>> queryPvUvBySceneCode(String sceneCode);

  List<Map<String, Object>> queryTop5BySceneCode(String sceneCode);

  GridView queryRuntimeSceneForDesc(Map<String, String> param);
  
  boolean updateAchieveDesc(String description, String richDescription, String id);
}

/*
 * Contract for storing scene descriptions on design-time and runtime resources, looking up runtime
 * scenes, and reading visit statistics and a paged scene list for the description editor.
 */
package com.valdarex.tempo.scene.description.dao;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;
import java.util.Map;

public interface ISceneDescriptionDao {

  boolean updateSceneDescription(String description, String richDescription, String id);

  /**
   * Each map supplies a description and an id; the result is the total number of rows changed.
   */
  int updateScenesDesc(List<Map<String, Object>> secnesDesc);
  
  int updateRuntimeScenesDesc(List<Map<String, Object>> secnesDesc);

  RuntimeResource queryRuntimeSceneByID(String id);

  RuntimeResource loadRuntimeSceneByCodeDevice(String device, String code);

  List<Map<String, Object>> queryPvUvBySceneCode(String sceneCode);

  List<Map<String, Object>> queryTop5BySceneCode(String sceneCode);

  GridView queryRuntimeSceneForDesc(Map<String, String> param, PageAble pa);
  
  boolean updateSceneDescriptionRuntime(String description, String richDescription, String id);
}

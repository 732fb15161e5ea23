/*
 * Passes scene description work to the description DAO and current-user lookup to the user DAO,
 * adding only a little coordination. Batch and single description edits are written to both the
 * design-time and the runtime resources. The paged listing takes its paging from the same request
 * parameter map.
 */
package com.valdarex.tempo.scene.description.service.impl;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.scene.description.dao.ISceneDescriptionDao;
import com.valdarex.tempo.scene.description.service.ISceneDescriptionService;
import com.valdarex.tempo.user.dao.IUserDao;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SceneDescriptionService implements ISceneDescriptionService {

  @Autowired
  private ISceneDescriptionDao sceneDescriptionDao;

  @Autowired
  private IUserDao userDao;

  @Override
  public Map<String, Object> queryCurrentUser(String userInfoId) {
    return userDao.queryCurrentUser(userInfoId);
  }

  @Override
  public boolean updateSceneDescription(String description, String richDescription, String id) {

    return sceneDescriptionDao.updateSceneDescription(description, richDescription, id);
  }

  @Override
  public RuntimeResource queryRuntimeSceneByID(String id) {
    return sceneDescriptionDao.queryRuntimeSceneByID(id);
  }

  @Override
  public RuntimeResource loadRuntimeSceneByCodeDevice(String device, String code) {
    return sceneDescriptionDao.loadRuntimeSceneByCodeDevice(device, code);
  }

  @Override
  public Map<String, Object> updateScenesDesc(List<Map<String, Object>> secnesDesc) {

    // The key scene holds rows changed on design-time resources and runtimeScene those on runtime
    // resources; both are 0 for an empty list.
    Map<String, Object> result = new HashMap<String, Object>();

    int count = sceneDescriptionDao.updateScenesDesc(secnesDesc);
    result.put("scene", count);

    // The same list is applied to runtime resources after the design-time pass, reusing each
    // entry's id.
    count = sceneDescriptionDao.updateRuntimeScenesDesc(secnesDesc);
    result.put("runtimeScene", count);


    return result;
  }

  @Override
  public List<Map<String, Object>> queryPvUvBySceneCode(String sceneCode) {
    return sceneDescriptionDao.queryPvUvBySceneCode(sceneCode);
  }

  @Override
  public List<Map<String, Object>> queryTop5BySceneCode(String sceneCode) {
    return sceneDescriptionDao.queryTop5BySceneCode(sceneCode);
  }


  @Override
  public GridView queryRuntimeSceneForDesc(Map<String, String> param) {
    // Paging settings come from the same map that carries the name filter.
    PageAble pa = PageAble.createPage(param);
    return sceneDescriptionDao.queryRuntimeSceneForDesc(param, pa);
  }

  @Override
  public boolean updateAchieveDesc(String description, String richDescription, String id) {
    // Both updates run before the results are combined, so the runtime copy is written even when
    // no design-time row matched; the result is true only when each changed at least one row.
    boolean b1 = sceneDescriptionDao.updateSceneDescription(description, richDescription, id);
    boolean b2 = sceneDescriptionDao.updateSceneDescriptionRuntime(description, richDescription, id);
    return b1 && b2;
  }

}

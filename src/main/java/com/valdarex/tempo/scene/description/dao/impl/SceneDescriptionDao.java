/*
 * Implements the scene description contract with HQL updates and lookups through two injected
 * generic DAOs, plus native SQL for statistics and listing. Description writes target the
 * TempoResource or RuntimeResource entity by id, and batch writes run one update per map entry.
 * Visit statistics read the log table for one scene code. They pick a MySQL or a default query by
 * checking the dialect string of the TempoResource DAO.
 */
package com.valdarex.tempo.scene.description.dao.impl;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.scene.description.dao.ISceneDescriptionDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SceneDescriptionDao implements ISceneDescriptionDao {

  private static final String UPDATE_SCENE_DESCRIPTION =
      "update TempoResource t set t.description = ?, t.richDescription = ? where t.id = ?";
  
  private static final String UPDATE_SCENE_DESCRIPTION_RUNTIME =
      "update RuntimeResource t set t.description = ?, t.richDescription = ? where t.id = ?";

  private static final String QUERY_RUNTIME_SCENE_BY_DEVICEANDCODE =
      "from RuntimeResource where code = ? and device = ?";

  private static final String UPDATE_SCENE_DESC =
      "update TempoResource t set t.description = ? where t.id = ?";

  
  private static final String UPDATE_RUNTIME_SCENE_DESC =
      "update RuntimeResource t set t.description = ? where t.id = ?";

  
  /**
   * Groups by day the log rows of type 5 whose comments equal the scene code: pv counts every
   * visit with a user code, uv counts distinct users; the window starts six days before the
   * current time.
   */
  private static final String QUERY_PVUV_BY_SCENECODE =
      "select to_char(createtime,'yyyyMMdd') as time, count(usercode) as pv, count(distinct usercode) as uv from pf_tempo_log t where t.createtime >= (sysdate - 6) and t.type = 5 and t.comments = ? group by to_char(createtime,'yyyyMMdd') ORDER BY to_char(createtime,'yyyyMMdd')";

  /**
   * Gives the same daily pv and uv figures in MySQL syntax, with the window starting at midnight
   * seven days before today.
   */
  private static final String QUERY_PVUV_BY_SCENECODE_MYSQL =
      "select date_format (createtime, '%Y%m%d') as time, count(usercode) as pv, count(distinct usercode) as uv from pf_tempo_log t where t.createtime >= date_sub(curdate(),interval 7 day) and t.type = 5 and t.comments = ? group by date_format (createtime, '%Y%m%d') order by date_format (createtime, '%Y%m%d') ";

  
  /**
   * Groups visits by user code, and max() yields one user and department name per group. The left
   * joins keep visitors with no org user row, whose names come back null. row_number ranks by
   * visit count descending, and rn <= 5 keeps at most five rows, with ties in no set order.
   */
  private static final String QUERY_TOP5_BY_SCENECODE =
      "select * from ( select usercode, max(u.name) as username, max(d.name) as deptname, count(usercode) as visitcount, row_number() over(order by count(usercode) desc) rn from pf_tempo_log t left join pf_org_user u on t.usercode = u.code left join pf_org_department d on d.id = u.dept_id where t.createtime >= (sysdate - 6) and t.type = 5 and t.comments = ? group by usercode ) t where t.rn <= 5";

  private static final String QUERY_TOP5_BY_SCENECODE_MYSQL =
      "select usercode, max(u. name) as username, max(d. name) as deptname, count(usercode) as visitcount from pf_tempo_log t left join pf_org_user u on t.usercode = u. code left join pf_org_department d on d.id = u.dept_id where t.createtime >= date_sub(curdate(),interval 7 day) and t.type = 5 and t.comments = ? group by usercode order by count(usercode) desc limit 5 ";

  /**
   * Lists desktop runtime resources with their parent scene r1 and grandparent project p, and
   * reaches the author through the user info table to an org user. Rows are kept when published or
   * unflagged, and visual and freedom types are left out; the caller appends extra and-clauses and
   * the order by.
   */
  private static final String QUERY_RUNTIME_SCENE_FOR_DESC =
      "select r.id as id,r1.id as seceneid, p.id as projectid, r.name as name, r1.name as secenename, p.name as projectname, ou.code as code, ou.name as author,  r.createtime as createtime   from pf_tempo_runtime_resource r, pf_tempo_runtime_resource r1, pf_tempo_project p, pf_user_info u, pf_org_user ou  where r.parent_id = r1.id  and r1.parent_id = p.id  and r.author = u.id  and u.user_id = ou.id  and (r.type <> 'visual' and r.type <> 'freedom') and (r.publishstate ='1' or r.publishstate is null )  and (r.is_myanalyze ='1' or r.is_myanalyze is null )  and r.device = 'desktop' ";

  private static final String QUERY_PUBLISH_RESOURCE_BY_ID = "from RuntimeResource where id = ?";

  @Autowired
  private IBaseDao<TempoResource, Long> basedao;

  @Autowired
  private IBaseDao<RuntimeResource, Long> runtimeResourceDao;

  @Override
  public boolean updateSceneDescription(String description, String richDescription, String id) {
    // True when at least one row matched the id.
    return basedao.update(UPDATE_SCENE_DESCRIPTION, new Object[] {description, richDescription, id}) > 0;
  }

  @Override
  public RuntimeResource queryRuntimeSceneByID(String id) {
    return runtimeResourceDao.get(QUERY_PUBLISH_RESOURCE_BY_ID,
        new String[] {id});
  }

  @Override
  public RuntimeResource loadRuntimeSceneByCodeDevice(String device, String code) {
    // The method takes device then code, but the query binds code first, so the array is ordered
    // code, device to match the placeholders.
    return runtimeResourceDao.get(QUERY_RUNTIME_SCENE_BY_DEVICEANDCODE,
        new Object[] {code, device});
  }

  @Override
  public int updateScenesDesc(List<Map<String, Object>> secnesDesc) {
    int count = 0;
    // One update per entry; a missing description or id key binds null, and an empty list returns
    // 0.
    for (Map<String, Object> secneDesc : secnesDesc) {
      count += basedao.update(UPDATE_SCENE_DESC,
          new Object[] {secneDesc.get("description"), secneDesc.get("id")});
    }
    return count;
  }
 
  @Override
  public int updateRuntimeScenesDesc(List<Map<String, Object>> secnesDesc) {
      int count = 0;
      for (Map<String, Object> secneDesc : secnesDesc) {
        count += basedao.update(UPDATE_RUNTIME_SCENE_DESC,
            new Object[] {secneDesc.get("description"), secneDesc.get("id")});
      }
      return count;
  }

  @Override
  public List<Map<String, Object>> queryPvUvBySceneCode(String sceneCode) {
    String sql = QUERY_PVUV_BY_SCENECODE;
    // A dialect string containing MYSQL in any letter case selects the MySQL query; every other
    // dialect uses the default one.
    if (basedao.getDialectString().toUpperCase().indexOf("MYSQL") > -1) {
      sql = QUERY_PVUV_BY_SCENECODE_MYSQL;
    }
    List<Map<String, Object>> list = basedao.findByNativeSQL(sql, new Object[] {sceneCode});
    return list;
  }

  @Override
  public List<Map<String, Object>> queryTop5BySceneCode(String sceneCode) {
    String sql = QUERY_TOP5_BY_SCENECODE;
    if (basedao.getDialectString().toUpperCase().indexOf("MYSQL") > -1) {
      sql = QUERY_TOP5_BY_SCENECODE_MYSQL;
    }
    List<Map<String, Object>> list = basedao.findByNativeSQL(sql, new Object[] {sceneCode});
    return list;
  }


  @Override
  public GridView queryRuntimeSceneForDesc(Map<String, String> param, PageAble pa) {
    StringBuffer sb = new StringBuffer(QUERY_RUNTIME_SCENE_FOR_DESC);

    GridView list = null;
    String name = param.get("name");
    List<Object> params = new ArrayList<Object>();

    String orderStr = " order by r.createtime";
    // A blank name adds no filter and leaves the parameter list empty. Otherwise the upper-cased
    // name is wrapped in wildcards (sales becomes %SALES%) and matched against the author,
    // resource, scene and project names, with one bound copy per placeholder in that order.
    if (StringUtils.isNotBlank(name)) {
      name = name.toUpperCase();
      String pattern = "%" + name + "%";
      sb.append(" and (upper(ou.name) like ?");
      sb.append(" or upper(r.name) like ?");
      sb.append(" or upper(r1.name) like ?");
      sb.append(" or upper(p.name) like ?)");
      params.add(pattern);
      params.add(pattern);
      params.add(pattern);
      params.add(pattern);
    }
    // This is appended after any filter so the and-clauses stay inside the where clause; rows come
    // oldest first.
    sb.append(orderStr);
    list = basedao.findByNativeSQL(sb.toString(), params.toArray(), pa);
    return list;
  }
  
  @Override
  public boolean updateSceneDescriptionRuntime(String description, String richDescription, String id) {
      // True when at least one runtime resource row matched the id.
      return basedao.update(UPDATE_SCENE_DESCRIPTION_RUNTIME, new Object[] {description, richDescription, id}) > 0;
  }

}

/*
 * Persists published flow objects, grouped by scene (themeId) and project, through the injected
 * generic base DAO. It answers lookups by scene, id, comma-separated id list and name. Some
 * queries use raw Hibernate Query objects from the base DAO's session with positional parameters.
 */
package com.valdarex.tempo.designer.mine.publish.dao.impl;

import com.valdarex.tempo.designer.mine.publish.dao.IFlowPublishObjectDao;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishObject;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.Query;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

/**
 * 发布流程DaoImpl
 * 
 */
@Repository
@Transactional
public class FlowPublishObjectDaoImpl implements IFlowPublishObjectDao {
	/**
	 * Returns each scene of a project as a map keyed by upper-case names, with TREETYPE fixed to
	 * '2'. A scene is a TempoResource whose id is the themeId of some published flow in the
	 * project, ordered oldest first.
	 */
	private static final String QUERY_SCENES = "select new map('2' as TREETYPE, r.sort as SORT, r.id as ID, r.name as NAME,r.parentId as PARENT_ID,r.type as TYPE, r.createTime as CREATETIME) from TempoResource r where r.id in(select p.themeId from FlowPublishObject p where p.projectId=?) order by r.createTime";
		
	@Autowired
	private IBaseDao<FlowPublishObject,Long> basedao;
	
	/**
	 * 创建一个流程发布对象
	 * @param flow 流程发布对象
	 * @return 创建成功失败
	 */
	@Override
	public boolean save(FlowPublishObject flow) {
		return basedao.save(flow) != null;
	}

	/**
	 * 更新流程发布对象
	 * @param flow 流程发布对象
	 * @return 更新成功失败
	 */
	@Override
	public boolean update(FlowPublishObject flow) {
		return basedao.update(flow)!=null;
	}

	/**
	 * 移除一个流程发布对象
	 * @param flow 流程发布对象
	 */
	@Override
	public void remove(FlowPublishObject flow) {
		basedao.delete("delete from ClassifyInfo where id = ?", new String[]{flow.getId()}); // 先删除发布流程和服务所在分类
		basedao.delete(flow);
	}
	
	/**
	 * 查询场景下的所有发布流程
	 * @param themeId 场景id
	 * @return 一个场景下的所有发布流程
	 */
	@Override
	public List<FlowPublishObject> list(String themeId) {
		return basedao.list("select new FlowPublishObject(id, author, publishTime, name) from FlowPublishObject where themeId = ?", new String[]{themeId});
	}

	/**
	 * 根据发布流程对象id查询流程
	 */
	@Override
	public FlowPublishObject get(String publishId) {
		return basedao.getSession().get(FlowPublishObject.class, publishId);
	}
	
	/**
	 * 判断名称是否已经存在
	 */
	@Override
	public boolean existsName(String name, String sceneId) {
		// Names need to be unique only within one scene, so the same name under another scene does
		// not count.
		return basedao.count("from FlowPublishObject where name=? and themeId =? ", new String[]{name, sceneId}) > 0;
	}

	/**
	 * 重命名发布流程
	 */
	@Override
	public boolean rename(String id, String name) {
		// A bulk HQL update that gives true when at least one row changed, so an unknown id gives
		// false.
		return basedao.update("update FlowPublishObject set name =? where id=?", new String[]{name, id})>0;
	}

	@Override
	public List<Map<String, Object>> getScenes(String projectid) {
		Query query = basedao.getSession().createQuery(QUERY_SCENES);
		query.setString(0, projectid);
		return query.list();
	}

	@Override
	public List<FlowPublishObject> getPublishFlowsByIds(String flows) {
		// Blank input returns null, not an empty list. For example, "a,b" runs two lookups and
		// yields partial objects in input order.
		if(StringUtils.isNotBlank(flows)){
			List<FlowPublishObject> ps = new ArrayList<FlowPublishObject>();
			String[] ids = flows.split(",");
			for (int i = 0; i < ids.length; i++) {
				ps.add(basedao.get("select new FlowPublishObject(id, author, publishTime, name) from FlowPublishObject where id = ?",  new String[]{ids[i]}));
			}
			return ps;
		}
		return null;
	}

	@Override
	public String getFlowNameByPublishObjId(String id) {
		Query query = basedao.getSession().createQuery("select f.name from TempoResource f, FlowPublishObject o where o.sourceFlowId = f.id and o.id = ? ");
		query.setString(0, id);
		// Returns the name of the source flow resource from the first row, or null when nothing
		// matches.
		List result = query.list();
		if(result!=null&&result.size()>0)
			return (String)result.get(0);
		return null;
	}
	
}

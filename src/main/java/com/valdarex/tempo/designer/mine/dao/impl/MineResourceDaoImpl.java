/*
 * Saves, updates, loads and deletes MineResource rows through one injected base DAO, with bulk
 * deletes by flow id or theme id and a listing by theme id.
 */
package com.valdarex.tempo.designer.mine.dao.impl;

import com.valdarex.tempo.designer.mine.dao.IMineResourceDao;
import com.valdarex.tempo.designer.mine.model.MineResource;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
@Transactional
public class MineResourceDaoImpl implements IMineResourceDao {
	@Autowired
	private IBaseDao<MineResource, String> basedao;
	
	private static final String DELETE_RESOURCE_BY_FLOWID = "delete from MineResource where flowid = ?";
	private static final String DELETE_RESOURCE_BY_THEMEID = "delete from MineResource where themeid = ?";
	private static final String SELECT_RESOURCE_BY_THEMEID = "from MineResource where themeid = ?";
	@Override
	public MineResource save(MineResource resource) {
		return basedao.save(resource);
	}

	@Override
	public void removeByFlowId(String flowid) {
		// Removes every resource whose flowid matches in one statement; if nothing matches,
		// nothing is deleted.
		basedao.delete(DELETE_RESOURCE_BY_FLOWID, new Object[]{flowid});
	}

	@Override
	public MineResource update(MineResource res) {
		return basedao.update(res);
	}

	@Override
	public MineResource get(String id) {
		// Loads by primary key straight from the base DAO's session rather than through an HQL
		// query.
		return basedao.getSession().get(MineResource.class, id);
	}

	@Override
	public void removeByThemeId(String themeid) {
		basedao.delete(DELETE_RESOURCE_BY_THEMEID, new Object[]{themeid});
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<MineResource> listByThemeId(String id) {
		return basedao.list(SELECT_RESOURCE_BY_THEMEID, new Object[]{id});
	}
}

/*
 * Keeps two cache entries for organizations: a map from id to Organization under
 * ORGANIZATION_CACHE_JOB, and a list of top-level nodes with nested children under
 * ORGANIZATION_CACHE_ORGTREE. init loads all organizations through the orgService bean and
 * replaces both entries. add, update and remove edit the cached map and then rebuild the tree from
 * it, so init must have run first. Every write to the two entries holds the lock on
 * InitOrgCache.class, so the map and the tree change together.
 */
package com.valdarex.tempo.organization.job;

import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 
 * @类功能说明：组织机构的缓存处理类
 */
@Service("initOrgCache")
public class InitOrgCache {
	
	/**
	 * 组织机构缓存列表
	 */
	public static final String ORGANIZATION_CACHE_JOB = "ORGANIZATION_CACHE_JOB";
	
	/**
	 * 组织机构的树缓存列表
	 */
	public static final String ORGANIZATION_CACHE_ORGTREE = "ORGANIZATION_CACHE_ORGTREE_";

	/**
	 * The load through orgService runs before the class lock is taken, so cache edits are not held
	 * up by it.
	 */
	public synchronized void init() {
		IOrgService orgService = (IOrgService) MupBeanUtils.getBean("orgService");
		List<Organization> orgs = orgService.listAllOrg();

		// Keyed by id, so when an id appears twice in the list, the last one wins.
		Map<String, Organization> orgMaps = new HashMap<String, Organization>();
		for (Organization m : orgs) {
			orgMaps.put(m.getId(), m);
		}
		// Uses the same monitor as the static synchronized add, update and remove, so no edit can
		// fall between storing the map and rebuilding the tree.
		synchronized (InitOrgCache.class) {
			// 组织机构缓存列表
			SysCacheServiceFacade.put(ORGANIZATION_CACHE_JOB, orgMaps);
			// 组织机构的树缓存列表
			buildOrgTree(orgMaps);
		}
	}


	/**
	 * 
	 * @函数功能说明 ：组织机构缓存处理，新增组织机构改变缓存
	 *
	 * @param org
	 */
	public static synchronized void add(Organization org) {
		// Keyed by id: an existing entry with the same id is replaced, and a new id is added.
		Map<String, Organization> orgs = (Map<String, Organization>) SysCacheServiceFacade.get(ORGANIZATION_CACHE_JOB);
		orgs.put(org.getId(), org);
		SysCacheServiceFacade.put(ORGANIZATION_CACHE_JOB, orgs);
		buildOrgTree(orgs);
	}

	/**
	 * 
	 * @函数功能说明 ：组织机构缓存处理，批量删除组织机构改变缓存
	 *
	 * @param ids
	 */
	public static synchronized void remove(List<String> ids) {
		// Map.remove ignores ids that are not present. Children of a removed node stay in the map,
		// but the rebuild no longer reaches them.
		Map<String, Organization> orgs = (Map<String, Organization>) SysCacheServiceFacade.get(ORGANIZATION_CACHE_JOB);
		for (String id : ids) {
			orgs.remove(id);
		}
		SysCacheServiceFacade.put(ORGANIZATION_CACHE_JOB, orgs);
		buildOrgTree(orgs);
	}

	/**
	 * 
	 * @函数功能说明 ：组织机构缓存处理，修改组织机构改变缓存
	 *
	 * @param org
	 */
	@SuppressWarnings("unchecked")
	public static synchronized void update(Organization org) {
		Map<String, Organization> orgs = (Map<String, Organization>) SysCacheServiceFacade.get(ORGANIZATION_CACHE_JOB);
		orgs.put(org.getId(), org);
		SysCacheServiceFacade.put(ORGANIZATION_CACHE_JOB, orgs);
		buildOrgTree(orgs);
	}

	/**
	 * 
	 * @函数功能说明 ：组织机构缓存处理，停用启用组织机构改变缓存
	 *
	 * @param ids
	 * @param state
	 */
	public static void updateState(List<String> ids, boolean state) {

	}

	/**
	 * 
	 * @函数功能说明 ：生成组织机构对应的树型结果，缓存结构 。其实就是父子结构
	 *
	 * @param orgMaps
	 */
	private static void buildOrgTree(Map<String, Organization> orgMaps) {
		// Copies the values into a new list because genOrgChildren removes entries from its list,
		// which leaves the cached map intact.
		List<Organization> orgs = new ArrayList<Organization>();
		if (orgMaps != null && orgMaps.size() > 0) {
			for (Map.Entry<String, Organization> entry : orgMaps.entrySet()) {
				orgs.add(entry.getValue());
			}
		}
		// Roots are the organizations whose parentId is "1". The node with id "1" is dropped. An
		// empty or null map gives an empty tree.
		List<Organization> tree = genOrgChildren(orgs, "1");
		SysCacheServiceFacade.put(ORGANIZATION_CACHE_ORGTREE, tree);
		orgs = null;
	}

	/**
	 * 
	 * @函数功能说明 ：生成组织机构对应树形结构，递归调用，
	 * 先取出该机构的下级部门，再递归生成下级部门的下级部门，
	 * 同一父节点下的部门按sort排序
	 *
	 * @param orgs
	 * @param pid
	 * @return 下级机构列表
	 */
	private static List<Organization> genOrgChildren(List<Organization> orgs, String pid) {
		// Scans backwards so that remove(i) only shifts entries already visited. The list is
		// shared by all recursive calls, so each match is taken once.
		List<Organization> children = new ArrayList<Organization>();
		for (int i = orgs.size() - 1; i > -1; i--) {
			Organization o = orgs.get(i);
			if (o.getId().equals(pid)) {
				orgs.remove(i);
			} else if (o.getParentId().equals(pid)) {
				children.add(o);
				orgs.remove(i);
			}
		}
		// Once the list is empty, children get empty lists without recursing.
		if (orgs.size() > 0) {
			for (Organization o : children) {
				o.setChildren(genOrgChildren(orgs, o.getId()));
			}
		} else {
			for (Organization o : children) {
				o.setChildren(new ArrayList<Organization>());
			}
		}

		// Compares sort as an int, with null as -1: sorts 3, null, 1 end up as null, 1, 3. The
		// sort is stable, so ties keep the reversed scan order.
		Collections.sort(children, new Comparator<Organization>() {
			@Override
			public int compare(Organization o1, Organization o2) {
				int sort1 = o1.getSort() == null ? -1 : o1.getSort().intValue();
				int sort2 = o2.getSort() == null ? -1 : o2.getSort().intValue();
				return sort1 - sort2;
			}
		});
		return children;
	}
	
	/**
	 * 
	 * @函数功能说明 ：针对orgdlc的长度进行排序，同时删除被上级覆盖的记录
	 *
	 * @param depts
	 */
	private void mergeDepts(List<Map<String, String>> depts) {
		// 首先排序
		Collections.sort(depts, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> o1, Map<String, String> o2) {
				return o1.get("orgdlc").length() - o2.get("orgdlc").length();
			}
		});
		for (int i = 0; i < depts.size() - 1; i++) {
			String dlc = depts.get(i).get("orgdlc").toString();
			int j = i + 1;
			while (j < depts.size()) {
				String lc = depts.get(j).get("orgdlc").toString();
				if (lc.startsWith(dlc)) {
					depts.remove(j);
				} else {
					j++;
				}
			}
		}
	}

}

/*
 * Spring service for workgroups: plain create, update, delete and paged listing go straight to the
 * workgroup DAO, while two methods assemble tree data as nested maps. getWorkgroupsByPid builds
 * one root organization node whose children are either its workgroups or its enabled child
 * organizations, each holding its own workgroups. It also returns a flat list of the workgroup ids
 * it found. getSyncWGTreeByRootId pools organization and workgroup rows as maps and links them
 * under a root row by matching ID to PARENT_ID recursively. Nodes use keys such as ID, PARENT_ID,
 * TYPE, icon and children.
 */
package com.valdarex.tempo.organization.workgroup.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Workgroup;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.workgroup.dao.IWorkgroupDao;
import com.valdarex.tempo.organization.workgroup.service.IWorkgroupService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WorkgroupService implements IWorkgroupService {
	@Autowired
	private IWorkgroupDao workgroupDao;

	@Autowired
	private IOrgService orgService;

	@Override
	public GridView listWorkgroup(Map<String, Object> params) {
		PageAble pa = PageAble.createPage(params);
		return workgroupDao.listWorkgroup(params, pa);
	}

	@Override
	public List<Workgroup> listAllWorkgroup() {
		return workgroupDao.listAllWorkgroup();
	}

	@Override
	public Workgroup insertWorkgroup(Workgroup workgroup) {
		return workgroupDao.insertWorkgroup(workgroup);
	}

	@Override
	public Workgroup updateWorkgroup(Workgroup r) {
		return workgroupDao.updateWorkgroup(r);
	}

	@Override
	public int deleteWorkgroups(List<String> ids) {
		// Deletes ids one by one and sums the DAO's per-id counts; an empty list returns 0.
		int count = 0;
		for (String id : ids) {
			int num = workgroupDao.deleteWorkgroups(id);
			count = count + num;
		}
		return count;
	}

	@Override
	public Map<String, Object> getWorkgroupsByPid(String pid, Boolean hasRoot) {
		// 构造树结构
		Map<String, Object> map = new HashMap<String, Object>();
		// The organization service takes an id array, so the single pid is wrapped; if it matches
		// nothing, an empty map is returned with no hasRoot or children keys.
		String[] orgId = new String[1];
		orgId[0] = pid;
		List<Organization> orgs = orgService.listOrgInId(orgId);
		if (orgs.size() == 0) {
			return map;
		}
		Organization root = orgs.get(0);

		// 构造根节点
		map = buildTreeObj(root,
				"ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
		List<Map<String, Object>> childrens = new ArrayList<Map<String, Object>>();

		List<String> allWorkgroupIds = new ArrayList<String>();

		// hasRoot is a Boolean unboxed here, so it must not be null.
		if (hasRoot) {
			// 如果子节点包含了根节点则构造直接按照顶节点进行查询，一级节点为工作组
			childrens = workgroupDao.queryWorkgroupByParentId(orgId);
			// 调整图标等信息
			for (int i = 0; i < childrens.size(); i++) {
				// Workgroup rows get the user icon and workgroupType "workgroup", while
				// organization nodes keep the organization icon set by buildTreeObj.
				childrens.get(i).put("icon",
						"ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-user");
				childrens.get(i).put("workgroupType", "workgroup");
				// Rows without an ID still appear as children but are left out of allWorkgroupIds.
				if (childrens.get(i).get("ID")!=null) {
					allWorkgroupIds.add(childrens.get(i).get("ID").toString());
				}
			}

			map.put("hasRoot", "true");
		} else {
			// 如果子节点不包含根节点（用户管理），则构造直接按照子节点进行查询，一级节点包括机构和工作组
			// 查询机构节点
			List<Organization> orgChildrens = orgService.listOrgByPidIsAble(pid,
					"1", null);
			// 从机构节点获取组织机构ID集合，用于查询ORG_WORKGROUP
			String[] orgIds = new String[orgChildrens.size()];
			// Collects the child organization ids so one DAO query fetches the workgroups of every
			// child organization at once.
			for (int i = 0; i < orgChildrens.size(); i++) {
				orgIds[i] = orgChildrens.get(i).getId();
			}

			// 查询ORG_WORKGROUP
			List<Map<String, Object>> workgroups = workgroupDao.queryWorkgroupByParentId(orgIds);	
			// Ids are taken before getChidWorkgroups runs, because that method removes rows
			// without a PARENT_ID from this same list.
			allWorkgroupIds = getAllWorkgroupIds(workgroups);

			for (int i = 0; i < orgChildrens.size(); i++) {
				Map<String, Object> orgChildItem = buildTreeObj(
						orgChildrens.get(i),
						"ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
				List<Map<String, Object>> workgroupChildItem = getChidWorkgroups(
						orgChildrens.get(i).getId(), workgroups);
				// An organization with no workgroups gets no children key at all rather than an
				// empty list.
				if (workgroupChildItem.size() > 0)
				{
					orgChildItem.put("children", workgroupChildItem);
				}
				childrens.add(orgChildItem);
			}
			map.put("hasRoot", "false");
		}
		map.put("allWorkgroupIds", allWorkgroupIds);
		map.put("children", childrens);
		return map;
	}

	/**
	 * 根据父节点ID及节点集合构造子节点集合
	 * 
	 * @param parentId
	 * @param workgroups
	 * @return
	 */
	private List<Map<String, Object>> getChidWorkgroups(String parentId,
			List<Map<String, Object>> workgroups) {
		// Walks backwards so that removing an entry does not shift indices still to be visited.
		// The shared list is changed in place: rows without a PARENT_ID are dropped and matching
		// rows are tagged. A workgroup with PARENT_ID "A" is returned only for parentId "A", and
		// results come out in reverse query order.
		List<Map<String, Object>> workgroupChildItem = new ArrayList<Map<String, Object>>();
		for (int j = workgroups.size() - 1; j >= 0; j--) {
			if (workgroups.get(j).get("PARENT_ID") == null) {
				// 如果子节点无父节点则直接移除，避免查询性能问题
				workgroups.remove(j);
			} else if (parentId.equals(workgroups.get(j).get("PARENT_ID")
					.toString())) {
				// 如果符合则加入子节点集合
				workgroups
						.get(j)
						.put("icon",
								"ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-user");
				workgroups.get(j).put("workgroupType", "workgroup");
				workgroupChildItem.add(workgroups.get(j));
			}
		}
		return workgroupChildItem;
	}
	/**
	 * 获取所有的workgroup的ID
	 * @param workgroups
	 * @return
	 */
	private List<String> getAllWorkgroupIds(List<Map<String, Object>> workgroups) {
		List<String> workgroupChildItem = new ArrayList<String>();
		// Iterates backwards, so ids come out in reverse of the query order; rows with a null ID
		// are skipped.
		for (int j = workgroups.size() - 1; j >= 0; j--) {
			if (workgroups.get(j).get("ID") != null) {
				workgroupChildItem.add(workgroups.get(j).get("ID").toString());
			}
		}

		return workgroupChildItem;
	}
	/**
	 * 根据数据库信息构造Map
	 * 
	 * @param root
	 * @param icon
	 * @return
	 */
	private Map<String, Object> buildTreeObj(Organization root, String icon) {
		// TYPE "0" marks an organization node; ID and DEPTID carry the same id, and NAME and
		// DEPTNAME the same name.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("icon", icon);
		map.put("ID", root.getId());
		map.put("DEPTID", root.getId());
		map.put("NAME", root.getName());
		map.put("PARENT_ID", root.getParentId());
		map.put("CODE", root.getDeptCode());
		map.put("DEPTNAME", root.getName());
		map.put("TYPE","0");
		return map;
	}

	@Override
	public Map<String, Object> getSyncWGTreeByRootId(String rootId,String tenantOrgId) {

		Map<String, Object> rootOrg = null;
        // A blank root id, or one the DAO cannot find, returns null rather than an empty map.
        if (StringUtils.isBlank(rootId))
        {
            return rootOrg;
        }

        //查询当前ID所属数据根节点
        rootOrg = workgroupDao.getWGOrgById(rootId);


        if (rootOrg == null)
        {
            return rootOrg;
        }
        List<Map<String,Object>> allWG = null;
        List<Map<String,Object>> allOrg = null;
        // With a tenant organization, the pool is that one organization row plus the workgroups
        // found under its DLEVELCODE. If the tenant id is unknown, the pool stays null and the
        // root is returned without children.
        if(StringUtils.isNotBlank(tenantOrgId))
        {
            //查询租户组织及其后代工作组信息
            Map<String,Object> tenantOrg = workgroupDao.getWGOrgById(tenantOrgId);
            if (tenantOrg!=null) {
            	allWG = workgroupDao.queryOrgWGPosterity((String)tenantOrg.get("DLEVELCODE"));
                allOrg = new ArrayList<Map<String, Object>>();
                allOrg.add(tenantOrg);
			}
            
        }
        else {
            //查询全部工作组及组织信息
            allWG = workgroupDao.queryOrgWG();
            allOrg = workgroupDao.queryWGOrg();

        }
        //取节点数据
        if (allOrg == null || allOrg.size() == 0) {
            return rootOrg;
        }

        // Workgroup rows are appended to the organization rows so that buildTree can link both
        // kinds by PARENT_ID in one pool.
        if (allWG != null) {
            allOrg.addAll(allWG);
        }
        //生成树
        rootOrg = buildTree(rootOrg, allOrg);
		return rootOrg;
	}
	
    /**
     * Takes every row in orgs whose PARENT_ID equals this node's ID as a child and removes it from
     * orgs, so no row is attached twice. It then recurses into each child with the shrunken list;
     * rows never reached stay in orgs and are left out. org must have a non-null ID, since equals
     * is called on it.
     */
    private Map<String, Object> buildTree(Map<String,Object> org, List<Map<String,Object>> orgs) {

        List<Map<String,Object>> children = new ArrayList<Map<String,Object>>();
        Iterator<Map<String,Object>> iterator = orgs.iterator();
        while (iterator.hasNext()) {
            Map<String,Object> item = iterator.next();

            if (org.get("ID").equals(item.get("PARENT_ID"))) {
                children.add(item);
                iterator.remove();
            }
        }

        org.put("children", children);

        // Workgroup children (TYPE "1") get a DLEVELCODE of the parent's code plus a counter
        // running down from 999. With parent code "001", the first workgroup gets "001999" and the
        // next "001998"; organization children do not consume a number.
        int level = 999;
        for (Map<String,Object> organization : children) {

             organization = buildTree(organization, orgs);
             String type = organization.get("TYPE")==null?"0":organization.get("TYPE").toString();
            if ("1".equals(type)) {
                String dlc = (String)org.get("DLEVELCODE");
				organization.put("DLEVELCODE", dlc + level);
				level--;
            }

        }

         // The icon is chosen by TYPE: "1" gets the user icon, and anything else, including a
         // missing TYPE, gets the organization icon.
         String type = org.get("TYPE")==null?"0":org.get("TYPE").toString();
         if ("1".equals(type)) {
        	 org.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-user");
        }else {
        	 org.put("icon", "ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
        }

        return org;

    }

	@Override
	public List<Workgroup> queryWorkgroupByIds(String[] ids) {
		return workgroupDao.queryWorkgroupByIds(ids);
	}

}

/*
 * Manages permissions for published objects. Each object is identified by a URL of the form
 * /publish/show/[pid/]objId, and the MD5 hash of that trimmed URL is the code shared by resource
 * rows, TempoAssign grant rows and the ResourcePermissionContainer cache. savePFResource registers
 * a URL resource under a parent; when grants already exist for its code, it reuses their resource
 * ID and copies them as Assign rows, also onto each module on the parent chain from
 * findResourceCaseCade. savePFAssign rewrites one object's grants: it hands the stored rows to the
 * cache for removal, deletes them and inserts TempoAssign rows per grantee; for non-anonymous
 * access on an existing resource it also rewrites Assign rows and extends them up the module
 * chain. savePFAssignBatch repeats this per object, calling findAllAssigns before each save so
 * savePFAssignLog can log which grantees were added or removed.
 */
package com.valdarex.tempo.achievemgt.service.impl;

import com.valdarex.tempo.achievemgt.dao.IPriviAssignDao;
import com.valdarex.tempo.achievemgt.service.IAchieveShareService;
import com.valdarex.tempo.achievemgt.service.IPriviAssignService;
import com.valdarex.tempo.designer.bicommon.runtime.container.TempoRuntimeResourceCache;
import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.organization.model.Assign;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Resource;
import com.valdarex.tempo.organization.model.TempoAssign;
import com.valdarex.tempo.organization.org.dao.IOrgDao;
import com.valdarex.tempo.organization.service.impl.ResourcePermissionContainer;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.MD5;
import com.valdarex.tempo.utils.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 描述:权限service
 */

@Service
public class PriviAssignService implements IPriviAssignService {
	@Autowired
	private IPriviAssignDao priviAssignDao;

	@Autowired
	private IOrgDao orgDao;

	/**
	 * Grant cache kept in step with TempoAssign rows: saveOrReplaceTempoAssign passes every row it
	 * inserts to addCache, and savePFAssign hands the rows read for a code to removeCache before
	 * deleting and rewriting them.
	 */
	@Autowired
	private ResourcePermissionContainer rpc;

	@Autowired
	private IAchieveShareService achieveShareService;

	/**
	 * Start of every URL built by getUrl; because the MD5 of that URL is the code stored on
	 * resources and grants, changing it means stored rows no longer match newly computed codes.
	 */
	public static final String URL_PREFIX = "/publish/show/";
	public static final String URL_SLASH = "/";
	// 资源类型
	private static final String URL_TYPE = "0.1";

	// 组织
	private static final String ORG_TYPE = "3";

	// 角色
	private static final String ROLE_TYPE = "4";

	// 工作组
	private static final String WORKGROUP_TYPE = "5";

	// 用户
	private static final String USER_TYPE = "6";

	// 匿名
	private static final String ANON_TYPE = "100";

	/**
	 * Registers a URL resource for an object under parent pid; when grants already exist for the
	 * same code, the new resource takes over the first grant's resource ID, and those grantees are
	 * written as Assign rows on the grant rows' resource IDs and on every module from pid up the
	 * parent chain.
	 */
	@Override
	public Resource savePFResource(Map<String, Object> param) {
		String pid = (String) param.get("pid");
		String objId = (String) param.get("id");
		String themeId = (String) param.get("themeId");
		String name = (String) param.get("name");
		// Built from id and themeId, so the code matches the one savePFAssign and findAllAssigns
		// compute when their pid equals this themeId.
		String url = getUrl(objId, themeId);
		String code = MD5.get(url.trim());
		String id = IDGenerator.getUUID();

		// 已存在对应权限数据时沿用其资源ID
		List<TempoAssign> assigns = priviAssignDao.queryTempoAssign(code);
		if (null != assigns && assigns.size() > 0) {
			id = assigns.get(0).getResourceId();
			// 在assign 表数据也更改
			Assign assgin = null;
			// Copies each existing TempoAssign into an Assign row keyed by that row's own resource
			// ID, keeping its grantee type and object id.
			for (TempoAssign tempoAssign : assigns) {
				assgin = new Assign();
				assgin.setId(IDGenerator.getUUID());
				assgin.setPrivId(tempoAssign.getResourceId());
				assgin.setType(tempoAssign.getType());
				assgin.setObjId(tempoAssign.getObjId());
				priviAssignDao.insertPfAssign(assgin);
			}
			// Ancestor chain starting with pid itself; for example pid m3 whose parent is m2,
			// whose parent is -1, gives [m3, m2], and each grantee is added to both modules.
			List<String> moduleIds = findResourceCaseCade(pid);
			for (String moduleId : moduleIds) {
				for (TempoAssign tempoAssign : assigns) {
					List<Assign> moduleAssign = priviAssignDao.queryAssignByPrivAndObjId(moduleId,
							tempoAssign.getObjId());
					// A module that already has any Assign row for this object is left alone,
					// whatever that row's type, so repeating the save does not duplicate module
					// grants.
					if (null != moduleAssign && moduleAssign.size() > 0) {
						continue;
					}
					assgin = new Assign();
					assgin.setId(IDGenerator.getUUID());
					assgin.setPrivId(moduleId);
					assgin.setType(tempoAssign.getType());
					assgin.setObjId(tempoAssign.getObjId());
					priviAssignDao.insertPfAssign(assgin);
				}
			}
		}
		Resource resource = new Resource();
		resource.setId(id);
		resource.setName(name);
		resource.setUri(url);
		// The new row is stored as a non-inheriting resource of the URL type under pid, with the
		// hashed URL as its code; the returned value is whatever insertPfResource hands back.
		resource.setInherit("0");
		resource.setType(URL_TYPE);
		resource.setParentId(pid);
		resource.setCreatetime(new Date());
		resource.setCode(code);
		Resource obj = priviAssignDao.insertPfResource(resource);
		return obj;
	}

	/**
	 * 判断url是否存在
	 * 
	 * @param param
	 *            objId pid
	 * @return map isExist
	 */
	@Override
	public Map<String, Object> isUrlExist(Map<String, Object> param) {
		String objId = (String) param.get("objId");
		String pid = (String) param.get("pid");
		String url = getUrl(objId, pid);
		// Looks resources up by the same trimmed-URL MD5 used when they were saved; each match
		// contributes its NAME column to modules.
		List<Map<String, Object>> list = priviAssignDao.queryPfResourceByCode(MD5.get(url.trim()));
		Map<String, Object> map = new HashMap<String, Object>();
		if (null != list && list.size() > 0) {
			List<String> modules = new ArrayList<String>();
			for (Map<String, Object> map2 : list) {
				String name = (String) map2.get("NAME");
				modules.add(name);
			}
			map.put("isExist", false);
			map.put("modules", modules);
			return map;
		}
		map.put("isExist", true);
		return map;
	}

	/**
	 * 保存图谱权限 资源表，权限表
	 * 
	 * @param param
	 *            pid objId isAnonAccess
	 * @return map flag
	 */
	@Override
	public Map<String, Object> savePFAssign(Map<String, Object> param, List<String> orgIds, List<String> roleIds,
			List<String> hasProgenyOrgIds, List<String> orgLevelCodes, List<String> noRenderOrgIds,
			List<String> workgroupIds, List<String> userIds) {
		// Replaces all grants for one published object; the grantee lists, orgLevelCodes and
		// noRenderOrgIds must be non-null since they are iterated or sized directly, and the
		// returned flag reports whether the rewrite block threw.
		String objId = (String) param.get("objId");
		String pid = (String) param.get("pid");
		String isAnonAccess = (String) param.get("isAnonAccess");
		String enableSaveAsMyAnalyze = (String) param.get("enableSaveAsMyAnalyze");
		String enableComment = (String) param.get("enableComment");

		// Organisations in noRenderOrgIds whose level code does not start with any of
		// orgLevelCodes are collected to be passed to the delete and cache calls; for example with
		// orgLevelCodes [001], an org with level code 001002 is left out of the set while one with
		// 005 is added.
		Set<String> noDeleteOrgIds = new HashSet<String>();
		if (noRenderOrgIds.size() > 0) {
			List<Organization> orgs = orgDao.listOrgInId(noRenderOrgIds.toArray(new String[noRenderOrgIds.size()]));
			for (Organization org : orgs) {
				String dLevelCode = org.getdLevelCode();
				boolean flag = true;
				for (int i = 0; i < orgLevelCodes.size(); i++) {
					String lc = orgLevelCodes.get(i);
					if (dLevelCode.startsWith(lc)) {
						flag = false;
						break;
					}
				}
				if (flag) {
					noDeleteOrgIds.add(org.getId());
				}
			}
		}

		String url = getUrl(objId, pid);
		String code = MD5.get(url.trim());
		Map<String, Object> map = new HashMap<String, Object>();

		// 从缓存中清空
		List<TempoAssign> tas = priviAssignDao.queryTempoAssign(code);
		// Runs before the try block, so a failure while reading or evicting propagates to the
		// caller instead of producing flag false; the rows read here are also the fallback source
		// for enableSaveAsMyAnalyze.
		rpc.removeCache(tas, noDeleteOrgIds);
		// 未指定时沿用原有设置，没有原有设置则为"0"
		if (null == enableSaveAsMyAnalyze) {
			enableSaveAsMyAnalyze = "0";
			if (null != tas && tas.size() > 0) {
				enableSaveAsMyAnalyze = tas.get(0).getEnableSaveAsMyAnalyze();
			}
		}

		try {
			// 查询原有权限
			List<Resource> resources = priviAssignDao.queryOriPFResourceByCode(code);
			// No stored resource for the code: grants are written as TempoAssign rows only, under
			// a freshly generated resource ID, and no Assign or module rows are touched.
			if (null == resources || resources.size() <= 0) {
				if (noDeleteOrgIds.size() > 0) {
					priviAssignDao.deleteTempoAssign(code, noDeleteOrgIds.toArray(new String[noDeleteOrgIds.size()]));
				} else {
					priviAssignDao.deleteTempoAssign(code);// 删除assign表数据
				}
				// When some organisation grants were kept, the stored rows for the code are
				// updated with the current enableSaveAsMyAnalyze value before the new rows are
				// inserted.
				if (noDeleteOrgIds.size() > 0) {
					priviAssignDao.updateTempoAssignEnableSaveAsMyAnalyze(code, enableSaveAsMyAnalyze);
				}
				String resourceId = IDGenerator.getUUID();
				saveOrReplaceTempoAssign(enableSaveAsMyAnalyze, isAnonAccess, orgIds, roleIds, hasProgenyOrgIds, code,
						url, resourceId, workgroupIds, userIds);
			} else {
				// 存在就更新assign表
				if (noDeleteOrgIds.size() > 0) {
					priviAssignDao.deleteTempoAssign(code, noDeleteOrgIds.toArray(new String[noDeleteOrgIds.size()]));
				} else {
					priviAssignDao.deleteTempoAssign(code);// 删除assign表数据
				}
				// Each existing resource for the code gets its own full set of TempoAssign rows;
				// with two resources and three organisations that is six organisation rows.
				for (Resource resource : resources) {
					saveOrReplaceTempoAssign(enableSaveAsMyAnalyze, isAnonAccess, orgIds, roleIds, hasProgenyOrgIds,
							code, url, resource.getId(), workgroupIds, userIds);
				}
				// Assign rows and module grants are rewritten only when isAnonAccess is exactly
				// the text false; null or any other value leaves them as they were.
				if ("false".equals(isAnonAccess)) {
					saveOrReplaceAssign(orgIds, roleIds, code, resources, workgroupIds, userIds);
					saveModuleAssgin(resources, orgIds, roleIds, workgroupIds, userIds);
				}
			}
			// The flag is set before the comment setting is saved, so an exception from either
			// comment update still turns it to false.
			map.put("flag", true);
			achieveShareService.updateEnableComment(enableComment, objId);
			TempoRuntimeResourceCache.updatePublishEnableComment(pid, objId, "desktop", enableComment);
		} catch (Exception e) {
			e.printStackTrace();
			map.put("flag", false);
		}
		return map;
	}

	/**
	 * Applies savePFAssign to each id in the semicolon-separated objIds, logging each attempt, and
	 * stops at the first failure with flag false; objects processed before it keep their new
	 * grants, and a null or empty objIds returns a map without a flag.
	 */
	@Override
	public Map<String, Object> savePFAssignBatch(Map<String, Object> param, List<String> orgIds, List<String> roleIds,
			List<String> hasProgenyOrgIds, List<String> orgLevelCodes, List<String> noRenderOrgIds,
			List<String> workgroupIds, List<String> userIds) {
		Map<String, Object> map = new HashMap<String, Object>();
		String objIds = (String) param.get("objIds");
		if (null != objIds && !"".equals(objIds)) {
			// String.split drops trailing empty pieces but keeps inner ones, so a;;b yields a, an
			// empty id, and b, each of which is processed.
			String[] objIdArray = objIds.split(";");
			for (int i = 0; i < objIdArray.length; i++) {
				// Writes into the caller's map because savePFAssign and findAllAssigns read objId
				// from it; after the loop it holds the last id processed.
				param.put("objId", objIdArray[i]);
				// 保存前取出原有权限，用于日志对比
				Map<String, Object> allAssigns = null;
				try {
					// Must run before savePFAssign rewrites the grants; if it throws, allAssigns
					// stays null and a later non-anonymous log call fails inside its own try,
					// printing only a stack trace.
					allAssigns = findAllAssigns(param);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Map<String, Object> m = savePFAssign(param, orgIds, roleIds, hasProgenyOrgIds, orgLevelCodes,
						noRenderOrgIds, workgroupIds, userIds);
				try {
					// Logged whether or not the save succeeded; the log status is 0 for a failed
					// save.
					savePFAssignLog(param, orgIds, roleIds, hasProgenyOrgIds, orgLevelCodes, noRenderOrgIds,
							workgroupIds, userIds, (Boolean) m.get("flag"), allAssigns);
				} catch (Exception e) {
					e.printStackTrace();
				}

				if (!(Boolean) m.get("flag")) {
					map.put("flag", false);
					return map;
				}
				map.put("flag", true);
			}
		}

		return map;
	}

	/**
	 * Adds each grantee to every module on the parent chains of the given resources; chains are
	 * merged in a set so a shared ancestor is visited once, and the method only inserts, never
	 * removing module grants for grantees that were dropped.
	 */
	private void saveModuleAssgin(List<Resource> resources, List<String> orgIds, List<String> roleIds,
			List<String> workgroupIds, List<String> userIds) {
		Set<String> moduleIds = new HashSet<String>();
		for (Resource resource : resources) {
			String id = resource.getParentId();
			List<String> ids = findResourceCaseCade(id);
			moduleIds.addAll(ids);
		}
		Assign assgin = null;
		for (String moduleId : moduleIds) {
			for (String orgId : orgIds) {
				// Skips a module that already has any Assign row for this id regardless of type;
				// the same check guards the role, workgroup and user loops below.
				List<Assign> moduleAssign = priviAssignDao.queryAssignByPrivAndObjId(moduleId, orgId);
				if (null != moduleAssign && moduleAssign.size() > 0) {
					continue;
				}
				assgin = new Assign();
				assgin.setId(IDGenerator.getUUID());
				assgin.setPrivId(moduleId);
				assgin.setType(ORG_TYPE);
				assgin.setObjId(orgId);
				priviAssignDao.insertPfAssign(assgin);
			}
			for (String roleId : roleIds) {
				List<Assign> moduleAssign = priviAssignDao.queryAssignByPrivAndObjId(moduleId, roleId);
				if (null != moduleAssign && moduleAssign.size() > 0) {
					continue;
				}
				assgin = new Assign();
				assgin.setId(IDGenerator.getUUID());
				assgin.setPrivId(moduleId);
				assgin.setType(ROLE_TYPE);
				assgin.setObjId(roleId);
				priviAssignDao.insertPfAssign(assgin);
			}
			for (String workgroupId : workgroupIds) {
				List<Assign> moduleAssign = priviAssignDao.queryAssignByPrivAndObjId(moduleId, workgroupId);
				if (null != moduleAssign && moduleAssign.size() > 0) {
					continue;
				}
				assgin = new Assign();
				assgin.setId(IDGenerator.getUUID());
				assgin.setPrivId(moduleId);
				assgin.setType(WORKGROUP_TYPE);
				assgin.setObjId(workgroupId);
				priviAssignDao.insertPfAssign(assgin);
			}
			for (String userId : userIds) {
				List<Assign> moduleAssign = priviAssignDao.queryAssignByPrivAndObjId(moduleId, userId);
				if (null != moduleAssign && moduleAssign.size() > 0) {
					continue;
				}
				assgin = new Assign();
				assgin.setId(IDGenerator.getUUID());
				assgin.setPrivId(moduleId);
				assgin.setType(USER_TYPE);
				assgin.setObjId(userId);
				priviAssignDao.insertPfAssign(assgin);
			}
		}

	}

	/**
	 * Deletes the Assign rows for the code and reinserts one row per resource and grantee; for
	 * example two resources with three organisations and one role produce eight rows.
	 */
	private void saveOrReplaceAssign(List<String> orgIds, List<String> roleIds, String code, List<Resource> resources,
			List<String> workgroupIds, List<String> userIds) {
		// 删除所有权限,再插入
		priviAssignDao.deletePfAassign(code);
		for (Resource resource : resources) {
			String id = resource.getId();
			// 设置组织资源
			Assign assign = null;
			for (String orgId : orgIds) {
				assign = new Assign();
				assign.setId(IDGenerator.getUUID());
				assign.setPrivId(id);
				assign.setObjId(orgId);
				assign.setType(ORG_TYPE);
				priviAssignDao.insertPfAssign(assign);
			}
			// 设置角色资源
			for (String roleId : roleIds) {
				assign = new Assign();
				assign.setId(IDGenerator.getUUID());
				assign.setPrivId(id);
				assign.setObjId(roleId);
				assign.setType(ROLE_TYPE);
				priviAssignDao.insertPfAssign(assign);
			}
			// 设置工作组资源
			for (String workgroupId : workgroupIds) {
				assign = new Assign();
				assign.setId(IDGenerator.getUUID());
				assign.setPrivId(id);
				assign.setObjId(workgroupId);
				assign.setType(WORKGROUP_TYPE);
				priviAssignDao.insertPfAssign(assign);
			}
			// 设置用户资源
			for (String userId : userIds) {
				assign = new Assign();
				assign.setId(IDGenerator.getUUID());
				assign.setPrivId(id);
				assign.setObjId(userId);
				assign.setType(USER_TYPE);
				priviAssignDao.insertPfAssign(assign);
			}

		}
	}

	/**
	 * Inserts one TempoAssign row per grantee, all sharing code, URL, resource ID and the
	 * enableSaveAsMyAnalyze value, and registers each row with the cache right after inserting it.
	 * An anonymous row without an object id is added when isAnonAccess is true, and grantee rows
	 * are still written alongside it.
	 */
	private void saveOrReplaceTempoAssign(String enableSaveAsMyAnalyze, String isAnonAccess, List<String> orgIds,
			List<String> roleIds, List<String> hasProgenyOrgIds, String code, String url, String resourceId,
			List<String> workgroupIds, List<String> userIds) {
		TempoAssign assign = null;
		// 选了所有用户，就插入匿名
		if ("true".equals(isAnonAccess)) {
			assign = new TempoAssign();
			assign.setId(IDGenerator.getUUID());
			assign.setCode(code);
			assign.setType(ANON_TYPE);
			assign.setResourceId(resourceId);
			assign.setUrl(url);
			assign.setEnableSaveAsMyAnalyze(enableSaveAsMyAnalyze);
			priviAssignDao.insertTempoAssign(assign);
			rpc.addCache(assign);
		}
		// 设置组织资源
		if (orgIds.size() > 0) {
			for (String orgId : orgIds) {
				assign = new TempoAssign();
				assign.setId(IDGenerator.getUUID());
				assign.setCode(code);
				assign.setObjId(orgId);
				assign.setType(ORG_TYPE);
				assign.setResourceId(resourceId);
				assign.setUrl(url);
				assign.setEnableSaveAsMyAnalyze(enableSaveAsMyAnalyze);
				// Only organisation rows carry hasProgeny: 1 when the org also appears in
				// hasProgenyOrgIds, otherwise 0; findAllAssigns reads this back to rebuild
				// hasProgenyOrgIds.
				String hasProgeny = hasProgenyOrgIds.contains(orgId) ? "1" : "0";
				assign.setHasProgeny(hasProgeny);
				priviAssignDao.insertTempoAssign(assign);
				rpc.addCache(assign);
			}
		}
		// 设置角色资源
		if (roleIds.size() > 0) {
			for (String roleId : roleIds) {
				assign = new TempoAssign();
				assign.setId(IDGenerator.getUUID());
				assign.setCode(code);
				assign.setObjId(roleId);
				assign.setType(ROLE_TYPE);
				assign.setUrl(url);
				assign.setResourceId(resourceId);
				assign.setEnableSaveAsMyAnalyze(enableSaveAsMyAnalyze);
				priviAssignDao.insertTempoAssign(assign);
				rpc.addCache(assign);
			}
		}

		// 设置工作组资源
		if (workgroupIds.size() > 0) {
			for (String workgroupId : workgroupIds) {
				assign = new TempoAssign();
				assign.setId(IDGenerator.getUUID());
				assign.setCode(code);
				assign.setObjId(workgroupId);
				assign.setType(WORKGROUP_TYPE);
				assign.setUrl(url);
				assign.setResourceId(resourceId);
				assign.setEnableSaveAsMyAnalyze(enableSaveAsMyAnalyze);
				priviAssignDao.insertTempoAssign(assign);
				rpc.addCache(assign);
			}
		}

		// 设置用户资源
		if (userIds.size() > 0) {
			for (String userId : userIds) {
				assign = new TempoAssign();
				assign.setId(IDGenerator.getUUID());
				assign.setCode(code);
				assign.setObjId(userId);
				assign.setType(USER_TYPE);
				assign.setUrl(url);
				assign.setResourceId(resourceId);
				assign.setEnableSaveAsMyAnalyze(enableSaveAsMyAnalyze);
				priviAssignDao.insertTempoAssign(assign);
				rpc.addCache(assign);
			}
		}

	}

	/**
	 * 查询图谱权限时分为查询匿名用户还是查询有权限用户
	 * 
	 * @param param
	 *            pid,objId
	 * @return map isAnonAccess，非匿名时含 orgIds roleIds workgroupIds userIds
	 */
	@Override
	public Map<String, Object> findAllAssigns(Map<String, Object> param) {
		// Rebuilds an object's grants from its TempoAssign rows, plus the desktop comment setting;
		// flag is always true, and the query result must be non-null since size is called on it
		// directly.
		Map<String, Object> map = new HashMap<String, Object>();
		String objId = (String) param.get("objId");
		String pid = (String) param.get("pid");
		String url = getUrl(objId, pid);
		String code = MD5.get(url.trim());
		List<TempoAssign> assigns = priviAssignDao.queryTempoAssign(code);
		if (assigns.size() > 0) {
			Set<String> orgIds = new HashSet<String>();
			Set<String> roleIds = new HashSet<String>();
			Set<String> hasProgenyOrgIds = new HashSet<String>();
			Set<String> workgroupIds = new HashSet<String>();
			Set<String> userIds = new HashSet<String>();
			// Any anonymous row makes the whole object anonymous, and then the grantee sets are
			// left out of the result even if non-anonymous rows exist.
			Boolean isAnonAccess = false;
			// Starts at 1 and drops to 0 if any row holds 0; rows with 1, 0 and null give 0, while
			// rows holding only null give 1.
			String enableSaveAsMyAnalyze = "1";
			for (TempoAssign assign : assigns) {
				// 匿名权限判断
				if (ANON_TYPE.equals(assign.getType())) {
					isAnonAccess = true;
				} else {
					// 组织权限
					if (ORG_TYPE.equals(assign.getType())) {
						String orgId = assign.getObjId();
						orgIds.add(orgId);
						String hasProgeny = assign.getHasProgeny();
						if ("1".equals(hasProgeny)) {
							hasProgenyOrgIds.add(orgId);
						}
					}
					if (ROLE_TYPE.equals(assign.getType())) {
						roleIds.add(assign.getObjId());
					}
					if (WORKGROUP_TYPE.equals(assign.getType())) {
						workgroupIds.add(assign.getObjId());
					}
					if (USER_TYPE.equals(assign.getType())) {
						userIds.add(assign.getObjId());
					}
				}
				if ("0".equals(assign.getEnableSaveAsMyAnalyze())) {
					enableSaveAsMyAnalyze = "0";
				}
			}
			// With no TempoAssign rows none of these keys nor isAnonAccess is set, so callers such
			// as savePFAssignLog see null sets.
			if (!isAnonAccess) {
				map.put("orgIds", orgIds);
				map.put("hasProgenyOrgIds", hasProgenyOrgIds);
				map.put("roleIds", roleIds);
				map.put("workgroupIds", workgroupIds);
				map.put("userIds", userIds);
			}
			map.put("isAnonAccess", isAnonAccess);
			map.put("enableSaveAsMyAnalyze", enableSaveAsMyAnalyze);
		}
		// enableComment comes from the first desktop runtime resource for pid and objId,
		// defaulting to 1 when there is none.
		List<RuntimeResource> list = priviAssignDao.queryByCodeAndDevice(pid, objId, "desktop");
		if (null != list && list.size() > 0) {
			map.put("enableComment", list.get(0).getEnableComment());
		} else {
			map.put("enableComment", "1");
		}
		map.put("flag", true);
		return map;
	}

	/**
	 * 发送邮件
	 */
	@Override
	public Map<String, Object> sendEmail(Map<String, Object> param) {
		String title = (String) param.get("title");
		String content = (String) param.get("content");
		String from = (String) param.get("from");
		String to = (String) param.get("to");
		System.out.println(title);
		System.out.println(content);
		System.out.println(from);
		System.out.println(to);
		return null;
	}

	/**
	 * With a non-empty pid the lookup uses pid, objId and device; otherwise objId is passed with
	 * device to the pid-based query. Returns true when the chosen query returns any row.
	 */
	@Override
	public boolean hasMobileDevice(Map<String, Object> param) {
		String pid = (String) param.get("pid");
		String objId = (String) param.get("objId");
		String device = (String) param.get("device");
		List<RuntimeResource> list = null;
		if (pid != null && !"".equals(pid)) {
			list = priviAssignDao.queryByCodeAndDevice(pid, objId, device);
		} else {
			list = priviAssignDao.queryByPidAndDeviceType(objId, device);
		}
		if (null != list && list.size() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * 拼装url 规则为 /publish/show/&pid/&objId
	 */
	public static String getUrl(String objId, String pid) {
		// For example objId o1 with pid p1 gives /publish/show/p1/o1, and with a null or empty pid
		// gives /publish/show/o1; a null objId is appended as the text null.
		String url = URL_PREFIX;
		if (null != pid && !"".equals(pid)) {
			url += pid + URL_SLASH;
		}
		url += objId;
		return url;
	}

	/**
	 * 获得课题或者模块父级
	 */
	@Override
	public List<String> findResourceCaseCade(String id) {
		// Walks up parent IDs from id, adding each ID before looking at its parent; it stops when
		// a resource is missing or its parent is -1, so the starting id is always included even if
		// no resource exists for it, while the -1 marker never is.
		List<String> ids = new ArrayList<String>();
		while (true) {
			Resource resource = priviAssignDao.queryPfResourceById(id);
			ids.add(id);
			if (null != resource) {
				if (!"-1".equals(resource.getParentId())) {
					id = resource.getParentId();
				} else {
					break;
				}
			} else {
				break;
			}
		}
		return ids;
	}

	/**
	 * Writes audit messages for one object's grant change by comparing the new lists with the sets
	 * from findAllAssigns captured before the save: one message for additions and one for
	 * removals, each only when it has names to show.
	 */
	@Override
	public void savePFAssignLog(Map<String, Object> param, List<String> orgIds, List<String> roleIds,
			List<String> hasProgenyOrgIds, List<String> orgLevelCodes, List<String> noRenderOrgIds,
			List<String> workgroupIds, List<String> userIds, boolean flag, Map<String, Object> allAssigns) {
		String status = flag ? "1" : "0";
		// 是否匿名
		String isAnonAccess = (String) param.get("isAnonAccess");

		// 成果名称
		String achieveName = I18nUtils.getSystemMessage("logmanagement.achieve_tip9");
		List<String> objIds = new ArrayList<String>();
		objIds.add((String) param.get("objId"));
		// Name lookups pass a numeric kind with the ids: 4 for the object itself here, then 0 for
		// organisation lists, 1 for roles, 2 for workgroups and 3 for users; the generic message
		// stays when no name is found.
		List<String> objName = priviAssignDao.getNamesByIds(objIds, 4);
		if (objName.size() > 0) {
			achieveName = objName.get(0);
		}

		// Anonymous access produces a single message and skips the diff, so allAssigns is not read
		// on this path and may be null.
		if ("true".equals(isAnonAccess)) {
			LogServiceFacade.noteDataAnalyseLog(new LogMessage(
					Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achieve_tip10"),
							new Object[] { achieveName }),
					"2", status, "logmanagement.funcmodule_achieve_publish", 0));
			return;
		}
		// These are the HashSets built by findAllAssigns; each is null when the object had no
		// grants or was anonymous, which processIdsCollectAndSaveLog treats as empty, so every new
		// id is then reported as added.
		Set<String> orgIdsOld = (Set<String>) allAssigns.get("orgIds");
		Set<String> hasProgenyOrgIdsOld = (Set<String>) allAssigns.get("hasProgenyOrgIds");
		Set<String> roleIdsOld = (Set<String>) allAssigns.get("roleIds");
		Set<String> workgroupIdsOld = (Set<String>) allAssigns.get("workgroupIds");
		Set<String> userIdsOld = (Set<String>) allAssigns.get("userIds");

		List<String> orgIdsAdd = new ArrayList<String>();
		List<String> hasProgenyOrgIdsAdd = new ArrayList<String>();
		List<String> roleIdsAdd = new ArrayList<String>();
		List<String> workgroupIdsAdd = new ArrayList<String>();
		List<String> userIdsAdd = new ArrayList<String>();

		List<String> orgIdsDel = new ArrayList<String>();
		List<String> hasProgenyOrgIdsDel = new ArrayList<String>();
		List<String> roleIdsDel = new ArrayList<String>();
		List<String> workgroupIdsDel = new ArrayList<String>();
		List<String> userIdsDel = new ArrayList<String>();

		processIdsCollectAndSaveLog(orgIds, orgIdsOld, orgIdsAdd, orgIdsDel);
		processIdsCollectAndSaveLog(hasProgenyOrgIds, hasProgenyOrgIdsOld, hasProgenyOrgIdsAdd, hasProgenyOrgIdsDel);
		processIdsCollectAndSaveLog(roleIds, roleIdsOld, roleIdsAdd, roleIdsDel);
		processIdsCollectAndSaveLog(workgroupIds, workgroupIdsOld, workgroupIdsAdd, workgroupIdsDel);
		processIdsCollectAndSaveLog(userIds, userIdsOld, userIdsAdd, userIdsDel);

		List<String> orgNamesAdd = priviAssignDao.getNamesByIds(orgIdsAdd, 0);
		List<String> hasProgenyOrgNamesAdd = priviAssignDao.getNamesByIds(hasProgenyOrgIdsAdd, 0);
		List<String> orgNamesDel = priviAssignDao.getNamesByIds(orgIdsDel, 0);
		List<String> hasProgenyOrgNamesDel = priviAssignDao.getNamesByIds(hasProgenyOrgIdsDel, 0);
		List<String> roleNamesAdd = priviAssignDao.getNamesByIds(roleIdsAdd, 1);
		List<String> roleNamesDel = priviAssignDao.getNamesByIds(roleIdsDel, 1);
		List<String> workgroupNamesAdd = priviAssignDao.getNamesByIds(workgroupIdsAdd, 2);
		List<String> workgroupNamesDel = priviAssignDao.getNamesByIds(workgroupIdsDel, 2);
		List<String> userNamesAdd = priviAssignDao.getNamesByIds(userIdsAdd, 3);
		List<String> userNamesDel = priviAssignDao.getNamesByIds(userIdsDel, 3);

		// Decided on resolved names, not ids, so ids for which getNamesByIds returns no names
		// produce no message.
		boolean needSaveLogAdd = orgNamesAdd.size() > 0 || hasProgenyOrgNamesAdd.size() > 0 || roleNamesAdd.size() > 0
				|| workgroupNamesAdd.size() > 0 || userNamesAdd.size() > 0;
		boolean needSaveLogDel = orgNamesDel.size() > 0 || hasProgenyOrgNamesDel.size() > 0 || roleNamesDel.size() > 0
				|| workgroupNamesDel.size() > 0 || userNamesDel.size() > 0;

		if (needSaveLogAdd) {
			StringBuffer msgAddSb = new StringBuffer(
					Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achievement_tip16"),
							new Object[] { achieveName }) + ":");
			// Segments follow a fixed order of organisations, roles, workgroups, users and then
			// organisations with descendants, each ending in a comma; since at least one segment
			// was appended, the substring below removes exactly that last comma.
			if (orgNamesAdd.size() > 0) {
				msgAddSb.append(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achievement_tip11"),
						new Object[] { StringUtils.join(orgNamesAdd, ",") }) + ",");
			}
			if (roleNamesAdd.size() > 0) {
				msgAddSb.append(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achievement_tip12"),
						new Object[] { StringUtils.join(roleNamesAdd, ",") }) + ",");
			}
			if (workgroupNamesAdd.size() > 0) {
				msgAddSb.append(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achievement_tip13"),
						new Object[] { StringUtils.join(workgroupNamesAdd, ",") }) + ",");
			}
			if (userNamesAdd.size() > 0) {
				msgAddSb.append(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achievement_tip14"),
						new Object[] { StringUtils.join(userNamesAdd, ",") }) + ",");
			}
			if (hasProgenyOrgNamesAdd.size() > 0) {
				msgAddSb.append(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achievement_tip15"),
						new Object[] { StringUtils.join(hasProgenyOrgNamesAdd, ",") }) + ",");
			}
			LogServiceFacade.noteDataAnalyseLog(
					new LogMessage(msgAddSb.substring(0, msgAddSb.length() - 1), "2", status,
							"logmanagement.funcmodule_achieve_publish", 0));
		}

		if (needSaveLogDel) {
			StringBuffer msgDelSb = new StringBuffer(
					Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achievement_tip17"),
							new Object[] { achieveName }) + ":");
			if (orgNamesDel.size() > 0) {
				msgDelSb.append(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achievement_tip11"),
						new Object[] { StringUtils.join(orgNamesDel, ",") }) + ",");
			}
			if (roleNamesDel.size() > 0) {
				msgDelSb.append(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achievement_tip12"),
						new Object[] { StringUtils.join(roleNamesDel, ",") }) + ",");
			}
			if (workgroupNamesDel.size() > 0) {
				msgDelSb.append(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achievement_tip13"),
						new Object[] { StringUtils.join(workgroupNamesDel, ",") }) + ",");
			}
			if (userNamesDel.size() > 0) {
				msgDelSb.append(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achievement_tip14"),
						new Object[] { StringUtils.join(userNamesDel, ",") }) + ",");
			}
			if (hasProgenyOrgNamesDel.size() > 0) {
				msgDelSb.append(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achievement_tip15"),
						new Object[] { StringUtils.join(hasProgenyOrgNamesDel, ",") }) + ",");
			}
			LogServiceFacade.noteDataAnalyseLog(
					new LogMessage(msgDelSb.substring(0, msgDelSb.length() - 1), "2", status,
							"logmanagement.funcmodule_achieve_publish", 0));
		}
	}

	/**
	 * Splits in against old: an id found in old is removed from it, one not found goes to add, and
	 * whatever remains in old goes to del. For in [a, b] and old {b, c}, add is [a] and del is
	 * [c]. The caller's set is changed in place, and an id that appears twice in in and is also in
	 * old ends up in add on its second occurrence.
	 */
	private void processIdsCollectAndSaveLog(List<String> in, Set<String> old, List<String> add, List<String> del) {
		if (null == old) {
			old = new HashSet<String>();
		}
		for (int i = 0; i < in.size(); i++) {
			String str = in.get(i);
			if (old.contains(str)) {
				old.remove(str);
			} else {
				add.add(str);
			}
		}
		del.addAll(old);
	}
}

/*
 * Implements IOrgService mostly by passing calls through to IOrgDao, with its own logic in four
 * places: level-code generation, ancestor selection, user-scoped tree loading and recursive tree
 * building. A new child's level code is the parent's code plus "001", or the highest sibling code
 * with its last three-digit segment incremented. User trees read the session attributes
 * "rootorgnization", "userdepartments" and "orgid" from the request bound to the current thread,
 * keep only the topmost departments, and attach enabled ("1") organizations with icon classes set
 * by dLevel.
 */
package com.valdarex.tempo.organization.org.service.impl;

import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.organization.model.OrgUserDept;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.org.dao.IOrgDao;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.Utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 组织服务的实现类
 */
@Service("orgService")
public class OrgService implements IOrgService {

	@Autowired
	private IOrgDao orgDao;

	@Override
	public GridView listOrgByPager(Map params) {

		// The same params map feeds both the page settings and the DAO filter.
		PageAble pa = PageAble.createPage(params);
		return orgDao.listOrgByPager(params, pa);
	}

	@Override
	public boolean save(Organization org) {
		// The code is computed before the DAO save so the stored row already carries it.
		String result = getdLevelCode(org.getParentId());
		org.setdLevelCode(result);
		return orgDao.save(org);
	}

	/**
	 * 获取该层级码
	 */
	public String getdLevelCode(String parentId) {
		// The result is dereferenced with no null check, so parentId must name an existing
		// organization.
		Organization temp = getOrgById(parentId);
		String result = "";
		// Either "001" when the parent has no children, or a complete next-sibling code such as
		// "001003" when the highest sibling is "001002".
		String childCount = getMaxDLevelCode(parentId);
		// 如果父节点层级码为空
		if (temp.getdLevelCode() == null) {
			// 子节点0
			if ("001".equals(childCount))
				result = "001";
			else {
				// The parent's code is null but children exist, so the incremented sibling code is
				// used as is.
				result = childCount;
			}
		} else {
			// 子节点0
			if ("001".equals(childCount))
				result = temp.getdLevelCode().trim() + "001".trim();
			else {
				// The incremented sibling code already keeps the sibling's prefix; otherwise, with
				// no children yet, parent "002" gives "002001".
				result = childCount;
			}
		}
		return result;
	}

	/**
	 * 获得同级的层级码
	 *
	 * @param parentId
	 */
	private String getMaxDLevelCode(String parentId) {
		// Highest level code among parentId's children, or null when there are none.
		String maxChild = orgDao.getMaxDLevelCode(parentId);
		if (maxChild != null) {
			// The code must be at least three characters long and end in three digits, or
			// substring/parseInt throws.
			String temp = maxChild.substring(maxChild.length() - 3, maxChild.length());
			String tempChild = parseData(Integer.parseInt(temp));
			// Keeps everything before the last segment, e.g. "002007" becomes "002" + "008".
			String result = maxChild.substring(0, maxChild.length() - 3).trim() + tempChild.trim();
			return result.trim();
		} else {
			return "001";
		}
	}

	/**
	 * Increments the value, then writes its hundreds, tens and units digits, padding to three
	 * characters: 7 gives "008" and 41 gives "042". For 999 the hundreds term is 10, giving
	 * "1000".
	 */
	private static String parseData(int data) {
		data++;
		StringBuilder sb = new StringBuilder();
		int temp = data / 100;
		sb.append(temp);
		// Tens digit: for 42, 42/10 - 0*10 = 4.
		temp = data / 10 - data / 100 * 10;
		sb.append(temp);
		// Units digit: for 42, 42 - 4*10 = 2.
		temp = data - data / 10 * 10;
		sb.append(temp);
		return sb.toString();
	}

	@Override
	public boolean edit(Organization org) {
		return orgDao.edit(org);
	}

	@Override
	public boolean remove(String[] idArray) {
		// One child under any of the ids blocks the whole batch.
		if (orgDao.getCountChildren(idArray) > 0) {
			return false;
		}
		return orgDao.remove(idArray);
	}

	@Override
	public boolean updateState(String[] idArray, boolean b) {
		return orgDao.updateState(idArray, b ? "1" : "0");
	}

	@Override
	public List<Organization> getChildrenByPid(String parentId) {

		return orgDao.getChildByPid(parentId);
	}

	@Override
	public Organization getOrgById(String id) {

		return orgDao.getOrgById(id);
	}

	@Override
	public List<Organization> getNameByPid(String name, String parentId) {

		return orgDao.getOrgByNamePid(name, parentId);
	}

	@Override
	public List<Organization> getCodeByPid(String deptCode, String parentId) {
		return orgDao.getOrgByCodePid(deptCode, parentId);
	}

	@Override
	public List<Organization> listOrgByDLevelCode(List<String> codes) {
		return orgDao.listOrgByDLevelCode(codes);
	}

	@Override
	public List<Organization> queryAllChildren(String selectmoveorgid) {
		return orgDao.queryAllChildren(selectmoveorgid);

	};

	@Override
	public boolean updateDLevelCode(String dLevelCode, String id) {
		return orgDao.updateDLevelCode(dLevelCode, id);
	}

	@Override
	public List<Organization> listOrgByPid(String pid) {
		// With a blank pid the roots are loaded, but only the first root gets its children
		// attached; any other roots come back without children.
		if (pid == null || "".equals(pid)) {
			List<Organization> orgs = orgDao.getOrgRoot();
			if (orgs.size() > 0) {
				orgs.get(0).setChildren(orgDao.listOrgByPid(orgs.get(0).getId()));
			}
			return orgs;
		}
		return orgDao.listOrgByPid(pid);
	}

	@Override
	public List<Organization> listOrgByPidIsAble(String pid, String isAble,
			String dLevel) {
		// Same as listOrgByPid, but the children of the first root are filtered by isAble and
		// dLevel.
		if (pid == null || "".equals(pid)) {
			List<Organization> orgs = orgDao.getOrgRoot();
			if (orgs.size() > 0) {
				orgs.get(0).setChildren(
						orgDao.listOrgByPidIsAble(orgs.get(0).getId(), isAble, dLevel));
			}
			return orgs;
		}
		return orgDao.listOrgByPidIsAble(pid, isAble, dLevel);
	}

	@Override
	public GridView listOrgUser(Map params) {

		PageAble pa = PageAble.createPage(params);

		String orgId = (String) params.get("id");
		String uName = (String) params.get("name");

		// A missing name filter is passed to the DAO as an empty string.
		if (uName == null) {
			uName = "";
		}
		return orgDao.listOrgUser(orgId, uName, pa);
	}

	@Override
	public Object listAllOrgUserByOrg(Map params) {
		PageAble pa = null;
		// The mere presence of "nopage", whatever its value, turns paging off, and the DAO then
		// receives a null PageAble.
		if (!params.containsKey("nopage"))
			pa = PageAble.createPage(params);

		return orgDao.listAllOrgUserByOrg(params, pa);
	}

	@Override
	public Organization getParentOrgById(String id, String distance) {
		// id must exist, since org is dereferenced at once.
		Organization org = orgDao.getOrgById(id);
		// An organization with dLevel "0" is its own nearest answer.
		if ("0".equals(org.getdLevel()) && "nearest".equals(distance)) {
			return org;
		}

		String dLevelCode = org.getdLevelCode();
		// With no level code there are no ancestors to search, so the org itself is returned.
		if (dLevelCode == null)
			return org;
		// Capacity is the number of three-character segments.
		List<String> codes = new ArrayList<String>(dLevelCode.length() / 3);
		// farthest取自己为最远端
		if ("farthest".equals(distance))
			codes.add(dLevelCode);
		// Adds each proper prefix at a segment boundary: for "001002003", i=3 and 6 give "001" and
		// "001002". The full code is left out unless "farthest" added it above.
		for (int i = 3; i < dLevelCode.length() - 1; i += 3) {
			codes.add(dLevelCode.substring(0, i));
		}
		List<Organization> listOrgs = orgDao.listOrgByDLevelCode(codes);

		// May be null when none of the fetched organizations has dLevel "0".
		Organization resultOrg = getDistanceOrg(listOrgs, distance);
		return resultOrg;
	}

	/**
	 * 选取深度最远或最浅的组织机构
	 *
	 * @param orgs
	 * @param distance
	 */
	private Organization getDistanceOrg(List<Organization> orgs, String distance) {
		Organization resultOrg = null;
		// div flips the comparison. With 1 ("nearest") a longer code replaces the current pick, so
		// the deepest wins; with -1 the shortest wins, so under "farthest" the org's own code is
		// chosen only when it is the sole dLevel "0" candidate.
		int div = "nearest".equals(distance) ? 1 : -1;
		for (Organization organization : orgs) {
			// Only dLevel "0" entries compete, and on equal length the first one seen is kept.
			if ("0".equals(organization.getdLevel())) {
				if (resultOrg == null) {
					resultOrg = organization;
					continue;
				}
				if ((organization.getdLevelCode().length() - resultOrg.getdLevelCode()
						.length()) * div > 0) {
					resultOrg = organization;
				}
			}
		}
		return resultOrg;
	}

	/**
	 * 根据机构ID查询机构下的用户
	 *
	 * @param id
	 */
	public List<Organization> listOrgUser(String id) {
		return orgDao.listOrgUser(id);
	}

	@Override
	public List<Organization> getOrgByCode(String code) {
		return orgDao.getOrgByCode(code);
	}

	@Override
	public List<Organization> getChildOrgByCode(String code,
			String parentDlevelCode) {
		return orgDao.getChildOrgByCode(code, parentDlevelCode);
	}

	@Override
	public List<Organization> listOrgInId(String[] idArray) {

		return orgDao.listOrgInId(idArray);
	}

	@Override
	public List<Organization> listOrgInCode(String[] codes) {
		return orgDao.listOrgInCode(codes);
	}

	/**
	 * 查询一个机构树的根节点
	 *
	 */
	@Override
	public List<Organization> getRootOrgs() {
		return orgDao.queryRootOrgs();
	};

	@Override
	@SuppressWarnings("unchecked")
	public List<Organization> getAllOrgTreeByUser(Map<String, Object> parmar) {
		// Given a pid, only that node's enabled children are returned; otherwise the roots come
		// from the session.
		String pid = (String) parmar.get("pid");
		if (pid == null) {
			HttpSession session = getRequest().getSession();
			Map<String, Object> rootOrg = (Map<String, Object>) session.getAttribute("rootorgnization");
			List<String> orgRootId = new ArrayList<String>();
			if (rootOrg != null) {
				Map<String, List<Map<String, String>>> userDepts = (Map<String, List<Map<String, String>>>) session.getAttribute("userdepartments");
				// userdepartments must be set whenever rootorgnization is; a missing entry for the
				// root id yields a null list, which getOrgRootId turns into no roots.
				orgRootId = getOrgRootId(userDepts.get(rootOrg.get("id")));
			}else {
				// Without rootorgnization, the single session orgid is the only root.
				String orgId = (String)session.getAttribute("orgid");
				orgRootId.add(orgId);
			}
			List<Organization> orgRoots = new ArrayList<Organization>();
			// An empty id list skips the DAO query entirely.
			if (orgRootId.size() > 0) {
				orgRoots = listOrgInId(orgRootId.toArray(new String[orgRootId.size()]));
			}
			List<Organization> orgs = new ArrayList<Organization>();
			for (Organization org : orgRoots) {
				// Disabled roots are dropped, and each enabled root gets one level of enabled
				// children, already given icons.
				if ("1".equals(org.getIsAble())) {
					orgs.add(org);
					org.setChildren(setIcon(this.listOrgByPidIsAble(org.getId(), "1", null)));
				}
			}
			orgs = setIcon(orgs);
			return orgs;
		}
		return setIcon(this.listOrgByPidIsAble(pid, "1", null));
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Organization> getAllSycnOrgTreeByUser(Map<String, Object> parmar) {

		HttpSession session = getRequest().getSession();

		List<Organization> orgs = new ArrayList<Organization>();
		String pid = (String) parmar.get("pid");

		// The returned list holds one element, which is null if pid is blank or unknown.
		if (pid != null) {
			orgs.add(getSyncOrgTreeByRootId(pid, null));
			return orgs;
		}

		Map<String, Object> rootOrg = (Map<String, Object>) session
				.getAttribute("rootorgnization");
		// A Set drops duplicate root ids, unlike the list used in getAllOrgTreeByUser.
		Set<String> orgRootId = new HashSet<String>();
		if (rootOrg != null) {
			Map<String, List<Map<String, String>>> userDepts = (Map<String, List<Map<String, String>>>) session
					.getAttribute("userdepartments");
			orgRootId.addAll((getOrgRootId(userDepts.get(rootOrg.get("id")))));
		} else {
			String orgId = (String) session.getAttribute("orgid");
			orgRootId.add(orgId);
		}
		List<Organization> orgRoots = new ArrayList<Organization>();
		if (orgRootId.size() > 0) {
			orgRoots = listOrgInId(orgRootId.toArray(new String[orgRootId
					.size()]));
		}

		for (Organization org : orgRoots) {
			if ("1".equals(org.getIsAble())) {
				// Each enabled root brings its full enabled descendant tree.
				orgs.add(getSyncOrgTreeByRootId(org.getId(), null));
			}
		}
		return orgs;
	}

	/**
	 * <p>
	 * Description: 取得用户关联部门的最高部门id
	 * </p>
	 *
	 * @param depts
	 */
	private List<String> getOrgRootId(List<Map<String, String>> depts) {

		List<String> result = new ArrayList<String>();
		List<String> orgdlcs = new ArrayList<String>();
		// A null department list gives no roots.
		if (depts == null) {
			return result;
		}
		// Collects distinct, non-null "orgdlc" values.
		for (Map<String, String> dept : depts) {
			if (dept.get("orgdlc") != null
					&& !orgdlcs.contains(dept.get("orgdlc"))) {
				orgdlcs.add(dept.get("orgdlc"));
			}
		}

		// Sorting by length puts every possible ancestor prefix before its descendants.
		Collections.sort(orgdlcs, new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				return o1.length() - o2.length();
			}

		});
		List<String> noRoot = new ArrayList<String>();
		// A code is marked non-root if an earlier code is its prefix; for ["001", "003",
		// "001002"], only "001002" is marked.
		for (int i = 0; i < orgdlcs.size(); i++) {
			String dlc = orgdlcs.get(i);
			for (int j = 0; j < i; j++) {
				String tempDlc = orgdlcs.get(j);
				if (dlc.startsWith(tempDlc)) {
					noRoot.add(dlc);
					break;
				}
			}
		}

		// Every department whose code is unmarked contributes its "orgid", including departments
		// with a null orgdlc, and repeated departments add repeated ids.
		for (@SuppressWarnings("rawtypes") Map dept : depts) {
			if (!noRoot.contains(dept.get("orgdlc"))) {
				result.add((String) dept.get("orgid"));
			}
		}
		return result;
	}

	/**
	 * <p>
	 * Description: 为部门和组织设置图标
	 * </p>
	 *
	 * @param orgs
	 * @return List<Organization>
	 */
	private List<Organization> setIcon(List<Organization> orgs) {

		// dLevel "0" gets the organization icon, "1" the department icon, and any other value is
		// left unchanged.
		for (Organization org : orgs) {
			if ("0".equals(org.getdLevel())) {
				org.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
			} else if ("1".equals(org.getdLevel())) {
				org.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-deptartment");
			}

			// Runs after the dLevel check, so a parentless entry always ends with the organization
			// icon.
			if (org.getParentId() == null) {
				org.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
			}
		}

		return orgs;

	}

	/**
	 * <p>
	 * Description: 获取Request
	 * </p>
	 */
	private HttpServletRequest getRequest() {
	    // Needs a request bound to the current thread; with none, ra is null and getRequest
	    // throws.
	    RequestAttributes ra = RequestContextHolder.getRequestAttributes();
	    HttpServletRequest request = ((ServletRequestAttributes) ra)
	        .getRequest();
	    return request;
	}

	@Override
	public List<Organization> queryPosterity(List<String> dLevelCode) {
		// A null or empty list returns an empty list without calling the DAO.
		if (dLevelCode == null || dLevelCode.size() == 0)
			return new ArrayList<Organization>();
		return orgDao.queryPosterity(dLevelCode);
	}

	@Override
	public Organization getSyncOrgTreeByRootId(String rootId, String tenantOrgId) {
		Organization rootOrg = null;
		// A blank rootId returns null.
		if (StringUtils.isBlank(rootId))
			return rootOrg;
		List<Organization> allOrg = null;
		// rootId "1" is handled apart: its candidates are the descendants of tenantOrgId's level
		// code when one is given, otherwise every organization.
		if ("1".equals(rootId)) {
			rootOrg = orgDao.getOrgById(rootId);
			if (StringUtils.isNotBlank(tenantOrgId)) {
				Organization tenantOrg = orgDao.getOrgById(tenantOrgId);
				// tenantOrgId must name an existing organization.
				allOrg = orgDao.queryPosterity(tenantOrg.getdLevelCode());
			} else {
				allOrg = orgDao.listOrg();
			}
		} else {
				rootOrg = orgDao.getOrgById(rootId);
				if (rootOrg == null)
					return rootOrg;
			allOrg = orgDao.queryPosterity(rootOrg.getdLevelCode());
		}
		// With no candidates, the root is returned without children or an icon.
		if (allOrg == null || allOrg.size() == 0 || rootOrg == null)
			return rootOrg;
		// buildTree removes entries from allOrg as it attaches them.
		rootOrg = buildTree(rootOrg, allOrg);
		return rootOrg;
	}

	private Organization buildTree(Organization org, List<Organization> orgs) {
		List<Organization> children = new ArrayList<Organization>();
		Iterator<Organization> iterator = orgs.iterator();
		while (iterator.hasNext()) {
			Organization item = iterator.next();
			// Disabled entries are never attached, so their descendants are never reached either.
			if (!"1".equals(item.getIsAble()))
				continue;
			if (org.getId().equals(item.getParentId())) {
				children.add(item);
				// Removing attached items stops any item from being attached twice and shrinks the
				// scan for deeper calls.
				iterator.remove();
			}
		}
		// Siblings are ordered by sort ascending, with null treated as 0.
		Collections.sort(children, new Comparator<Organization>() {
			@Override
			public int compare(Organization o1, Organization o2) {
				BigDecimal o1_s = o1.getSort() == null ? new BigDecimal(0)
						: o1.getSort();
				BigDecimal o2_s = o2.getSort() == null ? new BigDecimal(0)
						: o2.getSort();
				return o1_s.compareTo(o2_s);
			}

		});
		org.setChildren(children);
		// Children are filled in place; buildTree returns the same object it receives.
		for (Organization organization : children) {
			organization = buildTree(organization, orgs);// 引用传递
		}
		// Icons are set after the children are built, the root included.
		if ("0".equals(org.getdLevel())) {
			org.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-organization");
		} else if ("1".equals(org.getdLevel())) {
			org.setIcon("ui-icon tempo-ui-icon tempo-ui-icon-no-mutual tempo-ui-icon-org-deptartment");
		}
		return org;
	}

	@Override
	public List<OrgUserDept> listUserOrg(String id) {
		return orgDao.listUserOrg(id);
	}

	@Override
	public List<Organization> listAllOrg() {
		return orgDao.listOrg();
	}

	@Override
	public List<Organization> getByCodeAndDlc(String code, String dlc) {
		return orgDao.queryByCodeAndDlc(code, dlc);
	}

	@Override
	public int updateNotShow(String[] idArray, String notShow) {
		// The log is written after the update, once per id, from the i18n template filled with the
		// id and the notShow value.
		int s = orgDao.updateNotShow(idArray, notShow);
		for (int i = 0; i < idArray.length; i++) {
			LogServiceFacade.noteSystemConfigLog(new LogMessage(
					Utils.replaceArray(
							I18nUtils
							.getSystemMessage("logmanagement.organization_tip_7"),
							new Object[] { idArray[i], notShow }),
							"2",
							"1",
							"logmanagement.funcmodule_org_manage",
							1));
		}
		// The DAO's result is returned unchanged.
		return s;
	}
}

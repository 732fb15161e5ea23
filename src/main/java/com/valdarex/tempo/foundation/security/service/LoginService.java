package com.valdarex.tempo.foundation.security.service;

import com.valdarex.tempo.foundation.security.filter.CsrfFilter;
import com.valdarex.tempo.foundation.security.kpi.model.TempoSystemKpi;
import com.valdarex.tempo.foundation.security.util.SessionUserListUtils;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.OrgUserDept;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.tenancy.service.ITenantService;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.organization.userorg.service.IUserOrgService;
import com.valdarex.tempo.organization.workgroup.service.IOrgUserWorkgroupService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.user.service.IUserService;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.session.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

/**
 * What a login puts in the session, read by the rest of the platform:
 * <ul>
 * <li>userInfo (user.model.User of PF_USER_INFO, with the employee's code, department and e-mail),
 * userid (the employee id = PF_USER_INFO.USER_ID), username (the employee's name), usercode (the
 * employee's code), deptid, deptname, deptcode, dlevelcode (main department), orgid, orgname, orgcode
 * (its nearest organisation, level 0);</li>
 * <li>rootorgnization {id, name, code, dlevelcode}: the top organisation of the main department (the
 * first three characters of the level code);</li>
 * <li>userdepartments: top organisation id -> the user's departments (main and part-time) under it,
 * each {deptid, deptname, deptcode, deptdlc, orgid, orgname, orgdlc};</li>
 * <li>roleCodes, rolesIds (comma lists), usersystemroles (roles of type 1: [{id, code, name,
 * cgglyType}]), usernormalroles (top organisation id -> the other roles [{id, code, name}]),
 * allWorkgroupIds;</li>
 * <li>userTenantObject, userTenantId (when tempo_multi_tenancy_enable), the session's locale (the
 * account's), Request-Csrf-Token.</li>
 * </ul>
 * It also enters the session in the online list and counts the day's login (PF_TEMPO_SYSTEMKPI).
 */
@Service
public class LoginService {

	private static final String QUERY_USER_ROLES = "SELECT R.ID, R.ROLE_CODE, R.NAME, R.ROLE_TYPE, R.DEPARTMENT_ID, UR.TYPE AS CGGLYTYPE"
			+ " FROM PF_ORG_ROLE R JOIN PF_ORG_USER_ROLE UR ON UR.ROLE_ID = R.ID WHERE UR.USER_ID = ? ORDER BY R.SORT";

	private static final String QUERY_TODAY_KPI = "from TempoSystemKpi k where k.createTime >= ? and k.createTime < ?";

	@Autowired
	private IUserService userService;
	@Autowired
	private IOrgUserService orgUserService;
	@Autowired
	private IOrgService orgService;
	@Autowired
	private IUserOrgService userOrgService;
	@Autowired
	private IOrgUserWorkgroupService orgUserWorkgroupService;
	@Autowired
	private ITenantService tenantService;
	@Autowired
	private IBaseDao<TempoSystemKpi, String> baseDao;
	@Autowired
	private SessionUserListUtils sessionUserListUtils;

	/** Fills the session of the login name that has just logged in, from the given address. */
	public void fillSession(Session session, String loginName, String ip) {
		User user = userService.findUserByUserId(loginName);
		OrgUser emp = orgUserService.getOrgUserById(user.getUserId());
		Map<String, Organization> orgs = new HashMap<String, Organization>();
		Organization dept = emp == null || emp.getDeptId() == null ? null : org(emp.getDeptId(), orgs);
		if (emp != null) {
			user.setUserCode(emp.getCode());
			user.setDeptId(emp.getDeptId());
			user.setEmail(emp.getEmail());
		}
		String name = emp == null || StringUtils.isBlank(emp.getName()) ? loginName : emp.getName();
		String code = emp == null || StringUtils.isBlank(emp.getCode()) ? loginName : emp.getCode();
		session.setAttribute("userInfo", user);
		session.setAttribute("userid", user.getUserId());
		session.setAttribute("username", name);
		session.setAttribute("usercode", code);

		Map<String, List<Map<String, String>>> departments = new LinkedHashMap<String, List<Map<String, String>>>();
		Organization root = null;
		Organization nearest = null;
		if (dept != null) {
			session.setAttribute("deptid", dept.getId());
			session.setAttribute("deptname", dept.getName());
			session.setAttribute("deptcode", dept.getDeptCode());
			session.setAttribute("dlevelcode", dept.getdLevelCode());
			root = root(dept, orgs);
			nearest = nearest(dept);
			addDepartment(departments, dept, root, nearest);
			List<OrgUserDept> parts = userOrgService.listAllPartOrgByOrgUser(emp.getId());
			for (OrgUserDept part : parts == null ? new ArrayList<OrgUserDept>() : parts) {
				Organization partDept = org(part.getDeptId(), orgs);
				if (partDept != null && !partDept.getId().equals(dept.getId())) {
					addDepartment(departments, partDept, root(partDept, orgs), nearest(partDept));
				}
			}
			session.setAttribute("orgid", nearest.getId());
			session.setAttribute("orgname", nearest.getName());
			session.setAttribute("orgcode", nearest.getDeptCode());
			Map<String, String> rootOrg = new HashMap<String, String>();
			rootOrg.put("id", root.getId());
			rootOrg.put("name", root.getName());
			rootOrg.put("code", root.getDeptCode());
			rootOrg.put("dlevelcode", root.getdLevelCode());
			session.setAttribute("rootorgnization", rootOrg);
		}
		session.setAttribute("userdepartments", departments);

		Set<String> roleCodes = new LinkedHashSet<String>();
		Set<String> roleIds = new LinkedHashSet<String>();
		List<Map<String, String>> systemRoles = new ArrayList<Map<String, String>>();
		Map<String, List<Map<String, String>>> normalRoles = new LinkedHashMap<String, List<Map<String, String>>>();
		for (Map<String, Object> row : baseDao.findByNativeSQLToListMap(QUERY_USER_ROLES, user.getUserId())) {
			Map<String, String> role = new HashMap<String, String>();
			role.put("id", (String) row.get("ID"));
			role.put("code", (String) row.get("ROLE_CODE"));
			role.put("name", (String) row.get("NAME"));
			roleIds.add(role.get("id"));
			if (role.get("code") != null) {
				roleCodes.add(role.get("code"));
			}
			Object roleType = row.get("ROLE_TYPE");
			if (roleType != null && new BigDecimal(roleType.toString()).intValue() == 1) {
				Object cggly = row.get("CGGLYTYPE");
				role.put("cgglyType", cggly == null ? null : cggly.toString());
				systemRoles.add(role);
			} else {
				Organization roleDept = row.get("DEPARTMENT_ID") == null ? null : org((String) row.get("DEPARTMENT_ID"), orgs);
				String rootId = roleDept == null ? (root == null ? null : root.getId()) : root(roleDept, orgs).getId();
				normalRoles.computeIfAbsent(rootId, k -> new ArrayList<Map<String, String>>()).add(role);
			}
		}
		session.setAttribute("roleCodes", String.join(",", roleCodes));
		session.setAttribute("rolesIds", String.join(",", roleIds));
		session.setAttribute("usersystemroles", systemRoles);
		session.setAttribute("usernormalroles", normalRoles);
		session.setAttribute("allWorkgroupIds", new ArrayList<String>(orgUserWorkgroupService.getWorkgroupIdByUserId(user.getUserId())));

		if ("true".equals(TenancyUtil.getTenancyEnableConfig()) && dept != null) {
			Tenancy tenancy = tenantService.getTenantByUserDeptId(dept.getId());
			if (tenancy != null) {
				session.setAttribute(TenancyUtil.USER_TENANT_SESSION_KEY, tenancy);
				session.setAttribute(TenancyUtil.USER_TENANT_ID_KEY, tenancy.getId());
			}
		}
		if (StringUtils.isNotBlank(user.getLocale())) {
			String[] locale = user.getLocale().split("[-_]");
			session.setAttribute(SessionLocaleResolver.LOCALE_SESSION_ATTRIBUTE_NAME,
					locale.length > 1 ? new Locale(locale[0], locale[1]) : new Locale(locale[0]));
		}
		session.setAttribute(CsrfFilter.TOKEN, IDGenerator.getUUID());

		Map<String, Object> online = new HashMap<String, Object>();
		online.put("sessionid", session.getId().toString());
		online.put("userid", user.getUserId());
		online.put("usercode", code);
		online.put("username", name);
		online.put("loginname", loginName);
		online.put("deptname", dept == null ? null : dept.getName());
		online.put("orgname", nearest == null ? null : nearest.getName());
		online.put("ip", ip);
		online.put("logintime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		sessionUserListUtils.addCacheSession(session.getId().toString(), loginName, online);
		countLogin(online);
	}

	/** Adds the login to today's row of PF_TEMPO_SYSTEMKPI. */
	@SuppressWarnings("unchecked")
	public synchronized void countLogin(Map<String, Object> online) {
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		Date start = day.getTime();
		day.add(Calendar.DATE, 1);
		List<TempoSystemKpi> today = baseDao.list(QUERY_TODAY_KPI, start, day.getTime());
		TempoSystemKpi kpi = today.isEmpty() ? null : today.get(0);
		Map<String, Object> users = new LinkedHashMap<String, Object>();
		if (kpi == null) {
			kpi = new TempoSystemKpi();
			kpi.setId(IDGenerator.getUUID());
			kpi.setCreateTime(new Date());
			kpi.setTotalNum(BigDecimal.ZERO);
		} else if (StringUtils.isNotBlank(kpi.getUserInfo())) {
			users = (Map<String, Object>) JSONUtils.json2JavaBean(kpi.getUserInfo(), LinkedHashMap.class);
		}
		Map<String, Object> user = new HashMap<String, Object>();
		user.put("id", online.get("userid"));
		user.put("code", online.get("usercode"));
		user.put("name", online.get("username"));
		user.put("deptname", online.get("deptname"));
		user.put("orgname", online.get("orgname"));
		users.put((String) online.get("userid"), user);
		kpi.setUserInfo(JSONUtils.object2String(users));
		kpi.setTotalNum(kpi.getTotalNum().add(BigDecimal.ONE));
		baseDao.saveOrUpdate(kpi);
	}

	private Organization org(String id, Map<String, Organization> orgs) {
		return orgs.computeIfAbsent(id, orgService::getOrgById);
	}

	/** The top organisation: the first three characters of the level code are its code (else the organisation itself). */
	private Organization root(Organization org, Map<String, Organization> orgs) {
		String dlc = org.getdLevelCode();
		if (dlc == null || dlc.length() <= 3) {
			return org;
		}
		List<String> codes = new ArrayList<String>();
		codes.add(dlc.substring(0, 3));
		List<Organization> roots = orgService.listOrgByDLevelCode(codes);
		return roots == null || roots.isEmpty() ? org : roots.get(0);
	}

	/** The nearest organisation of level 0 (else the department itself). */
	private Organization nearest(Organization dept) {
		Organization org = orgService.getParentOrgById(dept.getId(), "nearest");
		return org == null ? dept : org;
	}

	private static void addDepartment(Map<String, List<Map<String, String>>> departments, Organization dept, Organization root,
			Organization org) {
		Map<String, String> entry = new HashMap<String, String>();
		entry.put("deptid", dept.getId());
		entry.put("deptname", dept.getName());
		entry.put("deptcode", dept.getDeptCode());
		entry.put("deptdlc", dept.getdLevelCode());
		entry.put("orgid", org.getId());
		entry.put("orgname", org.getName());
		entry.put("orgdlc", org.getdLevelCode());
		departments.computeIfAbsent(root.getId(), k -> new ArrayList<Map<String, String>>()).add(entry);
	}
}

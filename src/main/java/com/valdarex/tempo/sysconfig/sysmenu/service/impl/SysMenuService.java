/*
 * Builds the navigation menus for the current user as lists of nested maps, picking entries by the
 * role codes held in the HTTP session. getSysMenu serves the left-side menu: canculateAccessMenu
 * routes on the "locate" parameter to one of three sections and assembles them from private
 * builders, each returning a list with at most one group map whose "children" list holds the
 * entries. getLocationMenu serves a flat menu of id/icon/text entries. Builders re-read the
 * session through RequestContextHolder, so every call must run on a thread with a bound servlet
 * request. Switches come from LoadProperties, ThreeMemberUtil, AuthorityIdentifier, BusinessAudit
 * and the session tenancy.
 */
package com.valdarex.tempo.sysconfig.sysmenu.service.impl;

import com.valdarex.tempo.base.authority.AuthorityIdentifier;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.base.util.BusinessAudit;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.sysconfig.sysmenu.service.ISysMenuService;
import com.valdarex.tempo.utils.TempCacheSetting;
import com.valdarex.tempo.utils.ThreeMemberUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Holds no per-user state: every menu is rebuilt from fresh maps on each call, so callers may
 * change the returned lists without affecting later requests.
 */
@Service
public class SysMenuService implements ISysMenuService {

	/**
	 * Used only to note that the optional cloud deployer controller class is absent.
	 */
	private final static Logger LOGGER = Logger.getLogger(SysMenuService.class);
	/**
	 * Accepted values of the "locate" request parameter; each selects one left-side section in
	 * canculateAccessMenu, and any other value yields an empty menu.
	 */
	private static final String LOCATE_TYPE_1 = "1";
	private static final String LOCATE_TYPE_2 = "2";
	private static final String LOCATE_TYPE_3 = "3";

	/**
	 * Returns the left-side menu for the section named by param's "locate" entry, writing the
	 * session's comma-separated role codes into param before building.
	 */
	@Override
	public List<Map<String,Object>> getSysMenu(HttpServletRequest request,Map<String,Object> param) {
		// 获取用户角色信息
		HttpSession session=request.getSession();
		String codes=(String)session.getAttribute("roleCodes");
		param.put("roleCodes", codes);
		List<Map<String,Object>> menus = canculateAccessMenu(param);
		return menus;
	}
	

	/**
	 * Returns the flat location menu, built from the role codes stored under "roleCodes" in the
	 * request's session; param is not read.
	 */
	@Override
	public List<Map<String,Object>> getLocationMenu(HttpServletRequest request,Map<String,Object> param) {
		HttpSession session=request.getSession();
		String codes=(String)session.getAttribute("roleCodes");
		List<Map<String,Object>> menus = canculateLocaltionMenu(codes);
		return menus;
	}
	
	/**
	 * Chooses menu groups by section and role, appending them in display order; every helper
	 * returns an empty or one-group list, so addAll never fails.
	 */
	private List<Map<String,Object>> canculateAccessMenu(Map<String,Object> param){
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		// String.valueOf turns a missing "locate" into the text "null", which matches no branch
		// and so returns an empty list.
		String location=String.valueOf(param.get("locate"));
		String roleCodes = getCurrentRoleCode();
		List<String> codes=transRoleCode(roleCodes);
		// Section 1: SYS_SJGLY holders get the data management group placed above the personal
		// data group; the personal group is offered to everyone and is dropped by getMyDataMenu
		// when it has no entries.
		if(LOCATE_TYPE_1.equals(location)){//左侧-数据浏览服务
			boolean sjgly= isSjgly(codes);
			if(sjgly){
				list.addAll(getDataManageMenu());
			}
			list.addAll(getMyDataMenu(sjgly,isSpgly(codes)));
		}else if(LOCATE_TYPE_2.equals(location)){//左侧-成果服务
			list.addAll(getAchieveManageMenu());
			// The approval group is added only when the property contains the character 1
			// anywhere, e.g. "0,1" qualifies while null or "0" does not; the builder then drops it
			// if no approval kind is enabled.
			String approveSwitch = LoadProperties.getPro("tempo_approve_switch");
			if(approveSwitch != null && approveSwitch.contains("1")){
				list.addAll(getAchieveApproveMenu(approveSwitch));
			}
		}else if(LOCATE_TYPE_3.equals(location)){//左侧-系统设置
			// Under three-member mode SYS_AQGLY is tested before SYS_AQSJY, so a user holding both
			// takes the first path; both paths return early and skip the XTGLY and schedule groups
			// below.
			if(ThreeMemberUtil.isThreeMemberEnable()){
				if(codes.contains("SYS_AQGLY")){
					list.addAll(getOrgManageMenu());
					if(!hasTenantId()){
						list.addAll(getThemeManageMenu());
					}
					return list;
				} else if(codes.contains("SYS_AQSJY")){
					if(!hasTenantId()){
						list.addAll(getThemeManageMenu());
					}
					return list;
				}
			}
			// Reached for all users when three-member mode is off, or when it is on and the user
			// holds neither SYS_AQGLY nor SYS_AQSJY; tenant users get only the organization group.
			if(codes.contains("XTGLY")){
				list.addAll(getOrgManageMenu());
				if(!hasTenantId()){
					list.addAll(getThemeManageMenu());
					list.addAll(getCacheManageMenu());
					list.addAll(getDictManageMenu());
					list.addAll(getCloudManageMenu());
				}
			}
			// Added regardless of role whenever no tenant is in the session; getScheduleMenu
			// itself may still return nothing when mining is not granted.
			if(!hasTenantId()){
				list.addAll(getScheduleMenu());
			}
		}
		return list;
	}
	
	/**
	 * The portal entry always comes first, then the designer entry, then the personal data group;
	 * these entries use the keys id and text rather than name and title.
	 */
	private List<Map<String,Object>> canculateLocaltionMenu(String roleCodes){
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		List<String> codes=transRoleCode(roleCodes);
		list.addAll(getProtalMenu()); // 获取门户设计
		if(isSjry(codes)){
			list.addAll(getDesignMenu());//设计器设计
		}
		
		//我的数据
		if(isSjgly(codes)||isAdmin(codes)||isSjry(codes)||isCggly(codes)){
			// The two flags test exact entries of the parsed list, while getMyDataMenu also
			// matches substrings of the raw string, so the flags can be false while substring
			// checks pass.
			list.addAll(getMyDataMenu(isSjgly(codes),isSpgly(codes)));
		}
		
		return list;
	}
	//将逗号分隔的角色编码字符串转化为list，空值返回空list
	private List<String> transRoleCode(String code) {
		// Null and empty input both give a new empty list; otherwise the string is split on commas
		// without trimming, so "XTGLY, SYS_SJRY" yields "XTGLY" and " SYS_SJRY", and the second
		// never matches the exact code.
		if(code==null||"".equals(code)){
			return new ArrayList<String>();
		}
		// Arrays.asList returns a fixed-size view, so callers may only query the list, never add
		// to or remove from it.
		return Arrays.asList(code.split(","));
	}
	
	//判断是否是管理员
	private boolean isAdmin(List<String> codes) {
		if(codes.contains("XTGLY") ){
			return true;
		}
		return false;
	}


	//判断是否具有SYS_SJRY角色
	private boolean isSjry(List<String> codes) {
		if(codes.contains("SYS_SJRY")){
			return true;
		}
		return false;
	}

	//判断是否具有SYS_SJGLY角色
	private boolean isSjgly(List<String> codes) {
		if(codes.contains("SYS_SJGLY")){
			return true;
		}
		return false;
	}
	//判断是否具有SYS_SPGLY角色
	private boolean isSpgly(List<String> codes) {
		if(codes.contains("SYS_SPGLY")){
			return true;
		}
		return false;
	}
	

	
	//判断是否具有SYS_CGGLY角色
	private boolean isCggly(List<String> codes) {
		if(codes.contains("SYS_CGGLY")){
			return true;
		}
		return false;
	}
	
    
    /**
     * 获取数据资源管理框架
     */
	private List<Map<String,Object>> getDataManageMenu(){
		// Every child is a route path, an icon CSS class and a title key; the five children appear
		// in the order added, and the group is always returned, leaving the role check to the
		// caller.
		Map<String,Object> db = new HashMap<String,Object>();
		db.put("name", "/datasource/index");
		db.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-13");
		db.put("title", "sysheader.data_manager_relation_data");
		Map<String,Object> webapi = new HashMap<String,Object>();
		webapi.put("name", "/webMemAction/index");
		webapi.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-13");
		webapi.put("title", "sysheader.data_manager_api_data");
		Map<String,Object> model = new HashMap<String,Object>();
		model.put("name", "/modelManage/index");
		model.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-15");
		model.put("title", "sysheader.data_manager_data_type");
		Map<String,Object> perm = new HashMap<String,Object>();
		perm.put("name", "/permission/index");
		perm.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-16");
		perm.put("title", "sysheader.data_manager_data_privi");
		Map<String,Object> dicMapping = new HashMap<String,Object>();
		dicMapping.put("name", "/dicmapping/view/index");
		dicMapping.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-13");
		dicMapping.put("title", "sysheader.data_manager_data_dic_mapping");
		List<Map<String,Object>> children = new ArrayList<Map<String,Object>>();
		children.add(db);
		children.add(webapi);
		children.add(model);
		children.add(perm);
		children.add(dicMapping);
		
		// A group map carries a plain name, a title key, an icon class and its children list under
		// "children".
		Map<String,Object> main = new HashMap<String,Object>();
		main.put("name", "ralationdb");
		main.put("title", "sysheader.system_shortcut_menu_dataman");
		main.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-13");
		main.put("children", children);
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		list.add(main);
		return list;
	}

    /**
     * 获取主题库管理
     */
	private List<Map<String,Object>> getThemeManageMenu(){
		// Returns the system management group with entries filtered by three-member mode and role,
		// or an empty list when no entry applies.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		Map<String,Object> theme = new HashMap<String,Object>();
		theme.put("name", "/theme/index");
		theme.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-6");
		theme.put("title", "sysheader.system_config_theme");
		Map<String,Object> lib = new HashMap<String,Object>();
		lib.put("name", "/datasource/indexLib");
		lib.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-14");
		lib.put("title", "sysheader.system_config_lib");
		Map<String,Object> api = new HashMap<String,Object>();
		api.put("name", "/api/view/index");
		api.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-17");
		api.put("title", "sysheader.system_config_server_list");
		Map<String,Object> platform = new HashMap<String,Object>();
		platform.put("name", "/globalparams/view/index");
		platform.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-19");
		platform.put("title", "sysheader.system_config_parameter");

		Map<String,Object> gismap=null;
		// Both map entries depend on the same TempCacheSetting flag, so they are shown or hidden
		// together.
		if(TempCacheSetting.isGismapManagerShow(false)){
			gismap = new HashMap<String,Object>();
			gismap.put("name", "/gismapManager/view/index");
			gismap.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-19");
			gismap.put("title", "sysheader.gismap_manager");
		}

		Map<String,Object> gismapIcons=null;
		if(TempCacheSetting.isGismapManagerShow(false)){
			gismapIcons = new HashMap<String,Object>();
			gismapIcons.put("name", "/gismapManager/view/index_icons");
			gismapIcons.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-19");
			gismapIcons.put("title", "sysheader.gismap_icon_manager");
		}

		Map<String,Object> mail = new HashMap<String,Object>();
		mail.put("name", "/mail/view/index");
		mail.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-18");
		mail.put("title", "sysheader.system_config_email");
		
		Map<String,Object> logmanagement = new HashMap<String,Object>();
		logmanagement.put("name", "/logManagement/view/index");
		logmanagement.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-18");
		logmanagement.put("title", "sysheader.system_config_logman");
		
		Map<String,Object> logstatistics = new HashMap<String,Object>();
		logstatistics.put("name", "/logManagement/view/logstatistics");
		logstatistics.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-18");
		logstatistics.put("title", "sysheader.system_config_logcount");
		
		Map<String,Object> onlineuser = new HashMap<String,Object>();
		onlineuser.put("name", "/onlineuser/view/index");
		onlineuser.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-18");
		onlineuser.put("title", "sysheader.system_config_online");
		
		Map<String, Object> syncconfig = new HashMap<String, Object>();
		syncconfig.put("name", "/syncAction/index");
		syncconfig.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-5");
		syncconfig.put("title", "sysheader.system_config_org_sync");

		Map<String, Object> syncerrorconfig = new HashMap<String, Object>();
		syncerrorconfig.put("name", "/syncErrorAction/index");
		syncerrorconfig.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-5");
		syncerrorconfig.put("title", "sysheader.system_config_org_sync_errorlog");
		
		List<Map<String,Object>> childrens = new ArrayList<Map<String,Object>>();
		// With three-member mode off every entry built here except log statistics is listed,
		// including log management.
		if(!ThreeMemberUtil.isThreeMemberEnable()){
			childrens.add(theme);
			childrens.add(lib);
			childrens.add(api);
			childrens.add(platform);
			if(gismap!=null)childrens.add(gismap);
			if(gismapIcons!=null)childrens.add(gismapIcons);
			childrens.add(mail);
			childrens.add(logmanagement);
			childrens.add(onlineuser);
			childrens.add(syncconfig);
			childrens.add(syncerrorconfig);
		}else{
			// Role codes are re-read from the session here because this builder receives no
			// parameters.
			String roleCodes = getCurrentRoleCode();
			List<String> codes=transRoleCode(roleCodes);
			// In JG mode SYS_AQSJY and SYS_AQGLY each see only log management, while XTGLY sees
			// the remaining entries without log management; the first matching code in that order
			// wins.
			if(ThreeMemberUtil.isJGThreeMember()){
				if(codes.contains("SYS_AQSJY")){
					childrens.add(logmanagement);
				}else if(codes.contains("SYS_AQGLY")){
					childrens.add(logmanagement);
				}else if(codes.contains("XTGLY")){
					childrens.add(theme);
					childrens.add(lib);
					childrens.add(api);
					childrens.add(platform);
					if(gismap!=null)childrens.add(gismap);
					if(gismapIcons!=null)childrens.add(gismapIcons);
					childrens.add(mail);
					childrens.add(onlineuser);
					childrens.add(syncconfig);
					childrens.add(syncerrorconfig);
				}
			}else if(ThreeMemberUtil.isDLThreeMember()){
				// In DL mode only SYS_AQSJY sees log management and only XTGLY sees the other
				// entries; a SYS_AQGLY user gets no entries, so no group.
				if(codes.contains("SYS_AQSJY")){
					childrens.add(logmanagement);
				}else if(codes.contains("XTGLY")){
					childrens.add(theme);
					childrens.add(lib);
					childrens.add(api);
					childrens.add(platform);
					if(gismap!=null)childrens.add(gismap);
					if(gismapIcons!=null)childrens.add(gismapIcons);
					childrens.add(mail);
					childrens.add(onlineuser);
					childrens.add(syncconfig);
					childrens.add(syncerrorconfig);
				}
			}
		}
		// An empty children list suppresses the group entirely, so the caller's addAll adds
		// nothing.
		if(childrens.size()>0){
			Map<String,Object> main = new HashMap<String,Object>();
			main.put("name", "sysmanager");
			main.put("title", "sysheader.system_config_sys_manager");
			main.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-5");
			main.put("children", childrens);
			list.add(main);
		}
		
		return list;
	}
    /**
     * 获取缓存管理框架
     */
	private List<Map<String,Object>> getCacheManageMenu(){
		// Always returns one cache group with two fixed children; callers add it only for XTGLY
		// users without a tenant.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		Map<String,Object> sys = new HashMap<String,Object>();
		sys.put("name", "/syscacheconfig/view/index");
		sys.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-7");
		sys.put("title", "sysheader.system_config_cache_system");
		Map<String,Object> data = new HashMap<String,Object>();
		data.put("name", "/cacheconfig/view/index");
		data.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-8");
		data.put("title", "sysheader.system_config_cache_data");
		List<Map<String,Object>> childrens = new ArrayList<Map<String,Object>>();
		childrens.add(sys);
		childrens.add(data);
		Map<String,Object> main = new HashMap<String,Object>();
		main.put("name", "cache");
		main.put("title", "sysheader.system_config_cache_manager");
		main.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-7");
		main.put("children", childrens);
		list.add(main);
		return list;
	}

    /**
     * 获取数据字典管理框架
     */
	private List<Map<String,Object>> getDictManageMenu(){
		// Always returns one dictionary group with a single child.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		Map<String,Object> sys = new HashMap<String,Object>();
		sys.put("name", "/dictable/view/index");
		sys.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-26");
		sys.put("title", "sysheader.system_config_bussdic_system");
		List<Map<String,Object>> childrens = new ArrayList<Map<String,Object>>();
		childrens.add(sys);
		Map<String,Object> main = new HashMap<String,Object>();
		main.put("name", "dictionary");
		main.put("title", "sysheader.system_config_dictionary_manager");
		main.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-26");
		main.put("children", childrens);
		list.add(main);
		return list;
	}

    /**
     * 获取云节点管理框架
     */
	private List<Map<String,Object>> getCloudManageMenu(){
		// The group map is put into the result before its children are filled; since the map holds
		// the same children list, entries added later still appear. Without the mining grant the
		// list stays empty and the built entries are discarded.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		Map<String,Object> main = new HashMap<String,Object>();
		main.put("name", "cloud");
		main.put("title", "sysheader.system_config_mine_manager");
		main.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-9");
		List<Map<String,Object>> childrens = new ArrayList<Map<String,Object>>();
		main.put("children", childrens);
		if(AuthorityIdentifier.isGrantedForMining()){
			list.add(main);
		}

		Map<String,Object> processManage = new HashMap<String,Object>();
		processManage.put("name", "/processController/allProcesses/index");
		processManage.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-19");
		processManage.put("title", "sysheader.system_config_mine_exe");
		childrens.add(processManage);

		Map<String,Object> syncManager = new HashMap<String,Object>();
		syncManager.put("name", "/mine/sync/all");
		syncManager.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-19");
		syncManager.put("title", "sysheader.system_config_mine_sync");
		childrens.add(syncManager);

		Map<String,Object> queueManage = new HashMap<String,Object>();
		queueManage.put("name", "/jobqueue/view/index");
		queueManage.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-21");
		queueManage.put("title", "sysheader.system_config_mine_queue");
		childrens.add(queueManage);

		try {
			String depClass = "com.valdarex.tempo.mine.cloud.deployer.controller.SysDeployerConfigController";
			// Class.forName serves as a presence check: when the deployer controller is on the
			// classpath the cloud deployment entry is appended, otherwise the exception is logged
			// at info level and the menu is returned without it.
			Class.forName(depClass);
			Map<String,Object> cloudMine = new HashMap<String,Object>();
			cloudMine.put("name", "/sysdeployerconfig/view/index");
			cloudMine.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-9");
			cloudMine.put("title", "sysheader.system_config_mine_cloud");
			childrens.add(cloudMine);
		} catch (ClassNotFoundException e) {
			LOGGER.info("Class "+e.getMessage()+"not found, the menu not loaded!");
		}
		return list;
	}

    /**
     * 获取调度管理框架
     */
	private List<Map<String,Object>> getScheduleMenu(){
		// Returns the schedule group only when AuthorityIdentifier grants mining; otherwise an
		// empty list.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		Map<String,Object> schedule = new HashMap<String,Object>();
		schedule.put("name", "/schedule/view/index");
		schedule.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-10");
		schedule.put("title", "sysheader.schedule_script");
		List<Map<String,Object>> childrens = new ArrayList<Map<String,Object>>();
		childrens.add(schedule);
		Map<String,Object> main = new HashMap<String,Object>();
		main.put("name", "schedule");
		main.put("title", "sysheader.schedule_man");
		main.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-10");
		main.put("children", childrens);
		if(AuthorityIdentifier.isGrantedForMining()){
			list.add(main);
		}
		return list;
	}
	/**
     * 获取成果管理框架
     */
	private List<Map<String,Object>> getAchieveManageMenu(){
		// The classification entry is always present; the other entries are withheld from users
		// whose session marks a SYS_CGGLY role with cgglyType 2, with extra conditions for mining
		// and subscription.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		Map<String,Object> achieve = new HashMap<String,Object>();
		achieve.put("name", "/achieveClassify/view/index");
		achieve.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-10");
		achieve.put("title", "sysheader.achieve_manager_type");
		Map<String,Object> achieveWatch = new HashMap<String,Object>();
		achieveWatch.put("name", "/achieveWatch/index");
		achieveWatch.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-11");
		achieveWatch.put("title", "sysheader.achieve_manager_show");

		Map<String,Object> service = new HashMap<String,Object>();
		service.put("name", "/mine/publish/view/serviceIndex");
		service.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-10");
		service.put("title", "sysheader.achieve_manager_server_man");

		Map<String,Object> algorithmMgmt = new HashMap<String,Object>();
		algorithmMgmt.put("name", "/personal/mgmt/index");
		algorithmMgmt.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-9");
		algorithmMgmt.put("title", "sysheader.achieve_manager_selfdef");

		Map<String,Object> achieveSurvey = new HashMap<String,Object>();
		achieveSurvey.put("name", "/survey/showsurvey");
		achieveSurvey.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-9");
		achieveSurvey.put("title", "sysheader.achieve_manager_achieve_monitor");
		Map<String,Object> subscribeMgr = new HashMap<String,Object>();
		subscribeMgr.put("name", "/subscribeManager/index");
		subscribeMgr.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-9");
		subscribeMgr.put("title", "sysheader.achieve_manager_dy_man");

		List<Map<String,Object>> childrens = new ArrayList<Map<String,Object>>();
		childrens.add(achieve);
		// isDeptCgglyRoleCode reads the session list again on each of its four calls, so all four
		// see the same answer only while the session is unchanged.
		if(! isDeptCgglyRoleCode()){
			childrens.add(achieveWatch);
			childrens.add(service);
		}
		if(AuthorityIdentifier.isGrantedForMining() && ! isDeptCgglyRoleCode()){
			childrens.add(algorithmMgmt);
		}

		if(! isDeptCgglyRoleCode()){
			childrens.add(achieveSurvey);
		}
		// The subscription entry needs the property to equal exactly "false"; a missing property
		// or any other value hides it.
		if(LoadProperties.getPro("tempo_disable_subscribe")!=null&&"false".equals(LoadProperties.getPro("tempo_disable_subscribe"))){
			if(! isDeptCgglyRoleCode()){
				childrens.add(subscribeMgr);
			}
		}
		
		Map<String,Object> main = new HashMap<String,Object>();
		main.put("name", "achieve");
		main.put("title", "sysheader.achieve_manager_type_man");
		main.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-10");
		main.put("children", childrens);

		list.add(main);
		return list;
	}

	/**
	 * 获取成果审批框架
     */
	private List<Map<String, Object>> getAchieveApproveMenu(String approveSwitch) {
		// Each approval entry needs its own BusinessAudit flag and a non-department SYS_CGGLY
		// user; the last two also need the mining grant.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		Map<String,Object> achieve = new HashMap<String,Object>();
		achieve.put("name", "/achieveapprove/index");
		achieve.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-10");
		achieve.put("title", "sysheader.achieve_manager_publish_appro");
		Map<String,Object> udAlgorithm = new HashMap<String,Object>();
		udAlgorithm.put("name", "/personal/approve/index");
		udAlgorithm.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-9");
		udAlgorithm.put("title", "sysheader.achieve_manager_selfdef_appro");
		Map<String,Object> service = new HashMap<String,Object>();
		service.put("name", "/mine/publish/view/serviceApprove");
		service.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-9");
		service.put("title", "sysheader.achieve_manager_analy_appro");

		List<Map<String, Object>> childrens = new ArrayList<Map<String,Object>>();
		// isEnableApprove is asked separately with 1, 2 and 3, one number per entry, so enabling
		// one kind does not show the others.
		if(BusinessAudit.isEnableApprove(1) && ! isDeptCgglyRoleCode()){
			childrens.add(achieve);
		}
		if(BusinessAudit.isEnableApprove(2) && AuthorityIdentifier.isGrantedForMining() && ! isDeptCgglyRoleCode()){
			childrens.add(udAlgorithm);
		}
		if(BusinessAudit.isEnableApprove(3) && AuthorityIdentifier.isGrantedForMining() && ! isDeptCgglyRoleCode()){
			childrens.add(service);
		}

		Map<String, Object> main = new HashMap<String, Object>();
		main.put("name", "approve");
		main.put("title", "sysheader.achieve_manager_bus_appro");
		main.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-25");
		main.put("children", childrens);

		// With no enabled approval kind the group is left out, leaving the list empty.
		if(childrens.size()>0){
			list.add(main);
		}
		return list;
	}
    /**
     * 获取公司管理框架
     */
	private List<Map<String,Object>> getOrgManageMenu(){
		// Returns the organization group whose children depend on three-member mode and role, or
		// an empty list when none apply.
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		//角色管理
		Map<String,Object> role = new HashMap<String,Object>();
		role.put("name", "/role/index");
		role.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-1");
		role.put("title", "sysheader.system_config_role_manager");
		//公司管理
		Map<String,Object> org = new HashMap<String,Object>();
		org.put("name", "/org/view/index");
		org.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-2");
		org.put("title", "sysheader.system_config_dept_manager");
		//用户管理
		Map<String,Object> userinfo = new HashMap<String,Object>();
		userinfo.put("name", "/userinfo/view/index");
		userinfo.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-4");
		userinfo.put("title", "sysheader.system_config_user_manager");
		//员工管理
		Map<String,Object> emp = new HashMap<String,Object>();
		emp.put("name", "/orguser/index");
		emp.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-3");
		emp.put("title", "sysheader.system_config_emp_manager");
		//系统角色管理
		Map<String,Object> sysRole = new HashMap<String,Object>();
		sysRole.put("name", "/role/view/sysRole");
		sysRole.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-5");
		sysRole.put("title", "sysheader.system_config_sysrole_privi");
		//工作组管理
		Map<String,Object> workgroup = new HashMap<String,Object>();
		workgroup.put("name", "/workgroup/index");
		workgroup.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-5");
		workgroup.put("title", "sysheader.system_config_group");

		List<Map<String,Object>> childrens = new ArrayList<Map<String,Object>>();
		// Three-member mode reads role codes and tests XTGLY before SYS_AQGLY; a user with neither
		// gets no children.
		if(ThreeMemberUtil.isThreeMemberEnable()){
			String roleCodes = getCurrentRoleCode();
			List<String> codes=transRoleCode(roleCodes);
			if(ThreeMemberUtil.isJGThreeMember()){
				if(codes.contains("XTGLY")){
					childrens.add(org);
					childrens.add(emp);
					childrens.add(userinfo);
					childrens.add(role);
					childrens.add(workgroup);
				}else if(codes.contains("SYS_AQGLY")){
					childrens.add(userinfo);
					childrens.add(sysRole);
					childrens.add(role);
				}
			}else if(ThreeMemberUtil.isDLThreeMember()){
				// In DL mode XTGLY loses the user and role entries, which go to SYS_AQGLY together
				// with system role permissions.
				if(codes.contains("XTGLY")){
					childrens.add(org);
					childrens.add(emp);
					childrens.add(workgroup);
				}else if(codes.contains("SYS_AQGLY")){
					childrens.add(userinfo);
					childrens.add(sysRole);
					childrens.add(role);
				}
			}
		}else{
			// Outside three-member mode all six entries are listed for every caller;
			// canculateAccessMenu calls this only for XTGLY or SYS_AQGLY holders.
			childrens.add(org);
			childrens.add(emp);
			childrens.add(userinfo);
			childrens.add(sysRole);
			childrens.add(role);
			childrens.add(workgroup);
		}
		if(childrens.size()>0){
			Map<String,Object> main = new HashMap<String,Object>();
			main.put("name", "org");
			main.put("title", "sysheader.system_config_org_manager");
			main.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-1");
			main.put("children", childrens);
			list.add(main);
		}
		
		return list;
	}
	
	/**
	 * Builds the personal data group: browsing needs SYS_SJRY, upload needs a configured upload
	 * directory, and the download and download approval entries need both download properties
	 * switched on; isSjgly and isSpgly come from the caller's exact role list.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String,Object>> getMyDataMenu(boolean isSjgly,boolean isSpgly){
		List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();

		// These checks match substrings of the raw comma-separated string, not entries of the
		// parsed list, so any code that contains SYS_SJRY or SYS_SJGLY also matches. A missing
		// roleCodes attribute is treated as an empty string.
		String codes = StringUtils.defaultString(getCurrentRoleCode());
		//服务数据浏览
		if(codes.contains("SYS_SJRY")){
			Map<String,Object> map = new HashMap<String,Object>();
			map.put("name", "/dataview/main");
			map.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-12");
			map.put("title", "sysheader.data_manager_my_data");
			data.add(map);
		}
		if(codes.contains("SYS_SJRY")||codes.contains("SYS_SJGLY")){
			String hdfsLoaction=LoadProperties.getPro("tempo_datasource_file_upload_hdfs_dir");
			// A null or zero-length directory property hides the upload entry even for qualifying
			// roles.
			if(null!=hdfsLoaction&&hdfsLoaction.length()>0){
				Map<String,Object> uploadData = new HashMap<String,Object>();
				uploadData.put("name", "/dataview/uploaddata");
				uploadData.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-12");
				uploadData.put("title", "sysheader.data_manager_upload_data");
				data.add(uploadData);
			}
		}
		// The switch must equal "true" exactly, while the approval property only has to contain
		// "true" somewhere, e.g. "false_true" passes because indexOf returns 6.
		String downloadSwitch = LoadProperties.getPro("tempo_visul_download_switch");
		String pro=LoadProperties.getPro("tempo_visul_offline_download_approve");
		if("true".equals(downloadSwitch)){
			if(null!=pro&&pro.indexOf("true")>-1){
				Map<String,Object> myDownload = new HashMap<String,Object>();
				myDownload.put("name", "/dataview/myDownload");
				myDownload.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-22");
				myDownload.put("title", "sysheader.data_manager_download_data");
				data.add(myDownload);
			}
		}
		// The approval entry uses the same two property tests as the download entry plus either
		// caller flag, so it never appears without the download entry also being listed.
		if(isSjgly||isSpgly){
			if(null!=pro&&pro.indexOf("true")>-1&&"true".equals(downloadSwitch)){
				Map<String,Object> myApprove = new HashMap<String,Object>();
				myApprove.put("name", "/dataview/downloadApprove");
				myApprove.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-23");
				myApprove.put("title", "sysheader.data_manager_download_appro");
				data.add(myApprove);
			}
		}
		
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		// An empty children list yields an empty result instead of a group with no entries.
		if(data.size()>0){
			Map<String,Object> main = new HashMap<String,Object>();
			main.put("name", "dataViewManager");
			main.put("title", "sysheader.data_manager_my_data");
			main.put("icon", "ui-icon24 tempo-ui-icon24 tempo-ui-icon-config-12");
			main.put("children", data);
			list.add(main);
		}
		
		return list;
	}

	/**
	 * Returns a single portal entry pointing to the site index page.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String,Object>> getProtalMenu(){
		List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("id", "/index.jsp");
		map.put("icon", "system-location-menu-mypage");
		map.put("text", "sysheader.system_menu_my_portal");
		data.add(map);
		return data;
	}
	
	/**
	 * Returns a single designer entry pointing to the project page; its text value has no
	 * sysheader prefix.
	 */
	@SuppressWarnings("unchecked")
	private List<Map<String,Object>> getDesignMenu(){
		List<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
		Map<String,Object> map = new HashMap<String,Object>();
		map.put("id", "/project.jsp");
		map.put("icon", "system-location-menu-mydesign");
		map.put("text", "system_menu_my_design");
		data.add(map);
		
		return data;
	}

	/**
	 * Reads the raw comma-separated role codes from the current session; returns null when the
	 * attribute is absent. getSession() creates a session when none exists, and the cast to
	 * ServletRequestAttributes requires a request bound to this thread.
	 */
	private  String getCurrentRoleCode() {
	    RequestAttributes ra = RequestContextHolder.getRequestAttributes();
	    ServletRequestAttributes sra = (ServletRequestAttributes) ra;
	    HttpServletRequest request = sra.getRequest();
		HttpSession session=request.getSession();
		String codes=(String)session.getAttribute("roleCodes");
		return codes;
	}

	//判断当前用户的系统角色中是否有cgglyType为2的SYS_CGGLY
	private  boolean isDeptCgglyRoleCode() {
		// Scans the session's "usersystemroles" list for an entry whose code is SYS_CGGLY and
		// whose cgglyType is 2; a missing list or no match returns false.
		RequestAttributes ra = RequestContextHolder.getRequestAttributes();
		ServletRequestAttributes sra = (ServletRequestAttributes) ra;
		HttpServletRequest request = sra.getRequest();
		HttpSession session=request.getSession();
		List<Map<String, Object>> systemRoles = (List<Map<String, Object>>)session.getAttribute("usersystemroles");
		if(systemRoles == null){
			return false;
		}
		for(Map<String, Object> item : systemRoles){
			// String.valueOf turns a missing key into the text "null", which fails the equality
			// tests instead of throwing.
			String code = String.valueOf(item.get("code"));
			String cggly = String.valueOf(item.get("cgglyType"));
			if("SYS_CGGLY".equals(code) && "2".equals(cggly)){
				return true;
			}
		}
		return false;
	}
	/**
	 * Prints 6, the position of "true" in "false_true", the same indexOf test that getMyDataMenu
	 * applies to the download approval property.
	 */
	public static void main(String [] args){
		int position = "false_true".indexOf("true");
		System.out.println(position);
	}

	/**
	 * Returns true only when the session carries a tenancy with a non-blank id; a true result
	 * hides the theme, cache, dictionary, cloud and schedule groups in canculateAccessMenu.
	 */
	private boolean hasTenantId(){
		RequestAttributes ra = RequestContextHolder.getRequestAttributes();
		ServletRequestAttributes sra = (ServletRequestAttributes) ra;
		HttpServletRequest request = sra.getRequest();
		Tenancy te = TenancyUtil.getSessionTenancy(request);
		if(te != null && StringUtils.isNotBlank(te.getId())){
			return true;
		}else {
			return false;
		}

	}
}

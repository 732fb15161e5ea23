/*
 * Handles the publishing screens under achievepublish: page views, removing, syncing and partly
 * publishing a theme's resources, publishing to the resource directory, privilege assignment and
 * email push info. Each publish endpoint parses four JSON ID lists (sceneCodes, tIds, reports,
 * freedoms) and passes them to the share service. It then loads the theme's scenes to collect the
 * names of the affected items for an operation log. Exceptions inside the try block become msg
 * "fail" plus a failure log entry. Endpoints that save resources or assignments then call
 * Call.refreshLocalShiro and Call.refreshOuterShiro with outSysAddr.
 */
package com.valdarex.tempo.achievemgt.controller;

import com.valdarex.tempo.achievemgt.service.IAchieveShareService;
import com.valdarex.tempo.achievemgt.service.IAchievementManageService;
import com.valdarex.tempo.achievemgt.service.IPriviAssignService;
import com.valdarex.tempo.achievemgt.service.impl.PriviAssignService;
import com.valdarex.tempo.achievemgt.submit.service.IResourceSubmitService;
import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.foundation.security.caller.Call;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.organization.model.Resource;
import com.valdarex.tempo.runtime.comment.service.ICommentService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.user.service.ISessionService;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("achievepublish")
public class AchieveShareController{

	@Autowired
	private IAchieveShareService shareService;

	@Autowired
	private IPriviAssignService priviAssignService;
	
	@Autowired
	private ISessionService sessionService;
	
	@Autowired
	private ICommentService commentService;
	
	@Autowired
	private IResourceSubmitService resourceSubmitService;
	
	/**
	 * Read from the params bean entry tempo_security_outSysAddr and used only as the target of
	 * refreshOuterShiro.
	 */
	@Value("#{params['tempo_security_outSysAddr']}")
	private String outSysAddr;
	
	@Autowired
	IAchievementManageService achievementManageService;

	/**
	 * cleanPath resolves ".." segments before the prefix check, so page "report" maps to
	 * /bi/achieve/report. A page that climbs out of the prefix, such as one resolving to /bi/x, is
	 * rejected. So is one that leaves the bare prefix.
	 */
	@RequestMapping("view/{page}")
	public ModelAndView view(HttpServletRequest request, @PathVariable String page) {
		String base = "/bi/achieve/";
		String viewName = org.springframework.util.StringUtils.cleanPath(base + page);
		if (!viewName.startsWith(base) || viewName.length() == base.length()) {
			throw new IllegalArgumentException("Invalid page: " + page);
		}
		ModelAndView m = new ModelAndView();
		m.setViewName(viewName);
		return m;
	}


	
	@RequestMapping(value="/removePublish",method= RequestMethod.POST)
    @ResponseBody
	public Map<String, Object> removePublish(@RequestParam Map<String, Object> params){
		Map<String, Object> result =new HashMap<>();
		String themeId = (String) params.get("themeId");
		// The JSON lists are parsed before the try block, so an exception here is not turned into
		// a msg "fail" response or a failure log entry.
		List<String> sceneCodes = (List<String>) JSONUtils.json2JavaBean((String) params.get("sceneCodes"),List.class);
		List<String> tIds = (List<String>) JSONUtils.json2JavaBean((String) params.get("tIds"),List.class);
		List<String> reports = (List<String>) JSONUtils.json2JavaBean((String) params.get("reports"),List.class);
		List<String> freedoms = (List<String>) JSONUtils.json2JavaBean((String) params.get("freedoms"),List.class);
		boolean allFlag = Boolean.parseBoolean((String)params.get("allFlag"));
		try{
			Map<String, Object> pa =new HashMap<>();
			pa.put("sceneCodes", sceneCodes);
			pa.put("tIds",tIds);
			pa.put("reports", reports);
			pa.put("freedoms", freedoms);
			// Deletion runs first; the scene names for the log are looked up afterwards from
			// getAllScenes for the same theme.
			shareService.deletePublishResource(themeId, pa, allFlag);
			result.put("msg", "succeed");
			
			
			// data holds the requested IDs in the order sceneCodes, reports, tIds, freedoms and is
			// returned unchanged as the response data.
			List<String> data = new ArrayList<String>();
			data.addAll(sceneCodes);
			data.addAll(reports);
			data.addAll(tIds);
			data.addAll(freedoms);
			
			Map<String, String> param =new HashMap<>();
			param.put("pid", themeId);
			List<Map<String, Object>> list = achievementManageService.getAllScenes(param);
			
			List<String> achicveNames = new ArrayList<String>();
			for (int i = 0;  i < list.size(); i++) {
				  Map<String, Object> map = list.get(i);
				  // Only scenes whose ID appears in the requested lists contribute a name to the
				  // log message.
				  if(data.contains(map.get("ID"))) {
					  achicveNames.add(map.get("NAME").toString());
				  }
			}
			
			result.put("data", data);
			
			
			// Comments and resource submissions are cleared only for sceneCodes; the other three
			// lists are not passed here.
			commentService.deleteByResIds(sceneCodes);
			resourceSubmitService.deleteResourceSubmitByCode(sceneCodes);
			
			// Remove logs "1" as its second argument where sync uses "2" and part uses "0". The
			// third argument is "1" on success and "0" in the catch block.
			LogServiceFacade.noteDataAnalyseLog(
					new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achievement_tip1"),
							new Object[]{StringUtils.join(achicveNames,",")} ), "1", "1", "logmanagement.funcmodule_achieve_publish", 0));
		}catch(Exception e){
			e.printStackTrace();
			result.put("msg", "fail");
			
			LogServiceFacade.noteDataAnalyseLog(
					new LogMessage(I18nUtils.getSystemMessage("logmanagement.achievement_tip2"), "1", "0", "logmanagement.funcmodule_achieve_publish", 0));
		}
		return result;
	}

	/**
	 * 同步发布
	 */
	@RequestMapping(value="/syncPublish",method=RequestMethod.POST)
    @ResponseBody
	public Map<String, Object> syncPublish(@RequestParam Map<String, Object> params){
		// The response data is the runtime theme, when one exists, followed by every scene of the
		// theme, not just the synced ones.
		Map<String, Object> result =new HashMap<>();
		String themeId = (String) params.get("themeId");
		List<String> sceneCodes = (List<String>) JSONUtils.json2JavaBean((String) params.get("sceneCodes"),List.class);
		List<String> tIds = (List<String>) JSONUtils.json2JavaBean((String) params.get("tIds"),List.class);
		List<String> reports = (List<String>) JSONUtils.json2JavaBean((String) params.get("reports"),List.class);
		List<String> freedoms = (List<String>) JSONUtils.json2JavaBean((String) params.get("freedoms"),List.class);
		try{
			Map<String, Object> pa =new HashMap<>();
			pa.put("sceneCodes", sceneCodes);
			pa.put("tIds",tIds);
			pa.put("reports", reports);
			pa.put("freedoms", freedoms);
			shareService.saveSyncPublishResource(themeId, pa);
			// The theme and scene list are read after saveSyncPublishResource, so the response
			// reflects the saved state.
			Map<String, Object> theme = achievementManageService.getRuntimeTheme(themeId);
			Map<String, String> param =new HashMap<>();
			param.put("pid", themeId);
			List<Map<String, Object>> list = achievementManageService.getAllScenes(param);
			List<Map<String, Object>> datas = new ArrayList<>();
			if(theme != null){
				datas.add(theme);
			}
			datas.addAll(list);
			
			List<String> ids = new ArrayList<String>();
			ids.addAll(sceneCodes);
			ids.addAll(reports);
			ids.addAll(tIds);
			ids.addAll(freedoms);
			
			List<String> achicveNames = new ArrayList<String>();
			for (int i = 0;  i < list.size(); i++) {
				  Map<String, Object> map = list.get(i);
				  if(ids.contains(map.get("ID"))) {
					  achicveNames.add(map.get("NAME").toString());
				  }
			}
			
			result.put("data", datas);
			result.put("msg", "succeed");
			
			LogServiceFacade.noteDataAnalyseLog(
					new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achieve_tip3"),
							new Object[]{StringUtils.join(achicveNames,",")} ), "2", "1",
							"logmanagement.funcmodule_achieve_publish", 0));
		}catch(Exception e){
			e.printStackTrace();
			result.put("msg", "fail");
			
			LogServiceFacade.noteDataAnalyseLog(
					new LogMessage(I18nUtils.getSystemMessage("logmanagement.achieve_tip4"), "2", "0", "logmanagement.funcmodule_achieve_publish", 0));
		}
		return result;
	}

	/**
	 * 部分发布
	 */
	@RequestMapping(value="/partPublish",method=RequestMethod.POST)
    @ResponseBody
	public Map<String, Object> partPublish(@RequestParam Map<String, Object> params){
		// Same flow as syncPublish but saves through savePublishResource. The list parsing again
		// sits outside the try block.
		Map<String, Object> result =new HashMap<>();
		String themeId = (String) params.get("themeId");
		
		List<String> sceneCodes = (List<String>) JSONUtils.json2JavaBean((String) params.get("sceneCodes"),List.class);
		List<String> tIds = (List<String>) JSONUtils.json2JavaBean((String) params.get("tIds"),List.class);
		List<String> reports = (List<String>) JSONUtils.json2JavaBean((String) params.get("reports"),List.class);
		List<String> freedoms = (List<String>) JSONUtils.json2JavaBean((String) params.get("freedoms"),List.class);
		try{
			Map<String, Object> ps =new HashMap<>();
			ps.put("sceneCodes", sceneCodes);
			ps.put("tIds",tIds);
			ps.put("reports", reports);
			ps.put("freedoms", freedoms);
			
			shareService.savePublishResource(themeId, ps);
			
			Map<String, String> param =new HashMap<>();
			param.put("pid", themeId);
			List<Map<String, Object>> list = achievementManageService.getAllScenes(param);
			
			Map<String,Object> runtimeTheme = achievementManageService.getRuntimeTheme(themeId);
			
			List<Map<String, Object>> datas = new ArrayList<>();
			if(runtimeTheme != null){
				datas.add(runtimeTheme);
			}
			datas.addAll(list);
			// msg and data are set before the log names are gathered, so they stay in the result
			// even if the later log steps throw; msg is then overwritten with "fail".
			result.put("msg", "succeed");
			result.put("data", datas);
			
			List<String> ids = new ArrayList<String>();
			ids.addAll(sceneCodes);
			ids.addAll(reports);
			ids.addAll(tIds);
			ids.addAll(freedoms);
			
			List<String> achicveNames = new ArrayList<String>();
			for (int i = 0;  i < list.size(); i++) {
				  Map<String, Object> map = list.get(i);
				  if(ids.contains(map.get("ID"))) {
					  achicveNames.add(map.get("NAME").toString());
				  }
			}
			
			LogServiceFacade.noteDataAnalyseLog(
					new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achieve_tip5"),
							new Object[]{StringUtils.join(achicveNames,",")} ), "0", "1",
							"logmanagement.funcmodule_achieve_publish", 0));
		}catch(Exception e){
			e.printStackTrace();
			result.put("msg", "fail");
			
			LogServiceFacade.noteDataAnalyseLog(
					new LogMessage(I18nUtils.getSystemMessage("logmanagement.achieve_tip6"), "0", "0", "logmanagement.funcmodule_achieve_publish", 0));
		}
		return result;
	}

	
	/**
	 * 发布到资源目录
	 */
	@ResponseBody
	@RequestMapping(value="/publishToResource",method=RequestMethod.POST)
	public Map<String,Object> publishToResource(@RequestParam Map<String, Object> params){
		Map<String,Object> map = new HashMap<String,Object>();
		// The saved Resource is returned under "resource", and its name fills the log message.
		Resource resource = priviAssignService.savePFResource(params);
		map.put("resource", resource);
		map.put("flag", true);
		
		String flag;
		if(((Boolean)map.get("flag"))){
			flag = "成功";
		}else{
			flag = "失败";
		}
		
		String message = null;
		if(((Boolean)map.get("flag"))) {
			message = Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achieve_tip7"),
					new Object[]{resource.getName()});
		}else{
			message = Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.achieve_tip8"),
					new Object[]{resource.getName()});
		}
		
		String status = ((Boolean)map.get("flag"))? "1":"0";
		
		LogServiceFacade.noteDataAnalyseLog(new LogMessage(message, "0", status, "logmanagement.funcmodule_achieve_publish", 0));
		// Shiro is refreshed locally and at outSysAddr after the resource is saved and logged.
		Call.refreshLocalShiro();
		Call.refreshOuterShiro(outSysAddr);
		return map;
	}


	/**
	 * 校验URL是否已存在
	 */
	@ResponseBody
	@RequestMapping(value="/validUrl",method=RequestMethod.POST)
	public Map<String, Object> validUrl(@RequestParam  Map<String, Object> param){
		// Delegates entirely to priviAssignService.isUrlExist; the request map is passed through
		// as-is.
		return priviAssignService.isUrlExist(param);
	}
	@ResponseBody
	@RequestMapping(value="/assign",method=RequestMethod.POST)
	public Map<String, Object> assignResource(
			@RequestParam Map<String, Object> param, 
			@RequestJsonParam List<String> roleIds,
			@RequestJsonParam List<String> orgIds,
			@RequestJsonParam List<String> hasProgenyOrgIds,
			@RequestJsonParam List<String> orgLevelCodes,
			@RequestJsonParam List<String> noRenderOrgIds,
			@RequestJsonParam List<String> workgroupIds,
			@RequestJsonParam List<String> userIds
			){
		// Existing assignments are read before savePFAssign so the log call receives the state as
		// it was before the save. Reading them afterwards would give the log only the new state.
		Map<String, Object> allAssigns = priviAssignService.findAllAssigns(param);
		Map<String, Object> map = priviAssignService.savePFAssign(param, orgIds, roleIds ,hasProgenyOrgIds,orgLevelCodes,noRenderOrgIds,workgroupIds,userIds);
		priviAssignService.savePFAssignLog(param, orgIds, roleIds ,hasProgenyOrgIds,orgLevelCodes,noRenderOrgIds,workgroupIds,userIds,
				(Boolean)map.get("flag"),allAssigns);
		Call.refreshLocalShiro();
		Call.refreshOuterShiro(outSysAddr);
		return map;
	}

	@ResponseBody
	@RequestMapping(value="/batchAssign",method=RequestMethod.POST)
	public Map<String, Object> batchAssignResource(
			@RequestParam Map<String, Object> param,
			@RequestJsonParam List<String> roleIds,
			@RequestJsonParam List<String> orgIds,
			@RequestJsonParam List<String> hasProgenyOrgIds,
			@RequestJsonParam List<String> orgLevelCodes,
			@RequestJsonParam List<String> noRenderOrgIds,
			@RequestJsonParam List<String> workgroupIds,
			@RequestJsonParam List<String> userIds
	){
		// The batch save writes no assignment log, unlike assignResource, but still refreshes both
		// Shiro targets.
		Map<String, Object> map = priviAssignService.savePFAssignBatch(param, orgIds, roleIds ,hasProgenyOrgIds,orgLevelCodes,noRenderOrgIds,workgroupIds,userIds);
		Call.refreshLocalShiro();
		Call.refreshOuterShiro(outSysAddr);
		return map;
	}
	
	@ResponseBody
	@RequestMapping(value="/getAssigns",method=RequestMethod.POST)
	public Map<String, Object> listAssigns(@RequestParam Map<String, Object> param){
		// Read-only: no Shiro refresh follows.
		Map<String, Object> map = priviAssignService.findAllAssigns(param);
		
		return map;
	}
	
	/**
	 * 精准推送
	 */
	@ResponseBody
	@RequestMapping(value="/getEmailInfo",method=RequestMethod.POST)
	public Map<String, Object> getUserInfo(HttpServletRequest request, @RequestParam Map<String, Object> param) {
		String objId = (String) param.get("objId");
		String pid = (String) param.get("pid");
		// The URL is built by the static PriviAssignService.getUrl from objId and pid, not by the
		// injected service.
		String url =  PriviAssignService.getUrl(objId, pid);
		// device=mobile is put into the request's own parameter map before hasMobileDevice reads
		// it.
		param.put("device", "mobile");
		boolean hasMobile = priviAssignService.hasMobileDevice(param);
		// The email comes from the session user, so user must be non-null for the getEmail call.
		User user = sessionService.getSessionUser(request);
		Map<String, Object> map = new HashMap<>();
		map.put("userEmail", user.getEmail());
		map.put("url", url);
		map.put("hasMobile", hasMobile);
		return map;
	}
	
	@ResponseBody
	@RequestMapping(value="/send",method=RequestMethod.POST)
	public Map<String, Object> send( @RequestParam Map<String, Object> param) {
		// Sending is delegated entirely; the service's result map is returned unchanged.
		return priviAssignService.sendEmail(param);
	}
}

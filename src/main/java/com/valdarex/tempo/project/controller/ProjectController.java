/*
 * Serves the project pages and the project JSON endpoints: viewing, creating, updating, renaming
 * and deleting projects, managing their privileges, and streaming thumbnails. Handlers that need
 * the current user read the session attribute userInfo and pass the storage and lookup work to the
 * injected services. Create and update compress an uploaded image to a 170 by 120 thumbnail, and
 * both reject a name that another project already uses. Changes are recorded in the data-analysis
 * log with an i18n message template.
 */
package com.valdarex.tempo.project.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.base.authority.AuthorityIdentifier;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.model.Privilege;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.service.IPriviService;
import com.valdarex.tempo.organization.service.IUserInfoService;
import com.valdarex.tempo.project.model.Project;
import com.valdarex.tempo.project.service.IProjectService;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.user.service.IUserService;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.ImageCompressUtil;
import com.valdarex.tempo.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("project")
public class ProjectController {
	@Autowired
	private IProjectService projectService;
	@Autowired
	private IPriviService priviService;
	@Autowired
	private IResourceService resourceService;
	@Autowired
	private IUserInfoService userInfoService;
	@Autowired
	private IUserService userService;
	@Autowired
	private IOrgUserService orgUserService;
	@Autowired
	private IOrgService orgService;
	/**
	 * 项目列表页
	 * @param id
	 * @param request
	 * @return
	 */
	@RequestMapping(value = { "/view/{id}" })
	public ModelAndView index(@PathVariable String id, HttpServletRequest request) {
		ModelAndView m = new ModelAndView();
		String url = "/project/index";
		// The id "index" selects the /project/index view, and any other id, such as "abc", selects
		// /project/view/abc.
		if(!"index".equals(id)){
			url = "/project/view/" + id;
		}
		m.addObject("request", request);
		Map<String, Object> pluginI18n = this.loadi18nPlugins(request);
		// The page receives the merged i18n dictionary as a JSON string.
		m.addObject("i18ndict", JSONObject.fromObject(pluginI18n.get("i18ndict")).toString());
		m.setViewName(url);
		return m;
	}
	
	/**
	 * 页面国际化资源文件
	 * @param request
	 * @return
	 */
	private Map<String, Object> loadi18nPlugins(HttpServletRequest request){
        // Merges the project, sysheader and user i18n resource groups into one dictionary stored
        // under the i18ndict key.
        Map<String, Object> result = new HashMap<String, Object>();
        List<String> tps = new ArrayList<String>();
        tps.add("project");
        tps.add("sysheader");
        tps.add("user");
        Map<String, Object> i18ns = I18nUtils.listI18n(request,tps.toArray(new String[]{}));
        result.put("i18ndict", i18ns);
        return result;
    }
	
	/**
	 * 保存project
	 * @param p	project
	 * @param privileges  权限
	 * @param file 图片文件
	 * @param resp 
	 * @return
	 * @throws Exception
	 */
	@RequestMapping("/saveProject")
	public void saveProject(
			@RequestJsonParam Project p,
			@RequestJsonParam List<Privilege> privileges,
			HttpServletRequest req,
			MultipartFile file,
			HttpServletResponse resp) throws Exception {
		// Designer-limited sessions get a JSON error with errorType "1" and nothing is saved. This
		// reply is written before the UTF-8 encoding is set.
		if(AuthorityIdentifier.isDesignerLimited()){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("saveError", true);
			map.put("errorType", "1");
			resp.getWriter().write(JSONObject.fromObject(map).toString());
			return;
		}
	    resp.setCharacterEncoding("utf-8");
		resp.setContentType("text/plain;charset=utf-8");
		// A null or empty name produces an empty body, and no project is created.
		if (p.getName() == null || "".equals(p.getName())) {
			resp.getWriter().write("");
		} else {
			// The duplicate-name check runs before any image work, so a clash returns only the
			// tooltip message key.
			if(projectService.countProjectByName(p.getName()) > 0 ){
				Map<String, Object> map = new HashMap<String, Object>();
	            map.put("msg", "project.tooltip_project_exists");
	            resp.getWriter().write(JSONObject.fromObject(map).toString());
	            return;
			}
			byte[] b = null;
			// An upload is compressed using the text after its last dot as the format, so
			// "logo.jpg" gives "jpg". If an IOException occurs, the thumbnail is left unset.
			if (file != null&&file.getBytes().length>0) {
				try {
					b = file.getBytes();
					String fileName=file.getOriginalFilename();
					b=ImageCompressUtil.compress(b,170,120, fileName.substring(fileName.lastIndexOf(".")+1));
					p.setThumb(b);
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				// With no upload, the default image images/default_pro.png under the web
				// application root becomes the thumbnail, read into a buffer sized by the file's
				// length.
				String path = req.getSession().getServletContext().getRealPath("");
				path += "images/default_pro.png";
				File f = new File(path);
				FileInputStream fis = null;
				b = null;
				try {
					fis = new FileInputStream(f);
					b = new byte[(int) f.length()];
					fis.read(b);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
				p.setThumb(b);
			}
			// The session must hold a User under userInfo, because its id becomes the project
			// author.
			HttpSession session = req.getSession();
			Object obj=session.getAttribute("userInfo");
			User userInfo=(User)obj;
			//前后去空格
			p.setName(p.getName().trim());
			p.setDescr(p.getDescr().trim());
			p.setAuthor(userInfo.getId());
			p.setCreateTime(new Date());
			p.setOrgId(projectService.getOrgId(req));
			Project a = projectService.saveProject(p, privileges);
			// The reply is the stored info map of the saved project for its author, not the
			// request object.
			Map<String, Object> m = projectService.getProjectInfo(a.getId(),a.getAuthor());
			resp.getWriter().write(JSONObject.fromObject(m).toString());
			// The log template is filled with the saved project's name, and the entry is written
			// only after a successful save.
			LogServiceFacade.noteDataAnalyseLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.project_tip_1"),new Object[]{a.getName()}),"0","1","logmanagement.funcmodule_project",0));
		}
	}
	
	/**
	 * 获取产品表里面的所有产品
	 * @return
	 */
	@RequestMapping(value = "listAllProjects", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String,Object>> listAllProjects(HttpServletRequest reuqest) {
		List<Map<String, Object>> projs= projectService.listAllProjects(reuqest);
		return projs!=null? projs : null;
	}
	/**
	 * 判断当前用户是不是[系统管理员]
	 * @param reuqest
	 * @return
	 */
	private boolean isCurrentUserXTGLY( HttpServletRequest reuqest){
		// roleCodes is a comma-separated list. For example, "ADMIN,XTGLY" matches, while a null or
		// empty value returns false.
		HttpSession session = reuqest.getSession();
		String role = (String)session.getAttribute("roleCodes");
        if (role != null && !"".equals(role)) {
            String[] codes = role.split(",");
            for (String code : codes) {
                if ("XTGLY".equals(code)) {
                    return true;
                }
            }
        }
        return false;
	}
	/**
	 * 把所有的工程的管理权限赋给当前用户
	 * @return
	 */
	@RequestMapping(value = "rapp")
	@ResponseBody
	public Object getUserProjects( HttpServletRequest reuqest) {
		// Non-administrators receive an explanatory string as the response body rather than an
		// error status.
		if( ! isCurrentUserXTGLY(reuqest) ){
			return "获取所有工程的管理权限需要[系统管理员]权限，请联系管理员";
		}
		HttpSession session = reuqest.getSession();
		User thisUser = (User)session.getAttribute("userInfo");
		@SuppressWarnings("unchecked")
		Map<String,Object> rootOrg = (Map<String, Object>) session.getAttribute("rootorgnization");
		// The root organisation is read from the session map's id entry. Without it, no privileges
		// are moved.
		if( rootOrg == null || rootOrg.get("id") == null){
			return String.format("用户[%s]不隶属于任何组织机构，不能被赋予工程权限",thisUser.getUserName());
		}
		String rootOrgId = (String)rootOrg.get("id");
		List<User> users = userService.listUsers();
		int j = 0;
		int successCount = 0;
		String userNames = " ";
		// Visits every user. Each positive update count returned by the service counts as one
		// success and appends that user's name followed by a comma.
		for( ; j < users.size(); j++){
			User user = users.get(j);
			int updateCount = projectService.saveUserProjectPrivilegeToUser(user, thisUser, rootOrgId);
			if( updateCount > 0){
				successCount ++;
				userNames += user.getUserName()+",";
			}
		}
		if( successCount == 0 ){
			return String.format("没有用户的工程管理权限需要转移给用户[%s]",thisUser.getUserName());
		}
		// userNames starts with a space and ends with a comma, so " a,b," is cut to " a,b" and
		// trimmed to "a,b".
		return String.format("[%s] [%s]个用户已经将工程管理权限给了[%s]", userNames.substring(0,userNames.length() - 1).trim(), successCount, thisUser.getUserName());
	}
	/**
	 * 获取指定用户所在组织下的工程
	 * @return
	 */
	@RequestMapping(value = "listUserCurrentProjects", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String,Object>> listUserCurrentProjects( HttpServletRequest request) {
		String searchWord = request.getParameter("searchWord");
		String userCode = request.getParameter("userCode");
		List<Map<String, Object>> projs= null;
		// A missing userCode, an unknown user, a missing OrgUser or no top organisation all lead
		// to an empty list rather than null.
		if( userCode != null ){
			// 按照userCode ,查询user信息
			User user = userInfoService.getUserByName(userCode);
			if( user != null) {
				// 按照user Id ,查询userOrg信息
				OrgUser orgUser = orgUserService.getOrgUserById(user.getUserId());
				// 按照userOrg 的部门id (Department id)找到所在最顶层组织(Organization)
				Organization org = orgUser == null ? null : orgService.getParentOrgById(orgUser.getDeptId(), "farthest");
				if( org != null ){
					// 按照userId, 最顶层组织orgId ,查询"关于这个用户所有工程"列表
					projs= projectService.listProjectsByUserOrg(user.getId(), org.getId(), searchWord);
				}
			}
		}
		return projs==null? new ArrayList<Map<String,Object>>() : projs;
	}
	
	@RequestMapping(value = "isCanDelete", method = RequestMethod.POST)
	@ResponseBody
	public boolean isCanDelete(@RequestParam String id){
		return projectService.isCanDeleteProject(id);
	}
	
	/**
	 * 删除工程
	 * @param id 工程ID
	 * @return 删除的工程ID
	 */
	@RequestMapping(value = "deleteProject", method = RequestMethod.POST)
	@ResponseBody
	public String deleteProject( @RequestParam("id") String id ) {
		// Privilege links are removed only when the delete affected rows. The reply is the id or
		// "error", and the log status is "1" or "0" to match.
		int i = projectService.deleteProject(id);
		if(i>0){
			//删除工程下的所有权限关联
			priviService.removeByObjId(id);
		}
		String result = i > 0 ? id : "error";
	    String logStatue = "error".equals(result) ? "0" : "1"; 
		LogServiceFacade.noteDataAnalyseLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.project_tip_2"),"1",logStatue,"logmanagement.funcmodule_project",0));
		return result;
	}
	/**
	 * 更新项目基本信息、角色信息
	 * @param p
	 * @param privileges
	 * @param file
	 * @throws Exception
	 */
	@RequestMapping("/updateProject")
	@ResponseBody
	public Map<String, Object> updateProject(@RequestJsonParam Project p,@RequestJsonParam List<Privilege> privileges,MultipartFile file,HttpServletRequest request,HttpServletResponse resp) throws Exception {
		resp.setCharacterEncoding("utf-8");
		resp.setContentType("text/plain;charset=utf-8");
		//更新图片
		p.setName(p.getName().trim());
		p.setDescr(p.getDescr().trim());
		// Unlike save, an update without a file gets no default image, so the thumbnail stays as
		// bound from the request.
		if (file != null) {
			try {
				String fileName=file.getOriginalFilename();
				byte[] b = file.getBytes();
				b=ImageCompressUtil.compress(b,170,120, fileName.substring(fileName.lastIndexOf(".")+1));
				p.setThumb(b);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		User user=(User) request.getSession().getAttribute("userInfo");
		
		//判断是名称是否重复
		if(p != null){
			// The current name is read from the NAME key of the stored info. The duplicate check
			// runs only when the name changes, so keeping the same name never counts as a clash.
			Map<String, Object> oldMap = projectService.getProjectInfo(p.getId(), user.getId());
			String projectName = (String)oldMap.get("NAME");
			if(!p.getName().trim().equals(projectName)){
				long count = projectService.countProjectByName(p.getName().trim());
				if( count > 0){
					Map<String, Object> msgMap = new HashMap<String, Object>();
		            msgMap.put("msg", "project.tooltip_project_exists");
		            return msgMap;
				}
			}
		}
		//更新工程,授权
		int i = projectService.updateProject(p,privileges);
		// A positive row count returns the refreshed project info. Otherwise a failure message key
		// is returned, and either outcome is logged with status "1" or "0".
		if(i>0){
			Map<String, Object> map = projectService.getProjectInfo(p.getId(),user.getId());
			LogServiceFacade.noteDataAnalyseLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.project_tip_3"),new Object[]{p.getName()}),"2","1","logmanagement.funcmodule_project",0));
			return map;
		}else{
			LogServiceFacade.noteDataAnalyseLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.project_tip_3"),new Object[]{p.getName()}),"2","0","logmanagement.funcmodule_project",0));
			Map<String, Object> msgMap = new HashMap<String, Object>();
            msgMap.put("msg", "project.project_update_fail");
			return msgMap;
		}
	}
	/**
	 * 根据projectId输出工程缩略图
	 * @param id 项目id
	 */	
	@RequestMapping(value = "getThumb/{id}")
	public void getThumb( @PathVariable String id,HttpServletRequest reuqest,HttpServletResponse resp) {
		ServletOutputStream os = null;
		// The time parameter is compared with the If-Modified-Since header. When they are equal,
		// the reply is 304 with no body, and no headers or database reads follow.
		String time = reuqest.getParameter("time");
		// 判断浏览器是否存储cache住时间
		if (time != null){
			String modifiedSince = reuqest.getHeader("If-Modified-Since");
			if (time.equals(modifiedSince)) {
				// 如果浏览器存储文件未过期,设置状态为304,方便浏览器重定向到缓存文件;
				resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
		}
		resp.setContentType("image/png;charset=utf-8");
		// 缓存一年
		resp.setHeader("Cache-Control", "public,max-age=" + 365 * 60 * 60 * 24);
		try {
			Project project = projectService.getProject(id);
			if (project != null) {
				// The modify time falls back to the create time. Last-Modified is sent as a
				// millisecond count, not as an HTTP date.
				Date modified = project.getModifyTime() == null ? project.getCreateTime() : project.getModifyTime();
				// 指定最近修改时间,图片如果改变,将刷新到浏览器缓存;
				resp.setHeader("Last-Modified", Long.toString(modified.getTime()));
                byte[] b = project.getThumb();
				// A project with no thumbnail, or an unknown id, yields the headers with an empty
				// body.
				if(b != null){
					os = resp.getOutputStream();
					os.write(b);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 根据项目ID获取项目;
	 * @param id,resp,request;
	 * @return project; 
	 */
	@RequestMapping(value = "/findProjectById", method = RequestMethod.POST)
	@ResponseBody
	public Map findProjectById(String id,HttpServletResponse resp,HttpServletRequest request){
		// A blank id returns null, so the body is empty, before the session user is read.
		if(StringUtils.isBlank(id)){
			return null;
		}
		User user=(User) request.getSession().getAttribute("userInfo");
		Map<String, Object> map = projectService.getProjectInfo(id,user.getId());
		return map;
	}
	
	/**
	 * 根据项目ID修改项目名称
	 * @param name,id
	 * @return  
	 */
	@RequestMapping(value = "/updateProjectName", method = RequestMethod.POST)
	@ResponseBody
	public Map updateProjectName(String name,String id){
		// The name is trimmed before the blank check, so "  " is rejected with status "false". The
		// log entry is written before the service reports the outcome.
		name=StringUtils.trim(name);
		if(StringUtils.isBlank(name) || StringUtils.isBlank(id)){
			Map<String, String> map = new HashMap<String, String>();
			map.put("status", "false");
			map.put("msg", "project.tooltip_project_is_not_null");
			return map;
		}
		LogServiceFacade.noteDataAnalyseLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.project_tip_4"),new Object[]{name}),"2","1","logmanagement.funcmodule_project",0));
		return  projectService.updateName(name,id);
	}
	
	/**
	 * 根据项目ID返回权限信息
	 * @param param
	 * @return  
	 */
	@RequestMapping(value = "/getPrivis", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String, Object>> getPrivis(@RequestParam Map<String,Object> param,HttpServletRequest request){
		User user=(User) request.getSession().getAttribute("userInfo");
		String userCode=user.getId();
		// userCode is always replaced by the current session user's id, overriding any value sent
		// in the request.
		param.put("userCode", userCode);
		return priviService.getPrivisByProjectId(param);
	}
	
	/**
	 * 删除项目内角色信息
	 * @param privileges,projectId
	 * @return  
	 */
	@RequestMapping(value = "/deletePrivis", method = RequestMethod.POST)
	@ResponseBody
	public boolean deletePrivis(@RequestJsonParam List<Privilege> privileges,String projectId){
		// Collects the ids of the resources under the project so the cascade delete can remove the
		// given privileges from them as well. With no resources, the list is empty.
		List<TempoResource> list=resourceService.getResourceByPid(projectId);
		List<String> ids=new ArrayList<>();
		if(list!=null&&list.size()>0){
			for (TempoResource tr:list) {
				ids.add(tr.getId());
			}
		}
		return priviService.deleteCaseCade(privileges,ids);
	}
	
	/**
	 * 获取生成项目名称的可用索引
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "/getMaxIndex", method = RequestMethod.POST)
	@ResponseBody
	public String getMaxIndex(@RequestParam Map<String, Object> param){
		String prefix = (String)param.get("prefix");
		List<Project> list=projectService.getAllProject();
		if(list!=null&&list.size()>0){
			return getValiableIndex(list,prefix);
		}else {
			// With no projects, the prefix is joined with 1, so "P" gives "P1".
			return prefix+1;
		}
	}
	
	/**
	 * Tries prefix plus 1, 2, 3 and so on until a name is unused. For example, with "P", P1 and P2
	 * taken, the result is "P3".
	 */
	private String getValiableIndex(List<Project> projects,String prefix){
		List<String> names = new ArrayList<String>();
		for(Project pro :  projects){
			names.add(pro.getName());
		}
		
		int index = 1;
		while(true){
			String name = prefix + index;
			if( !names.contains(name)){
				return prefix + index;
			}
			index ++;
		}
	}
	
}

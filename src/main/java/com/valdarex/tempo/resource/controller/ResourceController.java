/*
 * Serves the resource pages and JSON endpoints for models, reports and scenes in a project. It
 * picks views, checks project and designer rights before saving, and stamps each new resource with
 * a default thumbnail, author, time and root organization. Renames, privilege changes and queries
 * are passed on to the resource and privilege services. Thumbnails are streamed as PNG from stored
 * bytes, from an image under the web root, or, for reports, merged from the thumbnails of the
 * scenes the report lists. The logged-in user comes from the session attribute userInfo, and
 * writes are recorded through the log facade with localized messages.
 */
package com.valdarex.tempo.resource.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.base.authority.AuthorityIdentifier;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.organization.org.service.IOrgService;
import com.valdarex.tempo.organization.orguser.service.IOrgUserService;
import com.valdarex.tempo.organization.service.IPriviService;
import com.valdarex.tempo.organization.service.IUserInfoService;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.ImageCompressUtil;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.Utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 模型资源
 */
@Controller
@RequestMapping("resource")
public class ResourceController {
	/**
	 * Shared logger, used here only for rejected queries whose parentId is blank.
	 */
	public static final Logger LOGGER = Logger.getLogger(ResourceController.class);
	@Autowired
	private IResourceService resourceService;//模型资源
	@Autowired
	private IPriviService priviService;
	@Autowired
	private IUserInfoService userInfoService;
	@Autowired
	private IOrgUserService orgUserService;
	@Autowired
	private IOrgService orgService;
	
	/**
	 * 导入模型资源
	 * @param id
	 * @param response
	 * @param request
	 * @return
	 */	
	@RequestMapping("/import/{id}")
	public ModelAndView view(@PathVariable String id, HttpServletResponse response,HttpServletRequest request){
		// The id path segment is appended unchanged to the import view path, so
		// /resource/import/abc renders /impexpresource/view/abc.
		ModelAndView m = new ModelAndView();
		m.setViewName("/impexpresource/view/"+id);
		return m;
	}
	
	/**
	 * @param id   project id
	 * @param response
	 * @param request 
	 */
	@RequestMapping("/view/{id}")
	public ModelAndView index(@PathVariable String id,
			HttpServletResponse response,HttpServletRequest request){
		ModelAndView m = new ModelAndView();
		//判断view请求中，id是否为index，指向
		String url = "/projectView/index";
		// Only the literal id "index" maps to the project index page; any other id, such as
		// "detail", yields /projectView/view/detail.
		if(!"index".equals(id)){
			url = "/projectView/view/"+id;
		}
		m.addObject("request",request);
		// The privilege check applies only to the index page. The projectId from the query string
		// and the session user's id must pass hasProjectPriv, otherwise the response gets status
		// 403 and the noaccess view; other views skip this check.
		if("/projectView/index".equals(url)){
			String projectId = request.getParameter("projectId");
			User user = (User) request.getSession().getAttribute("userInfo");
			boolean isOk = resourceService.hasProjectPriv(projectId,user.getId());
			if(!isOk){
				response.setStatus(403);
				m.setViewName("/noaccess");
				return m;
			}
		}
		
		//获取项目id
		String projectId = request.getParameter("projectId");
		// The i18n dictionary for the resource and sysheader groups is serialized to a JSON string
		// so the page script can read it directly.
		Map<String, Object> pluginI18n = loadi18nPlugins(request);
		m.addObject("projectId", projectId);
		//国际化json字符串
		m.addObject("i18ndict", JSONObject.fromObject(pluginI18n.get("i18ndict")).toString());
		m.setViewName(url);
		return m;
	}
	
	/**
	 * Wraps the result of listI18n for the two groups under the single key i18ndict, which index
	 * then reads back.
	 */
	private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
		Map<String, Object> result = new HashMap<>();
		List<String> tps = new ArrayList<String>();
		tps.add("resource");
		tps.add("sysheader");
		Map<String, Object> i18ns = I18nUtils.listI18n(request, tps.toArray(new String[]{}));
		result.put("i18ndict", i18ns);
		return result;
	}

	
	/**
	 * 更新资源 
	 * @param resource 
	 */
	@RequestMapping(value="/updateContent", method = RequestMethod.POST)
	@ResponseBody
	public boolean updateContent(TempoResource resource) {
		// Both outcomes are logged under the save-flow module, with "1" as the third constructor
		// argument on success and "0" on failure. The boolean from the service is returned
		// unchanged as the response body.
		boolean isSucess = resourceService.updateContent(resource);
		if(isSucess){
			LogMessage logMessage = new LogMessage(I18nUtils.getSystemMessage("logmanagement.resource_tip_1"),
					"0", "1",
					"logmanagement.funcmodule_save_flow", 0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		}else{
			LogMessage logMessage = new LogMessage(I18nUtils.getSystemMessage("logmanagement.resource_tip_2"),
					"0", "0",
					"logmanagement.funcmodule_save_flow", 0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		}
		return isSucess;
		
	}
	
	/**
	 * 根据id查询资源文件
	 * @param id
	 * @return
	 */
	@RequestMapping(value="/getResourceById",method=RequestMethod.POST)
	@ResponseBody
	public TempoResource getResourceById(String id){
		return resourceService.getResourceById(id);
	}
	
	/**
	 * 保存新的模型或报表
	 * @param resource
	 * @return
	 * @throws Exception 
	 */
	@RequestMapping(value="/saveTempoResource",method=RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> saveTempoResource(TempoResource resource,
			@RequestJsonParam(required = false) List<String> codes,HttpServletRequest req) throws Exception{
		// Permission checks run in this order and the first failure wins. A limited designer gets
		// error_type_1 whatever the type; then a mining resource without mining rights gets
		// error_type_2; then a visual resource without chart rights gets error_type_3. Each
		// returns saveError true without touching the store.
		Map<String, Object> result = new HashMap<>();
		//受限用户不允许操作
		if(AuthorityIdentifier.isDesignerLimited()){
			result.put("saveError", true);
			result.put("errorType", "error_type_1");
			return result;
		}
		if("mining".equals(resource.getType())&&!AuthorityIdentifier.isGrantedForMining()){
			result.put("saveError", true);
			result.put("errorType", "error_type_2");
			return result;
		}
		if("visual".equals(resource.getType())&&!AuthorityIdentifier.isGrantedForChart()){
			result.put("saveError", true);
			result.put("errorType", "error_type_3");
			return result;
		}
		byte[] b = null;
		// The default thumbnail is chosen by type: mining resources get images/mining.png and
		// every other type gets images/story.png, appended directly to the web application's real
		// path.
		String path = req.getSession().getServletContext().getRealPath("");
		if("mining".equals(resource.getType())){
			path = path + "images/mining.png";
		}else{
			path = path + "images/story.png";
		}
		File f = new File(path);
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(f);
			// The whole file is read into a buffer sized from the file length. If the file is
			// missing or unreadable, the exception is only printed and the thumbnail stays null.
			b = new byte[(int)f.length()];
			fis.read(b);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		resource.setThumb(b);
		// Server-side values replace whatever the client sent: a fresh UUID, the session user as
		// both author and last visitor, and the current time as creation time.
		resource.setId(IDGenerator.getUUID());
		User u = (User) req.getSession().getAttribute("userInfo");
		resource.setAuthor(u.getId());
		resource.setCreateTime(new Date());
		//获取最后一次访问用户
		resource.setVisitUser(u.getId());
		Map<String, Object> obj = null;
		try {
			@SuppressWarnings("unchecked")
			Map<String,Object> rootOrg = (Map<String,Object>)req.getSession().getAttribute("rootorgnization");
			// The root organization id comes from the id entry of the session map rootorgnization
			// when that map is present. Otherwise it comes from the session attribute orgid, which
			// may itself be null.
			if(rootOrg!=null){
				resource.setRootOrgId((String)rootOrg.get("id"));
			}else{
				String orgId = (String)req.getSession().getAttribute("orgid");
				resource.setRootOrgId(orgId);
			}
			TempoResource tr = resourceService.saveTempoResource(resource,codes);
			// The response is the map the service builds for the saved id as seen by the current
			// user, not the TempoResource object itself.
			obj = resourceService.queryTempoResourceMapById(tr.getId(),u.getId());
			String funcModule = "logmanagement.funcmodule_visual";
			// The log message and module default to the visual variant and switch to the mining
			// variant only when the type is "mining"; the resource name fills the message
			// placeholder.
			String message = Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.resource_tip_3"),new Object[]{resource.getName()});
			if("mining".equals(resource.getType())){
				funcModule = "logmanagement.funcmodule_mine";
				message = Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.resource_tip_4"),new Object[]{resource.getName()});
			}
			LogServiceFacade.noteDataAnalyseLog(new LogMessage(message, "0", "1",
					funcModule, 0));
		} catch (Exception e) {
			// Any failure in saving, re-reading or logging is rethrown as a RuntimeException that
			// carries only the original message, so the cause's stack trace appears only through
			// this print.
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
		return obj;
	}
	
	/**
	 * 根据parentId查询资源
	 * @param parentId
	 * @return
	 */
	@RequestMapping(value="/queryResourceByParentId", method = RequestMethod.POST)
	@ResponseBody
	public List<TempoResource> queryResourceByParentId(@RequestParam Map<String, String> params) {
		String parentId = params.get("parentId");
		// A blank or missing parentId is logged and answered with a null body rather than an empty
		// list.
		if (StringUtils.isBlank(parentId)) {
			LOGGER.error("parentId = null");
			return null;
		}
		String type = params.get("type");
		return resourceService.queryResourceByParentId(parentId, type);
	}
	
	/**
	 * 查询可以被登陆用户访问的资源
	 * @param parentId
	 * @return
	 */
	@RequestMapping(value="/queryResource", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String, Object>> queryResource(@RequestParam Map<String, String> params, HttpServletRequest request) {
		// Unlike queryResourceByParentId, this query is filtered by the session user's id, and it
		// passes the optional type and sort parameters through unchanged.
		User user = (User) request.getSession().getAttribute("userInfo");
		String parentId = params.get("parentId");
		if (StringUtils.isBlank(parentId)) {
			LOGGER.error("parentId = null");
			return null;
		}
		String type = params.get("type");
		String sortType = params.get("sort");
		return resourceService.queryResource(parentId, type, sortType, user.getId());
	}
	
	/**
	 * 查询或列出用户所能访问的资源
	 * @param params
	 * @param request
	 * @return
	 */
	@RequestMapping(value="/querySubjectList", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String, Object>> querySubjectList(@RequestParam Map<String, String> params, HttpServletRequest request) {
		String userCode = params.get("userCode");
		String projectId = params.get("projectId");
		String searchWord = params.get("searchWord");
		String type = params.get("type");
		String sortType = params.get("sort");
		List<Map<String, Object>> listSubject = null;
		// The user is looked up by the userCode request parameter rather than the session. If
		// userCode or projectId is absent, or no such user exists, the result stays null and
		// becomes an empty list below, so callers always receive a list.
		if (userCode != null && projectId != null) {
			User user= userInfoService.getUserByName(userCode);
			if(null!=user){
				listSubject = resourceService.listUserSubject(projectId, type, sortType, user.getId(), searchWord);
			}
		}
		if (listSubject == null) {
			listSubject = new ArrayList<Map<String, Object>>();
		}
		return listSubject;
	}
	
	@RequestMapping("/getThumb/{id}")
	public void getThumb(HttpServletRequest request,
			HttpServletResponse response, @PathVariable String id) {
		ServletOutputStream os = null;
		// The time parameter is compared verbatim with If-Modified-Since, and on a match 304 is
		// sent before the resource is even loaded.
		String time = request.getParameter("time");
		if(time!=null){
			String modifiedSince = request.getHeader("If-Modified-Since");
			if(time.equals(modifiedSince)){
				response.setStatus(304);
				return;
			}
		}
		response.setContentType("image/png;charset=utf-8");
		//设置缓存
		response.setHeader("Cache-Control", "public,max-age=31536000");
		TempoResource resource = resourceService.getResourceById(id);
		if (resource == null) {
			//不存在则返回404
			response.setStatus(404);
			return;
		}
		//设置last-modified
		Date modified = resource.getVisitTime() == null ? resource
				.getCreateTime() : resource.getVisitTime();
		// Last-Modified carries the visit time, or the creation time when no visit is recorded, as
		// epoch milliseconds in text rather than an HTTP date. getThumbByCodeDevice compares
		// If-Modified-Since against this same format.
		response.setHeader("Last-Modified", Long.toString(modified.getTime()));
		// 获取缩略图
		byte[] b = resource.getThumb();
		// Stored bytes win for any type, even an empty array. Without them, a report gets a
		// composed thumbnail and every other type falls back to images/scene.png under the web
		// root.
		if (b != null) {
			outWriteThumb(b, response);
		}else if("report".equals(resource.getType())){
			getReportThumb(request, response, resource);
		}else{
			String image = "images/scene.png";
			String base = request.getSession().getServletContext()
					.getRealPath("/");

			// The separator is added only when the real path lacks a trailing one, so both /app/
			// and /app resolve to /app/images/scene.png.
			base = base.endsWith(File.separator) ? base + image : base
					+ File.separator + image;
			outWriteThumb(base, response);
		}
	}

	/**
	 * 根据scene code device project 查询缩略图
	 * @param response
	 * @return
	 */
	@RequestMapping(value = "/getThumbByCodeDevice/{code}/{device}/{pid}", method = RequestMethod.GET)
	@ResponseBody
	public void getThumbByCodeDevice(HttpServletRequest request,HttpServletResponse response,
			@PathVariable String code,@PathVariable String device, @PathVariable String pid) {
		// The scene is resolved by code, device and project id, and the 404 is set before any
		// content type or caching header.
		TempoResource resource = resourceService.querySceneByCodeDevice(code, device, pid);
		if(resource==null){
			//返回不存在
			response.setStatus(404);
			return;
		}
		Date lastModified = resource.getVisitTime()==null ?resource.getCreateTime():resource.getVisitTime();
		String modifiedSince = request.getHeader("If-Modified-Since");
		// Here the 304 check uses the resource's own timestamp: a header equal to the millisecond
		// value of the visit or creation time ends the request without a body.
		if(Long.toString(lastModified.getTime()).equals(modifiedSince)){
			response.setStatus(304);
			return;
		}
		response.setContentType("image/png");
		response.setHeader("Last-Modified", Long.toString(lastModified.getTime()));
		if("scene".equals(resource.getType())){
			byte[] thumb = resource.getThumb();
			// For scenes, a stored thumbnail is used only when it is non-null and non-empty. An
			// empty array falls back to the default image, unlike in getThumb.
			if(thumb!=null&&thumb.length!=0){
				outWriteThumb(thumb,response);
			}else{
				String image = "images/scene.png";
				String base = request.getSession().getServletContext().getRealPath("/");
				base = base.endsWith(File.separator)?base+image:base+File.separator+image;
				outWriteThumb(base, response);
			}
		}else if("report".equals(resource.getType())){
			getReportThumb(request, response, resource);
		}else{
			String image = "images/scene.png";
			String base = request.getSession().getServletContext().getRealPath("/");
			base = base.endsWith(File.separator)?base+image:base+File.separator+image;
			outWriteThumb(base, response);
		}
	}

	/**
	 * Builds a report thumbnail from the scenes listed in the report's content, and falls back to
	 * the default image when none of them has one.
	 */
	private void getReportThumb(HttpServletRequest request,
			HttpServletResponse response, TempoResource resource) {
		//报表 从包含的场景中选择部分组合成
		String content = resource.getContent();
		List<byte[]> thumbs = new ArrayList<byte[]>();
		if(content!=null){
			// The content is parsed as a JSON object whose scenes entry is a list of scene codes;
			// these are looked up together for the report's own device.
			@SuppressWarnings("unchecked")
			Map<String,Object> json = (Map<String,Object>) JSONUtils.json2JavaBean(content, Map.class);
			@SuppressWarnings("unchecked")
			List<String> scenes = (List<String>)json.get("scenes");
			if(scenes.size()>0){
				List<TempoResource> resources = resourceService.listResouceByCodesDevice(scenes.<String>toArray(new String[scenes.size()]), resource.getDevice());
				for(TempoResource tempoResource:resources){
					byte[] thumb = tempoResource.getThumb();
					// Scenes without a thumbnail, or with an empty one, are skipped, so a report
					// of three scenes of which only one has an image yields a single-tile
					// composite.
					if(thumb!=null&&thumb.length>0)
						thumbs.add(thumb);
				}
			}
		}
		if(thumbs.size()>0){
			byte[] thumb = mergeImage(thumbs);
			outWriteThumb(thumb, response);
		}else{
			String image = "images/scene.png";
			String base = request.getSession().getServletContext().getRealPath("/");
			base = base.endsWith(File.separator)?base+image:base+File.separator+image;
			outWriteThumb(base, response);
		}
	}
	
	/**
	 * 组装图片
	 * 
	 * @param thumbs
	 */
	private byte[] mergeImage(List<byte[]> thumbs) {
		// The canvas is 147 by 98 pixels filled with white. Each thumbnail is scaled to 72 by 48
		// and placed in a two-column grid at x = (i % 2) * 73 and y = (i / 2) * 98 / 2.
		final int width = 147;
		final int height = 98;
		BufferedImage combined = new BufferedImage(width, height,BufferedImage.TYPE_INT_RGB);
		Graphics g = combined.getGraphics();
		try {
			g.setColor(new Color(255, 255, 255));
			g.fillRect(0, 0, width, height);
			byte[] thumb;
			for (int i = 0,size=thumbs.size(); i < size; i++) {
				thumb = thumbs.get(i);
				thumb = ImageCompressUtil.compress(thumb,72,48,"png");
				BufferedImage stream = ImageIO.read(new ByteArrayInputStream(thumb,0,thumb.length));
				// Trace: tile 0 lands at (0, 0), tile 1 at (73, 0), tile 2 at (0, 49) and tile 3
				// at (73, 49). Tile 4 would start at y = 98, the canvas height, so only the first
				// four tiles are visible.
				g.drawImage(stream, (i % 2) * 73, (i / 2) * 98/2, null);
			}
			ByteArrayOutputStream baos= new ByteArrayOutputStream(); 
			ImageIO.write(combined, "png", baos);
			return baos.toByteArray();
		} catch (IOException e) {
			// If compressing, decoding or encoding throws an IOException, the first thumbnail's
			// original bytes are returned as they are. The list is not empty here, because
			// getReportThumb calls this only when it has at least one entry.
			e.printStackTrace();
		}
		//失败  返回第一个
		return thumbs.get(0);
	}
	
	/**
	 * 调用outputStream 输出图片
	 * @param thumb
	 * @param resp
	 */
	private void outWriteThumb(byte[] thumb, HttpServletResponse resp) {
		ServletOutputStream os = null;
		// Writes the bytes as a PNG body in one call and then closes the servlet stream, so
		// nothing more can be written to the response afterwards.
		resp.setContentType("image/png;charset=utf-8");
		try {
			os = resp.getOutputStream();
			os.write(thumb);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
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
	 * 从文件读取并输出图片
	 * @param path
	 * @param resp
	 */
	private void outWriteThumb(String path,HttpServletResponse resp){
		resp.setContentType("image/png;charset=utf-8");
		ServletOutputStream os = null;
		FileInputStream fis = null;
		try {
			// Copies the file to the response in 1024-byte chunks. A missing file raises
			// FileNotFoundException, which is only printed, leaving the response body empty.
			fis = new FileInputStream(path);
			os = resp.getOutputStream();
			if (fis != null) {
				byte[] buff = new byte[1024];
				int len = -1;
				while ((len = fis.read(buff)) != -1) {
					os.write(buff, 0, len);
				}
				os.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 根据id修改资源名称
	 * 
	 * @param name
	 * @param id 
	 * @param type 
	 * @return
	 */
	@RequestMapping(value = "/updateResourceName", method = RequestMethod.POST)
	@ResponseBody
	public Map updateResourceName(String name, String id, String type) {
		// Both name and id must be non-blank. Otherwise nothing is changed and the body is status
		// "false" with errorType "1".
		if (!StringUtils.isBlank(name) && !StringUtils.isBlank(id)) {
			name = name.trim();
			Map result = resourceService.updateName(name, id);
			//添加日志
			//操作日志
			String funcModule = "logmanagement.funcmodule_visual";
			// A type of "visual" logs under the visual module; any other type, including null,
			// logs under the mining module.
			if("visual".equals(type)){
				funcModule = "logmanagement.funcmodule_visual";
			}else{
				funcModule = "logmanagement.funcmodule_mine";
			}
			// Success is read from the service's status entry as the text "true". The same rename
			// message is logged either way, with "1" for success and "0" otherwise, and "2" as the
			// second argument in both cases.
			if("true".equals(result.get("status"))){
				LogServiceFacade.noteDataAnalyseLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.resource_tip_5"),new Object[]{name}),
						"2", "1",
						funcModule, 0));
			}else{
				LogServiceFacade.noteDataAnalyseLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.resource_tip_5"),new Object[]{name}),
						"2", "0",
						funcModule, 0));
			}
			return result;
		} else {
			Map<String, String> map = new HashMap<>();
			map.put("status", "false");
			map.put("errorType", "1");
			return map;
		}
	}
	
	/**
	 * 修改模型或报表权限
	 * @param param
	 * @param newPrivi
	 * @param deletePrivi
	 * @return
	 */
	@RequestMapping(value = "/updateResource", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> updateResource(@RequestParam Map<String, Object> param,
			@RequestJsonParam List<String> newPrivi, @RequestJsonParam List<String> deletePrivi) {
		// The privilege lists arrive as JSON lists of ids to grant and to revoke. The resource
		// name for the log message comes from the service result, not from the request.
		Map<String, Object> result = resourceService.updateResource(param, newPrivi, deletePrivi);
		//操作日志
		Object name = result.get("name");
		String type = (String) param.get("type");
		String funcModule = "logmanagement.funcmodule_visual";
		// Same module choice as in updateResourceName; this log entry is written with "1" whatever
		// the service returned.
		if("visual".equals(type)){
			funcModule = "logmanagement.funcmodule_visual";
		}else{
			funcModule = "logmanagement.funcmodule_mine";
		}
		LogServiceFacade.noteDataAnalyseLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.resource_tip_6"),new Object[]{name}),
				"2", "1",
				funcModule, 0));
		return result;
	}
	
	/**
	 * 判断模型或报表名是否重复
	 * @param params
	 * @return
	 */
	@RequestMapping(value="/validName", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> valid(@RequestParam Map<String, Object> params) {
		// The whole parameter map goes to the service, which decides which entries identify the
		// name and its scope; the result is wrapped under isExist.
		boolean isExist = resourceService.isNameExist(params);
		Map<String, Object> map = new HashMap<>();
		map.put("isExist", isExist);
		return map;
	}
	
	/**
	 * 加载项目的用户,管理员和使用权限
	 * @param params
	 * @return
	 */
	@RequestMapping(value="/loadPrivisUser", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> loadPrivisUser(@RequestParam Map<String, Object> params, HttpServletRequest request) {
		User user = (User) request.getSession().getAttribute("userInfo");
		String projectId = (String) params.get("projectId");
		String userCode = user.getId();
		// Level "2" returns the project's usage-privilege users and level "1" its manager users,
		// each computed for the session user's id.
		List<Map<String, Object>> usePrivis = priviService.getPrivisUserByProjectId(projectId, "2", userCode);
		List<Map<String, Object>> manaPrivis = priviService.getPrivisUserByProjectId(projectId, "1", userCode);
		Map<String, Object> map = new HashMap<>();
		map.put("usePrivis", usePrivis);
		map.put("managePrivis", manaPrivis);
		return map;
	}
	
	/**
	 * 安全设置界面加载所有关联用户
	 * @param params
	 * @return
	 */
	@RequestMapping(value="/loadUpdatePrivisUser", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> loadUpdatePrivisUser(@RequestParam Map<String, Object> params, HttpServletRequest request) {
		User user = (User) request.getSession().getAttribute("userInfo");
		String projectId = (String) params.get("projectId");
		String resourceId = (String) params.get("resourceId");
		String userCode = user.getId();
		
		//项目使用权限和超级管理员
		List<Map<String, Object>> projectUsers = priviService.getPrivisUserByProjectId(projectId, "2", userCode);
		//项目管理员权限和超级管理员
		List<Map<String, Object>> manageUsers = priviService.getPrivisUserByProjectId(projectId, "1", userCode);
		//资源的管理员权限
		List<Map<String, Object>> resourceUsers = priviService.getPrivisUserByProjectId(resourceId, "1", userCode);
		//两者都有数据时，标记项目用户中已具有资源权限的用户
		if (projectUsers != null && projectUsers.size() > 0
				&& resourceUsers != null && resourceUsers.size() > 0) {
			// The resource's manager list is fetched through the same project query, with the
			// resource id passed in place of the project id. This nested scan then matches the two
			// lists by CODE: a project user whose code also appears among the resource managers
			// gets hasPrivi "1", and others get no such entry. With 20 project users and 5
			// resource managers, this compares 100 pairs.
			for (Map<String, Object> pUser : projectUsers) {
				String pUserCode = (String) pUser.get("CODE");
				for (Map<String, Object> rUser : resourceUsers) {
					String rUserCode = (String) rUser.get("CODE");
					if (pUserCode.equals(rUserCode)) {
						pUser.put("hasPrivi", "1");
					}
				}
			}
		}
		
		Map<String, Object> map = new HashMap<>();
		// The marked project users are returned as usePrivis; the resource list is used only for
		// marking and is not returned.
		map.put("usePrivis", projectUsers);
		map.put("managePrivis", manageUsers);
		return map;
	}
	
	/**
	 * 取得可用的名称序号
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "/getMaxIndex", method = RequestMethod.POST)
	@ResponseBody
	public String getMaxIndex(@RequestParam Map<String, Object> param) {
		String pid = (String) param.get("pid");
		String prefix = (String) param.get("prefix");
		List<TempoResource> resources = resourceService.getResourceByPid(pid);
		// With no resources under pid, the first name is the prefix with 1 appended, so "Model"
		// gives "Model1".
		if (resources != null && resources.size() > 0) {
			return getValiableIndex(resources, prefix);
		}
		
		return prefix + 1;
	}
	
	@RequestMapping(value = "/isPublish", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> isPublish(@RequestParam Map<String, Object> param) {
		Map<String, Object> map = new HashMap<>();
		String id = (String) param.get("id");
		// Wraps the service's publish flag for the given id under the key flag.
		boolean isPublish = resourceService.isResourcePublish(id);
		map.put("flag", isPublish);
		return map;
	}
	
	/**
	 * Returns the prefix followed by the smallest positive integer whose name is not already taken
	 * under the parent. For example, existing names Model1, Model2 and Model4 with prefix Model
	 * give Model3. Names are compared exactly, so differences in case or spacing count as distinct
	 * names.
	 */
	private String getValiableIndex(List<TempoResource> res, String prefix) {
		List<String> names = new ArrayList<>();
		for (TempoResource resource : res) {
			names.add(resource.getName());
		}
		int index = 1;
		while(true) {
			String name = prefix + index;
			// The loop always ends because the list of names is finite: at most names.size() + 1
			// candidates are tried, each with a linear contains check.
			if (false == names.contains(name)) {
				return prefix + index;
			}
			index++;
		}
	}
}

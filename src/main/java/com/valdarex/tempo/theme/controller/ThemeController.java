/*
 * Serves the theme management pages and their create, update, validate, delete and status
 * endpoints, plus a script endpoint that renders every theme into JavaScript through the template
 * loaded by InitTheme. Each write endpoint goes through the theme service and then stamps
 * ThemeCache with the current time. Because of that stamp, the next script request misses the
 * client's cached copy and gets fresh content. Text fields from the client pass through
 * Utils.cleanXss before they are stored or checked.
 */
package com.valdarex.tempo.theme.controller;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.theme.InitTheme;
import com.valdarex.tempo.theme.cache.ThemeCache;
import com.valdarex.tempo.theme.model.TempoTheme;
import com.valdarex.tempo.theme.service.IThemeService;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IOUtils;
import com.valdarex.tempo.utils.StringTemplateUtils;
import com.valdarex.tempo.utils.Utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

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
@RequestMapping("theme")
public class ThemeController {

	@Autowired
	public IThemeService themeService;
	
	@RequestMapping("/{page}")
	public ModelAndView view(HttpServletRequest request, @PathVariable String page) {
		ModelAndView m = new ModelAndView();
		m.addObject("request",request);
		m.addObject("i18ndict",JSONObject.fromObject(I18nUtils.listI18n(request, new String[]{"theme"})).toString());
		// Rejects names that contain path separators, colons, NUL or .., so the view name stays a
		// single segment under /theme/view/.
		if (!isPageName(page)) {
			throw new IllegalArgumentException("Invalid page: " + page);
		}
		m.setViewName("/theme/view/" + page);
		return m;
	}
	
	private static boolean isPageName(String page) {
		return page != null && !page.isEmpty() && !page.contains("..")
				&& page.indexOf('/') < 0 && page.indexOf('\\') < 0
				&& page.indexOf(':') < 0 && page.indexOf('\0') < 0;
	}
	
	@RequestMapping(value="/listThemes",method=RequestMethod.POST)
	@ResponseBody
	public GridView listThemes(@RequestParam Map params){
		return themeService.listThemeByPager(params);
	}
	
	@RequestMapping(value="/create",method=RequestMethod.POST,produces ="text/html;charset=UTF-8")
	@ResponseBody
	public String create(String name,String describe,String code,MultipartFile file,HttpServletResponse response){
		TempoTheme theme = new TempoTheme();
		// The DAO returns -1 when no theme exists, so the first theme gets sort 0 and each later
		// one gets the current maximum plus one.
		int maxSort = themeService.getMaxSort();
		if(code!=null){
		    code=Utils.cleanXss(code);
		}
		if(name!=null){
		    name=Utils.cleanXss(name);
		}
		if(describe!=null){
		    describe=Utils.cleanXss(describe);
		}
		theme.setCode(code);
		// A random UUID with its hyphens removed, giving 32 hex characters.
		theme.setId(UUID.randomUUID().toString().replace("-", ""));
		theme.setName(name);
		theme.setDescribe(describe);
		theme.setCreateTime(new Date());
		theme.setType(1);
		theme.setStatus(1);
		theme.setSort(maxSort+1);
		try {
			// The uploaded file is read in full as the theme's content, and a read failure aborts
			// the request before anything is saved.
			theme.setContent(IOUtils.readStream(file.getInputStream()));
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read theme file", e);
		}
		themeService.saveOrUpdate(theme);
		ThemeCache.updateCache(new Date().getTime());
		return "success";
	}
	
	@RequestMapping(value="/update",method=RequestMethod.POST ,produces ="text/html;charset=UTF-8")
	@ResponseBody
	public String update(String id,String status,String name,String describe,String code,int type,MultipartFile file){
		// A false result from the service becomes an exception, so the client sees an error
		// instead of success.
		if (!updateTheme(id,status,name,describe,code,file,type)) {
			throw new IllegalStateException("Theme could not be saved");
		}
		return "success";
	}
	
	private boolean updateTheme(String id,String status,String name,String describe,String code,MultipartFile file,int type){
		TempoTheme old = themeService.get(id);
		if(code!=null){
		    code=Utils.cleanXss(code);
		}
		if(name!=null){
		    name=Utils.cleanXss(name);
		}
		if(describe!=null){
		    describe=Utils.cleanXss(describe);
		}
		// Name, code, describe and type are overwritten with the submitted values even when those
		// are null, while the content is replaced only when a file is uploaded.
		old.setId(id);
		old.setCode(code);
		old.setName(name);
		old.setDescribe(describe);
		old.setType(type);
		if(file!=null){
			try {
				old.setContent(IOUtils.readStream(file.getInputStream()));
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read theme file", e);
			}
		}
		boolean saved = themeService.saveOrUpdate(old);
		// The time is stamped even when the save returned false.
		ThemeCache.updateCache(new Date().getTime());
		return saved;
	}
	
	@RequestMapping(value="/validateNameCode",method=RequestMethod.POST)
	@ResponseBody
	public boolean validateNameCode(String code,String name,String id){
		if(code!=null){
		    code=Utils.cleanXss(code);
		}
		if(name!=null){
		    name=Utils.cleanXss(name);
		}
		// An empty id is passed as null so the DAO does not exclude any theme. The result is
		// negated, so true means another theme uses neither the name nor the code.
		return !themeService.validateNameCode(code,name,id!=null&&!"".equals(id)?id:null);
	}
	
	@RequestMapping(value="/delete",method=RequestMethod.POST)
	@ResponseBody
	public boolean delete(String id){
		boolean deleted = themeService.delete(id);
		ThemeCache.updateCache(new Date().getTime());
		return deleted;
	}
	
	@RequestMapping(value="/updateStatus",method=RequestMethod.POST)
	@ResponseBody
	public boolean updateStatus(String id,String status){
		boolean updated = themeService.updateStatus(id,status);
		ThemeCache.updateCache(new Date().getTime());
		return updated;
	}
	
	@RequestMapping(value="/tempothemes")
	public void tempothemes(HttpServletRequest request, HttpServletResponse resp){
		// A 304 with no body is sent when the client's copy matches the last change time.
		if(ThemeCache.isCache(request))
		{
			resp.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
		}else
		{
			// getModify sets the time on first use, so this header is present on every 200.
			resp.setDateHeader("Last-Modified", ThemeCache.getModify());
			resp.setStatus(HttpServletResponse.SC_OK);
		    resp.setContentType("application/javascript;charset=utf-8");
			try {
				ServletOutputStream os= resp.getOutputStream();
				List<TempoTheme> themes = themeService.listThemes();
				Map<String,List<TempoTheme>> mp = new HashMap<String,List<TempoTheme>>();
				mp.put("themes",themes);
				// The template receives the theme list under the key themes.
				String js=StringTemplateUtils.parseByStringTemplate(mp,InitTheme.getTemplate());
				os.write(js.getBytes(StandardCharsets.UTF_8));
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
				// Once output is committed the status can no longer change, so the reset and the
				// 500 apply only when nothing has been sent yet.
				if (!resp.isCommitted()) {
					resp.reset();
					resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
			}
		}
	}
}

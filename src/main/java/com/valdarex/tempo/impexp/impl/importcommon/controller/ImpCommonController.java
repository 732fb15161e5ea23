/*
 * Serves the import page and three endpoints under "importcommon": stream a stored error workbook,
 * stream a config's Excel template, and accept an uploaded workbook. An upload is parsed with POI,
 * and its ImpConfig is fetched by configId through the static ConfigLoader.getConfig. The config
 * is then copied and given the caller's root-org parameters and file name. The workbook goes to
 * the handler bean named in that config, and the handler's result map is written back as JSON.
 * Failures before the handler runs are answered with a JSON map whose type is "commonError" plus a
 * message.
 */
package com.valdarex.tempo.impexp.impl.importcommon.controller;

import com.valdarex.tempo.impexp.imp.config.ImpConfig;
import com.valdarex.tempo.impexp.imp.handler.IImportHandler;
import com.valdarex.tempo.impexp.impl.importcommon.config.ConfigLoader;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * 导入通用逻辑
 * 下载模板、回显错误文件等功能
 * 需要：
 * 		配置config.import.xml文件（id, name, template, handler）
 */
@Controller
@RequestMapping("importcommon")
public class ImpCommonController {

	/**
	 * Passed to Class.getResource; the leading slash makes the lookup start at the classpath root
	 * rather than this class's package.
	 */
	private static final String IMP_ERROR_FILE_PATH = "/impErrorFile/";
	
	@Qualifier("tempo.import.config.loader")
	private ConfigLoader configLoader;
	
	@RequestMapping("/view/import")
	public ModelAndView view(HttpServletRequest request) {
		ModelAndView v = new ModelAndView("impexp/importbase/view/import");
		Map<String, Object> i18ns = loadi18nPlugins(request);
		// The JSON put on the view is a map with a single "i18ndict" key wrapping the bundle map,
		// so the page gets the dictionary nested one level under the same name.
		v.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
		return v;
	}
	
	/**
	 * 加载国际化文件
	 */
	private Map<String,Object> loadi18nPlugins(HttpServletRequest request){
		Map<String,Object> result = new HashMap<String,Object>();
		// Only the "impexp" group of bundles is loaded for this page.
		String[] env = new String[] {"impexp"};
		Map<String, Object> i18ns = I18nUtils.listI18n(request, env);
		result.put("i18ndict", i18ns);
		return result;
	}
	
	@RequestMapping("/service/downloadError/{id}/{originName}")
	private void returnError(@PathVariable String id, @PathVariable String originName, HttpServletResponse res) {
		// The id is appended directly to the classpath prefix, so it must be a single name: "a/b",
		// "..\\x" or an empty id each get 404 before any lookup.
		if (!isPlainFileName(id)) {
			res.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		res.setContentType("application/ms-excel");
		res.setCharacterEncoding("UTF-8");
		URL errorFile = ImpCommonController.class.getResource(IMP_ERROR_FILE_PATH+id);
		// A name with no matching classpath resource also ends in 404, with nothing written to the
		// body.
		if (errorFile == null) {
			res.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		InputStream inputStream = null;
		OutputStream outputStream = null;
		
		try {
			inputStream = errorFile.openStream();
			outputStream = res.getOutputStream();
			res.setHeader("Content-Disposition",
					"attachment;filename="+res.encodeURL(new String(("errors." + originName).getBytes(), "ISO8859-1")));
			IOUtils.copy(inputStream, outputStream);
		} catch (IOException e) {
			// Read or write errors are only printed; the client may get a partial file with a
			// success status.
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * 导入Excel模版下载
	 */
	@RequestMapping("/service/downloadTemplate")
	public void download(@RequestParam Map<String, Object> params, HttpServletRequest request, HttpServletResponse response) {
		String configId = (String) params.get("configId");
		ImpConfig config = ConfigLoader.getConfig(configId);
		// The template path is resolved below with Spring resource syntax, so it may carry a
		// prefix such as classpath:.
		String templatePath = config.getTemplate();
		BufferedInputStream bufferedInputStream = null;
		try {
			ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			Resource resource = resolver.getResource(templatePath);
			String outFileName = "";
			InputStream input = null;
			if (resource != null) {
				input = resource.getInputStream();
				// The download name is always the config name plus ".xls", whatever format the
				// template file has.
				outFileName = config.getName() + ".xls";
			}
			bufferedInputStream = new BufferedInputStream(input);
			response.setContentType("application/ms-excel");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-Disposition",
					"attachment;filename="+response.encodeURL(new String(outFileName.getBytes(), "ISO8859-1")));
			ServletOutputStream output = response.getOutputStream();
			int b = 0;
			// Bytes are copied one at a time; each value read is 0 to 255, and write keeps its low
			// 8 bits, so the bytes pass through unchanged.
			while ((b = bufferedInputStream.read()) != -1) {
				output.write((char) b);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedInputStream != null) {
					bufferedInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@RequestMapping("/service/import")
	private void importExcel(MultipartHttpServletRequest request, HttpServletResponse response) throws IOException {
		// Every reply from this method is JSON text sent under this content type.
		response.setContentType("text/html;charset=UTF-8");
		CommonsMultipartFile multipartFile = (CommonsMultipartFile)request.getFile("file");
		String configId = request.getParameter("configId");
		String rootOrgCode = request.getParameter("rootOrgCode");
		String rootOrgId = request.getParameter("rootOrgId");
		String rootDLevelCode = request.getParameter("rootDLevelCode");
		
		Workbook workbook = null;
		Map<String, Object> msg = null;
		try{
			// The whole upload is held in memory; WorkbookFactory picks the xls or xlsx reader
			// from the content.
			workbook = WorkbookFactory.create(new ByteArrayInputStream(multipartFile.getBytes()));
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			// The check runs in finally, so a parse exception and a null workbook end the same
			// way: one error reply and an early return.
			if(workbook == null){
				msg = new HashMap<String, Object>();
				msg.put("type", "commonError");
				msg.put("message", "导入失败，文件解析失败！");
				writeMsg(response, msg);
				return;
			}
		}
		
		// 根据配置ID，获取导入配置信息
		ImpConfig config = ConfigLoader.getConfig(configId);
		if (config == null) {
			msg = new HashMap<String, Object>();
			msg.put("type", "commonError");
			msg.put("message", "导入失败，未找到导入 配置信息！");
			writeMsg(response, msg);
			// Each early return after a successful parse closes the workbook first.
			workbook.close();
			return;
		}
		String fileName = multipartFile.getOriginalFilename();
		
		if (null == config.getHandler()) {
			msg = new HashMap<String, Object>();
			msg.put("type", "commonError");
			msg.put("message", "导入失败，未找到导入处理器！");
			writeMsg(response, msg);
			workbook.close();
			return;
		}
		
		// The loaded config is shared by all uploads; this upload works on its own copy.
		ImpConfig shared = config;
		config = new ImpConfig();
		// Spring's copyProperties copies property values by reference, so fields holding
		// collections or other objects are still shared with the cached config; only replacing a
		// property on the copy stays local.
		BeanUtils.copyProperties(shared, config);
		Map<String, Object> userParams = new HashMap<String, Object>();
		userParams.put("rootOrgCode", rootOrgCode);
		userParams.put("rootDLevelCode", rootDLevelCode);
		userParams.put("rootOrgId", rootOrgId);
		// These values and the file name are stored on the copy that the handler receives.
		config.setUserParams(userParams);
		
		// 执行导入
		IImportHandler handler = (IImportHandler) MupBeanUtils.getBean(config.getHandler());
		config.setFileName(fileName);
		try {
			msg = handler.execute(workbook, config);
		} finally {
			// The workbook is closed even when the handler throws.
			workbook.close();
		}
		
		String originName = multipartFile.getOriginalFilename();
		// Keeps the text after the last dot: "staff.xlsx" gives "xlsx"; with no dot, lastIndexOf
		// returns -1, so the whole name is kept.
		originName = originName.substring(originName.lastIndexOf(".")+1);
		// Requires the handler to return a non-null map that accepts put.
		msg.put("originName", originName);
		writeMsg(response, msg);
	}
	
	private static boolean isPlainFileName(String name) {
		// Accepts only a non-empty name with no slash, backslash, ".." or NUL character, so it
		// cannot leave the error-file folder.
		return name != null && !name.isEmpty()
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !name.contains("..") && name.indexOf('\0') < 0;
	}
	
	private void writeMsg(HttpServletResponse response, Map<String, Object> msg) {
		// The map is written as a JSON string to the response writer; a write failure is only
		// printed.
		ObjectMapper om = new ObjectMapper();
		try {
			response.getWriter().write(om.writeValueAsString(msg));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
}

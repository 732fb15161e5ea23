/*
 * Spring MVC endpoints under /biChartReportController that turn chart and sheet settings posted as
 * JSON into either chart data or an Excel download, handing the real work to the injected
 * BiChartReportService. parseData converts the sheet and chart JSON, applies a fixed row limit and
 * asks the service to transform the data. download streams an .xls straight into the HTTP
 * response, while downloadDataOffLine writes the workbook to a temporary file and records it as an
 * offline file for the session user. Both download paths turn off cache reloading, log success or
 * failure for the resource found by the chart's appId, and answer 500 on error.
 */
package com.valdarex.tempo.chart.report.controller;

import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.util.NoteBuryingUtils;
import com.valdarex.tempo.chart.report.service.BiChartReportService;
import com.valdarex.tempo.chart.report.util.ChartReportUtil;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.JSONUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLDecoder;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "/biChartReportController")
public class BiChartReportController extends ChartBaseController{
	
	@Autowired
	private IResourceService resourceService;
	
	@Autowired
	private BiChartReportService ibcrs;

	@RequestMapping(value = "/parseData", method = RequestMethod.POST)
	@ResponseBody
	public ChartDataResult parseData(String cp, String userParams,
									 String sc, HttpServletRequest request) {
		SheetConfig sheetConfig = null;
		ChartParams chartParams =null;
		ChartDataResult res = null;
		// If either JSON string fails to parse, an error result is returned whose message echoes
		// both raw strings; the service is only called once both have been converted.
		try{
			sheetConfig = JSONUtils.requestJson2JavaBean(sc, SheetConfig.class);
			chartParams = JSONUtils.requestJson2JavaBean(cp, ChartParams.class);
		}catch (Exception e) {
			res = new ChartDataResult();
			res.setType("error");
			res.setMsg("参数JSON串解析失败，SheetConfig如下："+sc+" ；ChartParams如下："+cp);
			e.printStackTrace();
		}
		if(res!=null)
			return res;
		ChartLimitBean clb = getLimit();
		return ibcrs.transData(chartParams, userParams, sheetConfig, clb);
	}
	
	/**
	 * Builds the row cap for chart data: limit starts at 100001 and the bean receives limit - 1,
	 * so the cap passed on is 100000.
	 */
	public ChartLimitBean getLimit(){
		int limit = 100000 + 1;
		return  new ChartLimitBean(limit-1);
	}

	@RequestMapping(value = "/download")
	public void downloadData(HttpServletRequest request,
							 HttpServletResponse response) {
		String fileName = "";
		ChartParams chartParams = JSONUtils.json2JavaBean(
				request.getParameter("chartParams"), ChartParams.class);

		/*自由式报表数据下载不缓存*/
		chartParams.setReloadCache(false);

		// The resource is looked up before the try block so that the failure log in the catch
		// block can still name the scene.
		TempoResource tempoResource = resourceService.getResourceById(chartParams.getAppId());
		try {
			fileName = request.getParameter("fileName");
			// The file name arrives URL-encoded and is decoded as UTF-8 before it is used in the
			// header and passed to the service.
			fileName = URLDecoder.decode(fileName, "UTF-8");
			SheetConfig sheetConfig = JSONUtils.requestJson2JavaBean(
					request.getParameter("sheetConfig"), SheetConfig.class);

			response.setContentType("application/vnd.ms-excel");
			// CR and LF are stripped from the name so that it cannot split the Content-disposition
			// value into extra header lines.
			response.setHeader("Content-disposition", "attachment;filename="
					+ fileName.replaceAll("[\\r\\n]", "") + ".xls");
			request.setCharacterEncoding("UTF-8");
			// With isOffline false, the service writes the workbook directly to the response
			// stream.
			ibcrs.downloadDataToExcel(request, response.getOutputStream(),
					sheetConfig, response, false, fileName);
			ChartReportUtil.logDownloadData(NoteBuryingUtils.getSceneName(tempoResource, chartParams), "自由式报表数据", true, false);

		} catch (Exception e) {
			e.printStackTrace(); 
			ChartReportUtil.logDownloadData(NoteBuryingUtils.getSceneName(tempoResource, chartParams), fileName, false, false);
			// The status can only change while the response is uncommitted; once part of the
			// workbook has been sent, it is left as it is.
			if (!response.isCommitted()) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}

		}

	}
	
	/**
	 * 页面返回Excel异步方式下载时替代downloadData
	 * @param request
	 * @param response
	 */
	@RequestMapping(value = "/downloadDataOffLine")
	public void downloadDataOffLine(@RequestParam Map<String,Object> data, 
			HttpServletRequest request, HttpServletResponse response) {
		String fileName = data.get("fileName").toString();
		ChartParams chartParams = JSONUtils.json2JavaBean(
				request.getParameter("chartParams"), ChartParams.class);

		/*自由式报表数据下载不缓存*/
		chartParams.setReloadCache(false);

		TempoResource tempoResource = resourceService.getResourceById(chartParams.getAppId());
		File tempFile = null;
		boolean saved = false;
		try{
			// A random UUID names the temporary file and also becomes the offline file id, so the
			// stored record points at this file.
			String fileId = UUID.randomUUID().toString();
			// Files go under the offlinedownload folder of the Tempo home, which is created on
			// first use.
			String tempPath = PluginsEnvUtils.getTempoHome()+File.separator+"offlinedownload";
			File parentFolder = new File(tempPath);
			if (!parentFolder.exists()) {
				parentFolder.mkdirs();
			}
			tempFile = new File(tempPath +File.separator+ fileId);
			SheetConfig sheetConfig = JSONUtils.requestJson2JavaBean(
					request.getParameter("sheetConfig"), SheetConfig.class);
			// With isOffline true, the returned map is expected to hold a fileType entry, which
			// becomes the record's type.
			Map<String , Object> res = ibcrs.downloadDataToExcel(request, new FileOutputStream(tempFile),
					sheetConfig, response, true, "reportExcel"); //自由式报表用reportExcel
			
			OffLineFileBean fileInfo = new OffLineFileBean();
			fileInfo.setId(fileId);
			fileInfo.setFileName(fileName);
			HttpSession session = request.getSession();
			// The session attribute userInfo is cast to User, and its id ties the offline file to
			// the current user.
			Object obj = session.getAttribute("userInfo");
			User userInfo = (User)obj;
			String userId = userInfo.getId();
			fileInfo.setUserId(userId);
			fileInfo.setType(res.get("fileType").toString());
			fileInfo.setThemeId(request.getParameter("appId"));
			fileInfo.setTableName(request.getParameter("tableNames"));
			ibcrs.saveOffLineFileInfo(fileInfo);
			// From this point on, a later failure no longer deletes the temporary file.
			saved = true;

			ChartReportUtil.logDownloadData(NoteBuryingUtils.getSceneName(tempoResource, chartParams), fileName, true, true);
		}catch(Exception e){
			ChartReportUtil.logDownloadData(NoteBuryingUtils.getSceneName(tempoResource, chartParams), fileName, false, true);
			e.printStackTrace();
			// Only an unsaved file is removed, so a record saved here is not left pointing at a
			// deleted file.
			if (!saved && tempFile != null) {
				tempFile.delete();
			}
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}

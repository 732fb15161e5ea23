/*
 * Maps two POST endpoints under "downloaddata" onto IDownloadDataService. /download streams the
 * export straight into the response. /offlineDownload has the service write the export and
 * describe it in an OffLineFileBean, which is then persisted through saveOffLineFileInfo. Request
 * parameters reach the offline path already bound into a map.
 */
package com.valdarex.tempo.downloaddata.controller;

import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;
import com.valdarex.tempo.downloaddata.service.IDownloadDataService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("downloaddata")
public class DownloadDataController {

	@Autowired(required = true)
	private IDownloadDataService downloadDataService;

	@RequestMapping(value = "/download", method = RequestMethod.POST)
	@ResponseBody
	public void download(HttpServletRequest request, HttpServletResponse response) {
		downloadDataService.download(request, response);
	}

	@RequestMapping(value = "/offlineDownload", method = RequestMethod.POST)
	@ResponseBody
	public void offlineDownload(HttpServletRequest request, HttpServletResponse response,
			@RequestParam Map<String, Object> params) {
		OffLineFileBean fileInfo = downloadDataService.offlineDownload(request, response, params);
		// Only a returned bean is saved; if offlineDownload throws, nothing is persisted and the
		// exception leaves this method.
		if (fileInfo != null) {
			downloadDataService.saveOffLineFileInfo(fileInfo);
		}
	}

}

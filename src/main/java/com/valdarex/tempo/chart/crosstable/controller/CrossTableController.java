/*
 * Serves a pivot-table chart over Spring MVC, loading its data and turning client-supplied JSON
 * rows into spreadsheet downloads. Loading goes through the service in two steps, fetching and
 * then transforming, and both steps share one row-cap bean. An export either streams the workbook
 * straight into the HTTP response or writes it to a temporary file and saves a record for later
 * offline retrieval. Each export attempt writes a success or failure entry to the data portal log,
 * naming the scene resolved from the resource and chart parameters.
 */
package com.valdarex.tempo.chart.crosstable.controller;

import com.alibaba.fastjson.JSONObject;
import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.service.IChartBaseService;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;
import com.valdarex.tempo.chart.component.util.NoteBuryingUtils;
import com.valdarex.tempo.chart.crosstable.service.CrossTableService;
import com.valdarex.tempo.chart.crosstable.service.impl.JSONToExcelExporter;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 透视表
 */
@Controller
@RequestMapping("/crossTableController")
public class CrossTableController extends ChartBaseController {

    @Autowired
    private IResourceService resourceService;

    @Autowired
    private CrossTableService crossTableService;

    /**
     * 加载透视表数据
     */
    @RequestMapping(value = "/loadData", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams, HttpServletRequest request) {
        // The same limit bean is passed to both the fetch and the transform, so both steps work
        // under one cap.
        ChartLimitBean clb = getLimit();
        ChartDataResult res = crossTableService.getData(chartParams, userParams, clb);
        // Transformation takes the raw result together with the original chart and user
        // parameters, so the fetch must run first.
        ChartDataResult result = crossTableService.transData(chartParams, res, userParams, clb);
        // Runs on the transformed result just before it is returned, after both service calls have
        // finished.
        clearAllProcess(result, userParams);
        return result;
    }

    public ChartLimitBean getLimit() {
        int limit = ChartsLimitConstants.CROSSTABLE_CHART_QUERY_RESULT_SET_MAX_LIMIT;
        // The bean receives one less than the constant, so a constant of N becomes a limit of N-1.
        return new ChartLimitBean(limit - 1);
    }

    /**
     * 下载数据
     */
    @RequestMapping("/download")
    public void downloadData(HttpServletRequest request, HttpServletResponse response) {
        BufferedWriter bw = null;
        String filename = "";
        // Parsing and the resource lookup happen outside the try block, so an exception here skips
        // the failure log entry and the error status.
        ChartParams chartParams = (ChartParams) JSONUtils.json2JavaBean(request.getParameter("chartParams"), ChartParams.class);
        chartParams.setReloadCache(false);
        TempoResource tempoResource = this.resourceService.getResourceById(chartParams.getAppId());
        try {
            String data = request.getParameter("jsonData");
            // A missing or empty jsonData returns with no body and no log entry.
            if (StringUtils.isEmpty(data)) {
                return;
            }
            data = URLDecoder.decode(data, "UTF-8");
            filename = request.getParameter("fileName");
            // A missing fileName makes URLDecoder.decode throw, which lands in the catch and is
            // logged as a failed download.
            filename = URLDecoder.decode(filename, "UTF-8");
            String fileType = request.getParameter("fileType");
            response.setContentType("application/vnd.ms-excel");
            // Carriage returns and line feeds are removed after concatenation, so a name of
            // "a\r\nb" with type "xls" yields "attachment;filename=ab.xls" and cannot split the
            // header.
            response.setHeader("Content-disposition", ("attachment;filename=" + filename + "." + fileType).replaceAll("[\\r\\n]", ""));
            request.setCharacterEncoding("UTF-8");
            // The decoded data must parse as a JSON array, and the workbook is written directly to
            // the servlet output stream.
            JSONToExcelExporter.newInstance().export(JSONObject.parseArray(data), response.getOutputStream());
            // The flag "1" marks success here, while the catch block passes "0" with a different
            // message key.
            LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.crosstable_tip1"), new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams)}), null, "1", "logmanagement.funcmodule_download_data", "0", 0);
            LogServiceFacade.noteDataPortalLog(logM);
        } catch (Exception e) {
            e.printStackTrace();
            LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.crosstable_tip2"), new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams)}), null, "0", "logmanagement.funcmodule_download_data", "0", 0);
            LogServiceFacade.noteDataPortalLog(logM);
            // The status is changed only while the response is uncommitted, since part of the
            // workbook may already have been sent.
            if (!response.isCommitted()) {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } finally {
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 离线下载数据
     */
    @RequestMapping("/downloadDataOffLine")
    public void downloadDataOffLine(@RequestParam Map<String, Object> data, HttpServletRequest request, HttpServletResponse response) {
        // The map must contain chartParams, tableData and fileName. A missing key throws before
        // the try block, so nothing is logged.
        ChartParams chartParams = (ChartParams) JSONUtils.json2JavaBean(data.get("chartParams").toString(), ChartParams.class);
        chartParams.setReloadCache(false);
        String tableData = data.get("tableData").toString();
        String fileName = data.get("fileName").toString();
        TempoResource tempoResource = this.resourceService.getResourceById(chartParams.getAppId());
        BufferedWriter bw = null;
        // 这段代码不仅要进行流的打开操作还用将表格数据写入到文件中
        try {
            IChartBaseService service = this.getService(chartParams);
            String fileId = UUID.randomUUID().toString();
            // Files collect in an offlinedownload folder under the Tempo home directory.
            String tempPath = PluginsEnvUtils.getTempoHome() + File.separator + "offlinedownload";
            File parentFolder = new File(tempPath);
            // The folder is created on first use, including any missing parent directories.
            if (!parentFolder.exists()) {
                parentFolder.mkdirs();
            }
            // The file on disk is named by a random UUID, which keeps concurrent exports apart.
            // The user-facing name is kept only in the saved record.
            File tempFile = new File(tempPath + File.separator + fileId);
            // The whole workbook is written to disk before the record is built, so a failed export
            // throws into the catch before any record is saved.
            JSONToExcelExporter.newInstance().export(JSONObject.parseArray(tableData), new FileOutputStream(tempFile));
            OffLineFileBean fileInfo = new OffLineFileBean();
            fileInfo.setId(fileId);
            fileInfo.setFileName(fileName);
            HttpSession session = request.getSession();
            // The session is expected to hold a User under userInfo, and its id ties the file to
            // that user.
            Object obj = session.getAttribute("userInfo");
            com.valdarex.tempo.user.model.User userInfo = (User) obj;
            String userId = userInfo.getId();
            fileInfo.setUserId(userId);
            fileInfo.setType(".xls");
            fileInfo.setThemeId(chartParams.getAppId());
            List<DataTable> tables = chartParams.getDataset().getTables();
            List<String> tableTitles = new ArrayList<>();
            // Dataset table titles are joined with commas, so tables titled Sales and Region are
            // stored as "Sales,Region".
            for (int i = 0; i < tables.size(); i++) {
                DataTable dataTable = tables.get(i);
                tableTitles.add(dataTable.getTitle());
            }
            fileInfo.setTableName(StringUtils.join(tableTitles.toArray(), ","));
            // The record is saved through whichever service getService picks for these chart
            // parameters. The UUID is its id and the chart's appId is its theme.
            service.saveOffLineFileInfo(fileInfo);
            LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.crosstable_tip3"), new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams)}), null, "1", "logmanagement.funcmodule_download_data", "0", 0);
            LogServiceFacade.noteDataPortalLog(logM);
        } catch (Exception e) {
            LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.crosstable_tip4"), new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams)}), null, "0", "logmanagement.funcmodule_download_data", "0", 0);
            LogServiceFacade.noteDataPortalLog(logM);
            e.printStackTrace();
            // The status is set without checking commitment, because this method writes nothing to
            // the response body.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        } finally {
            if (bw != null) {
                try {
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}

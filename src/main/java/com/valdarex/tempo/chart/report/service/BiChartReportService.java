/*
 * Spring service that builds chart report data through IBiReportService and turns it into
 * downloads. transData checks validated parameters, builds a Table, fills a BiChartReportResult
 * and caches the result when required. Failures come back as a result of type "error" rather than
 * as exceptions. downloadDataToExcel reads downloadType from the request and uses
 * ListToExcelExporter (zipped above 65536 rows) for "list" and JSONToExcelExporter when the type
 * is absent or "json".
 */
package com.valdarex.tempo.chart.report.service;

import com.valdarex.tempo.bi.report.core.builder.Table;
import com.valdarex.tempo.bi.report.core.exception.ReportException;
import com.valdarex.tempo.bi.report.designer.model.BiChartReportResult;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;
import com.valdarex.tempo.bi.report.designer.service.IBiReportService;
import com.valdarex.tempo.bi.report.designer.util.ReportBaseUtil;
import com.valdarex.tempo.bi.report.designer.util.ReportCacheUtil;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.chart.report.download.JSONToExcelExporter;
import com.valdarex.tempo.chart.report.download.ListToExcelExporter;
import com.valdarex.tempo.designer.bicommon.dataset.builder.DataSetBuilder;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.sql.model.core.VModel;
import com.valdarex.tempo.utils.JSONUtils;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("biChartReportService")
public class BiChartReportService extends ChartBaseService {
    @Autowired
    private IBiReportService brs;

    public ChartDataResult transData(ChartParams chartParams, Object userParams, SheetConfig oriSc,
            ChartLimitBean clb) {
        String contextId = oriSc.getContextId();

        // A cached entry is returned as-is only when caching is required for this status and
        // context, the params ask for cache, and an entry exists. Cached error results are
        // returned too.
        Boolean requireCache = ReportCacheUtil.verifyRequireCache(chartParams.getStatus(), contextId);
        // 如果图表需要缓存，从缓存中取值，取到的缓存类型有可能是error或者success或者warning等
        if (requireCache && chartParams.isCache() && ReportCacheUtil.isExist(contextId)) {
            ChartDataResult cdr = ReportCacheUtil.getChartReportCache(contextId);
            return cdr;
        }

        BiChartReportResult bcrr = new BiChartReportResult();
        // On success this is the sheet config's own result object, so data set on it below changes
        // that object.
        ChartDataResult cdr = paramValidAndPrepare(oriSc, chartParams, bcrr);
        if (cdr.isError()) { // 参数值有误
            return cdr;
        }
        Table table = null;
        try {
            table = brs.buildTable(oriSc, chartParams);
            brs.buildTableRes(oriSc, table, bcrr, castToMap(userParams), chartParams);

            cdr.setData(bcrr);

            // SQL dataset params are attached only when columns are present.
            if (chartParams.getColumns() != null && chartParams.getColumns().size() > 0) {
                VModel model = DataSetBuilder.buildVModel(chartParams);
                cdr.setSqlDataSetParams(ChartDataUtil.getSqlParamsByModel(chartParams, model));
            }

            // 需要缓存，将结果放入缓存。
            if (requireCache) {
                // Reached only after the build succeeded, so exceptions caught below are never
                // cached.
                ReportCacheUtil.putChartReportCache(contextId, cdr);
            }

        } catch (Exception e) {
            cdr.setType("error");
            // The full stack trace becomes the message returned to the caller.
            cdr.setMsg(ReportBaseUtil.getStackTraceInfo(e));
            e.printStackTrace();
        }
        return cdr;
    }

    /**
     * Returns null when parameters fail validation; the prepared BiChartReportResult is thrown
     * away because only the Table is needed.
     */
    public List<List<Map<String, Object>>> getExportData(ChartParams chartParams, SheetConfig oriSc) throws Exception {
        ChartDataResult res = paramValidAndPrepare(oriSc, chartParams, new BiChartReportResult());
        if (res.isError()) { // 参数值有误
            return null;
        }
        Table table = brs.buildTable(oriSc, chartParams);
        return table.exportData();
    }

    /**
     * Null input or JSON that cannot be parsed gives an empty map, and parse errors are ignored.
     */
    public Map<String, Object> castToMap(Object userParams) {
        Map<String, Object> res = new HashMap<>();
        if (userParams != null) {
            try {
                res = JSONUtils.json2JavaBean(userParams.toString(), Map.class);
            } catch (Exception e) {
            }
        }
        return res;
    }

    /**
     * On success returns the result held by the sheet config after paramPrepare. A ReportException
     * yields only its message, while any other exception yields its full stack trace.
     */
    public ChartDataResult paramValidAndPrepare(SheetConfig sc, ChartParams chartParams, BiChartReportResult bcrr) {
        ChartDataResult res = new ChartDataResult();
        try {
            brs.paramPrepare(sc, chartParams, bcrr);
            return sc.getChartDataResult();
        } catch (ReportException e) {
            res.setType("error");
            res.setMsg(e.getMessage());
        } catch (Exception e) {
            res.setType("error");
            res.setMsg(ReportBaseUtil.getStackTraceInfo(e));
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Always returns null.
     */
    @Override
    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
        return null;
    }

    /**
     * A downloadType of null or "json" goes to the JSON exporter, "list" to the list exporter, and
     * any other value writes nothing. fileType starts as ".xls" and becomes ".zip" only when list
     * data exceeds 65536 rows; for example, 70000 rows give a zip with two workbooks.
     */
    public Map<String, Object> downloadDataToExcel(HttpServletRequest request, OutputStream os, SheetConfig sheetConfig,HttpServletResponse response,Boolean isOffline,String fileName) throws Exception {
        String downloadType = request.getParameter("downloadType");
        Map<String, Object> res = new HashMap<>();
        res.put("fileType", ".xls");
        if (downloadType != null && !downloadType.equals("json")) {
            if (downloadType.equals("list")) {//http复杂表头支持
                ChartParams chartParams = JSONUtils.requestJson2JavaBean(request.getParameter("chartParams"),
                        ChartParams.class);
                List<List<Map<String, Object>>> data = getExportData(chartParams, sheetConfig);
                if (data == null) { // 参数值有误
                    // Validation failure shows up as null from getExportData and is turned into an
                    // exception here.
                    throw new IllegalArgumentException("Invalid chart parameters for export");
                }
                ListToExcelExporter ltee = new ListToExcelExporter();
                if (data.size() > 65536) {
                    ltee.exportZip(data, os,response,sheetConfig,isOffline,fileName);
                    res.put("fileType", ".zip");
                } else {
                    ltee.export(0,data, os, sheetConfig);
                }
            }
        } else {//http单表头支持
            JSONToExcelExporter jtee = new JSONToExcelExporter();
            jtee.export(request, os, sheetConfig,isOffline);// excel导出工作
        }
        return res;
    }

}

/*
 * Spring MVC controller under the biReport prefix. loadPage turns a dash-separated folder path and
 * a page name into a view name, after rejecting certain segments. generateHtml parses posted JSON
 * sheet and chart settings, then runs the service in this order: prepare parameters, build the
 * table, optionally record a debug sample, build the result. validate passes expression checks to
 * the service. Report failures come back as a message inside the result, not as an HTTP error.
 */
package com.valdarex.tempo.bi.report.designer.controller;

import com.valdarex.tempo.bi.report.core.builder.Table;
import com.valdarex.tempo.bi.report.core.exception.ReportException;
import com.valdarex.tempo.bi.report.designer.model.BiChartReportResult;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;
import com.valdarex.tempo.bi.report.designer.service.IBiReportService;
import com.valdarex.tempo.bi.report.designer.util.ReportBaseUtil;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 
 * <p>
 * 描述：免费报表版Controller，报表相关操作<br>
 * 
 * </p>
 */
@Controller
@RequestMapping("biReport")
public class BiReportController {

	@Autowired
	private IBiReportService brs;

	/**
	 * 
	 * <p>
	 * 描述：有/分隔符的路径传递解析
	 * </p>
	 *
	 */
	@RequestMapping("{file}/{page}")
	public String loadPage(@PathVariable String file, @PathVariable String page) {
		// Dashes stand for folder separators: file "a-b" with page "c" gives the view name
		// "a/b/c". Spring treats the returned string as a view name because this method has no
		// @ResponseBody.
		String[] files = file.split("-");
		for (String segment : files) {
			checkPathSegment(segment);
		}
		checkPathSegment(page);
		return StringUtils.join(files, "/") + "/" + page;
	}

	/**
	 * Throws IllegalArgumentException for exactly "." and "..", and for any segment containing a
	 * slash or a backslash. Every other string passes, including an empty one.
	 */
	private static void checkPathSegment(String segment) {
		if (".".equals(segment) || "..".equals(segment) || segment.indexOf('\\') >= 0
				|| segment.indexOf('/') >= 0) {
			throw new IllegalArgumentException("Invalid page path: " + segment);
		}
	}

	@RequestMapping(value = "/generateHtml", method = RequestMethod.POST)
	@ResponseBody
	@Deprecated
	public BiChartReportResult generateHtml(@RequestParam Map<String, Object> params) {
		// sc and cp must both be present. A missing key throws here, outside both try blocks, so
		// the error is not turned into a message.
		String sc = params.get("sc").toString();
		String cp = params.get("cp").toString();
		SheetConfig sheetConfig = null;
		ChartParams chartParams = null;
		BiChartReportResult bcrr = new BiChartReportResult();
		try {
			sheetConfig = (SheetConfig) JSONUtils.requestJson2JavaBean(sc, SheetConfig.class);
			chartParams = (ChartParams) JSONUtils.requestJson2JavaBean(cp, ChartParams.class);
		} catch (Exception e) {
			bcrr.setMsg("参数JSON串解析失败，SheetConfig如下：" + sc + " ；ChartParams如下：" + cp);
			e.printStackTrace();
			return bcrr;
		}

		try {
			// paramPrepare must run before buildTable. The built table then feeds both the debug
			// recording and buildTableRes, which fills bcrr.
			brs.paramPrepare(sheetConfig, chartParams, bcrr);
			Table table = brs.buildTable(sheetConfig, chartParams);
			JunitTestHelper.recordJunit(sc, cp, table.toPureHtmlString(), sheetConfig.getDataSet());
			brs.buildTableRes(sheetConfig, table, bcrr, params, chartParams);

			// If no ChartDataResult was stored on the sheet config by this point, the
			// NullPointerException lands in the generic catch below, and its stack trace becomes
			// the message.
			ChartDataResult cdr = sheetConfig.getChartDataResult();
			bcrr.setDataResultType(cdr.getType());
			bcrr.setDataResultMsg(cdr.getMsg());
		} catch (ReportException e) {
			bcrr.setMsg(e.getMessage());
			e.printStackTrace();
		} catch (Exception e) {
			bcrr.setMsg(ReportBaseUtil.getStackTraceInfo(e));
			e.printStackTrace();
		}

		// 直接用来直观返回status 与msg
		if (bcrr.getMsg() != null) {
			return bcrr;
		}
		// Status becomes success only when no step left a message, whichever code set it.
		bcrr.setStatus("success");
		return bcrr;
	}

	/**
	 * 
	 * <p>
	 * 描述：验证表达式
	 * </p>
	 *
	 */
	@RequestMapping(value = "/validate", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> validate(@RequestParam Map<String, Object> param, HttpServletRequest req,
			HttpServletResponse resp) {
		return brs.validExpression(param);
	}
}

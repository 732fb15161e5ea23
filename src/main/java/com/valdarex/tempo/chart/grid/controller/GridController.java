/*
 * Serves a data grid and its Excel downloads as Spring MVC endpoints under /gridController.
 * loadData parses the chartParams JSON and resolves the data source through the permission
 * service. It queries one window of rows, adds footer and subtotal rows, and returns a map whose
 * "_process" trace is emptied unless tracing is on. The two download endpoints choose a capped
 * in-memory path (downloadDataToExcel) or a result-set streaming path, based on isPagerShow and
 * isDataLimit. Every download puts its exporter into the shared QueueUtil.queue and takes an entry
 * back in finally; isAlowedDownload and beforeDownloadParams report from that queue whether it is
 * full. Offline variants write a file under a random UUID and record it through gridService, while
 * online variants zip the workbook into the response.
 */
package com.valdarex.tempo.chart.grid.controller;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.chart.component.util.NoteBuryingUtils;
import com.valdarex.tempo.chart.grid.bean.DataLimitOpion;
import com.valdarex.tempo.chart.grid.service.IGridService;
import com.valdarex.tempo.chart.grid.service.impl.CellFormatService;
import com.valdarex.tempo.chart.grid.service.impl.GridUtils;
import com.valdarex.tempo.chart.grid.service.impl.JSONToExcelExporter;
import com.valdarex.tempo.chart.grid.util.QueueUtil;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.Dataset;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.oda.IConnection;
import com.valdarex.tempo.oda.IResultSet;
import com.valdarex.tempo.oda.IStatement;
import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.impl.ConfigManagerService;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 表格展现
 *
 */
@Controller
@RequestMapping(value = "/gridController")
public class GridController {
	/**
	 * Turns the dataset's dsId into the DataSourceModel that every query and download path passes
	 * to ChartDataUtil and GridUtils.
	 */
	@Autowired
	private IPermissionService permSerivce;
	/**
	 * Builds footer rows, writes footer rows into a workbook and stores records of offline
	 * download files.
	 */
	@Autowired
	IGridService gridService;
	/**
	 * Used only to look up the resource by app id, so the scene name can go into download log
	 * messages.
	 */
	@Autowired
	private IResourceService resourceService;
	/**
	 * Read only by beforeDownloadParams to find the download maximum setting.
	 */
	@Autowired
	private ConfigManagerService configManagerService;

	/**
	 * 数据下载上限主配置
	 */
	public static final String TEMPO_GRID_DOWNLOAD_MAX_NUM_KEY = "tempo_grid_download_max_num";
	/**
	 * 子数据与普通数据分隔标识
	 */
	public static final String TEMPO_GRID_SUBDATA_LABEL_KEY = "@tempogrid_subdata@";

	/**
	 * 获取是否开启离线下载全量数据开关
	 *
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "/getTotalDataSwitch", method = RequestMethod.POST)
	@ResponseBody
	public String getTotalDataSwitch(HttpServletRequest request) {
		// Only the text before the first underscore is used as the switch, e.g. "true_1" yields
		// "true" and "false_1" yields "false"; a missing property keeps the default "false".
		String pro = LoadProperties.getPro("tempo_visul_offline_download_approve");
		String offLineSwitch = "false";
		if (null != pro) {
			String[] split = pro.split("_");
			offLineSwitch = split[0];
		}
		// Anything other than exactly "true" (such as "TRUE" or an empty string) is answered as
		// "false".
		offLineSwitch = offLineSwitch.equals("true") ? "true" : "false";
		return offLineSwitch;
	}

	/**
	 * 是否显示执行过程
	 * 
	 * @param param
	 * @return
	 */
	protected boolean showExecuteProcess(Map<String, Object> param){
		String key = "tempo_is_show_execute_process";
		// Tracing is on if either the request's _isSqlTrace or the system cache flag is "true";
		// String.valueOf turns a missing value into "null", which counts as off.
		Object before = SysCacheServiceFacade.get(key);
		return "true".equals(String.valueOf(param.get("_isSqlTrace")))||"true".equals(String.valueOf(before));
	}

	/**
	 * 清理sql执行过程（如不需要显示）
	 *
	 * @param result
	 * @param param
	 */
	protected void clearAllProcess(ChartDataResult result,Map<String, Object> param){
		// Callers still put the process list under "_process" afterwards, so the key is always
		// present in the response, only its steps are dropped when tracing is off.
		if(!showExecuteProcess(param)){
			result.clearAllProcess();
		}
	}

	/**
	 * 加载数据初始化接口
	 */
	@ResponseBody
	@RequestMapping(value = "/loadData", method = { RequestMethod.POST })
	public Map<String, Object> loadData(@RequestParam Map<String, Object> param) {
		// Compared as a string, so a missing isPager becomes "null" and selects the unlimited
		// path.
		String isPager = String.valueOf(param.get("isPager"));
		// Page bounds from the request; loadDataNoLimit queries exactly this window.
		Map<String, Integer> pagemap = GridUtils.buildParamPageMap(param);
		String dataLimit = String.valueOf(param.get("dataLimit"));
		// 存放最多显示数据的设置以及是否开启最多显示设置
		DataLimitOpion dlo = GridUtils.buildDataLimitOpt(pagemap, dataLimit);
		// 启用分页并且开启最大数据显示设置
		Map<String, Object> resMap;
		// The null test avoids unboxing a missing flag. With a limit, the query window is
		// overwritten to rows 1..dataLimitMax, e.g. dataLimitMax 500 fetches rows 1 to 500 in one
		// query, and loadDataLimit then slices the page in memory.
		if ("true".equals(isPager) && null != dlo.getDataLimitEnable() && dlo.getDataLimitEnable()) {
			pagemap.put("start", 1);
			pagemap.put("end", dlo.getDataLimitMax());
			resMap = loadDataLimit(param, pagemap, TEMPO_GRID_SUBDATA_LABEL_KEY);
		} else {
			// Without a limit the request's own page bounds reach the query unchanged.
			resMap = loadDataNoLimit(param, pagemap, TEMPO_GRID_SUBDATA_LABEL_KEY);
		}
		return resMap;
	}

	/**
	 * 未选启用分页直接全量加载，选中启用分页但未选最无数据上限全量加载
	 *
	 * @param param
	 * @param pagemap
	 * @return
	 */
	private Map<String, Object> loadDataNoLimit(Map<String, Object> param, Map<String, Integer> pagemap, String subLabel) {
		// The cast requires chartParams to be a String; a missing key and the literal text "null"
		// both return a null body.
		String json = (String) param.get("chartParams");
		if (json == null || "null".equals(json)) {
			return null;
		}
		ChartParams chartParams = (ChartParams) JSONUtils.json2JavaBean(json, ChartParams.class);

		// 预处理参数，是否格式化，空值等填写
		GridUtils.paramPreDeal(chartParams.getColumns(), param);
		Dataset dt = chartParams.getDataset();
		// The data source is resolved by code, so each query runs against the dataset's configured
		// source.
		DataSourceModel dataSource = permSerivce.getDataSourceByCode(dt.getDsId());

		// Runs one paged query; cr carries the grid, its result type and the list of executed
		// steps.
		ChartDataResult cr = ChartDataUtil.buildDataGridByPage(chartParams, dataSource, pagemap);

		// With no data, a no-data response is built but still carries the execution trace.
		if (cr.getData() == null) {
			Map<String, Object> map = GridUtils.buildNoDataRes(cr);
			clearAllProcess(cr,param);
			map.put("_process",cr.getProcessList());
			return map;
		}

		TempoDataGrid df = (TempoDataGrid) cr.getData();
		Map<String, Object> footDf = new HashMap<String, Object>();
		// A footer is built only when columns are not turned into rows and isFooterrow is "true".
		// It is a separate query whose "_process" is merged into cr, so the trace shows both
		// queries.
		if (!"true".equals(String.valueOf(param.get("colToRow")))
				&& "true".equals(String.valueOf(param.get("isFooterrow")))) {
			footDf = gridService.buildFooterData(json, dataSource);
			if(footDf.get("_process")!=null){
				cr.addProccess(footDf.get("_process"));
			}
		}
		// Its result is passed to buildResMap as the record count; a null result ends the request
		// with a null body.
		Object records = GridUtils.recordHandle(param, chartParams, dataSource, df, cr);
		if (records == null) {
			return null;
		}
		// 添加小计
		df = GridUtils.addSubTotalData(chartParams, param, df, dataSource, cr, subLabel);
		// Combines page bounds, query result, grid, footer and record count into the response map.
		HashMap<String, Object> map = GridUtils.buildResMap(pagemap, cr, df, footDf, records);
		clearAllProcess(cr,param);
		map.put("_process",cr.getProcessList());
		return map;
	}

	/**
	 * 启用分页并且选中最大上限加载，已经在调用改方法前判断，传入参数pagemap
	 * 
	 */
	private Map<String, Object> loadDataLimit(Map<String, Object> param, Map<String, Integer> pagemap, String subLabel) {
		// String.valueOf turns a missing key into "null", which the second test catches.
		String chartParamsJson = String.valueOf(param.get("chartParams"));
		if (chartParamsJson == null || "null".equals(chartParamsJson)) {
			return null;
		}
		ChartParams chartParams = (ChartParams) JSONUtils.json2JavaBean(chartParamsJson, ChartParams.class);
		// 预处理参数，是否格式化，空值等填写
		GridUtils.paramPreDeal(chartParams.getColumns(), param);
		Dataset dt = chartParams.getDataset();
		DataSourceModel dataSource = permSerivce.getDataSourceByCode(dt.getDsId());
		// Here pagemap holds rows 1..dataLimitMax set by loadData, so the whole capped set comes
		// back in one query.
		ChartDataResult cr = ChartDataUtil.buildDataGridByPage(chartParams, dataSource, pagemap);
		if (cr.getData() == null) {
			Map<String, Object> map = GridUtils.buildNoDataRes(cr);
			clearAllProcess(cr,param);
			map.put("_process",cr.getProcessList());
			return map;
		}
		TempoDataGrid tdg = (TempoDataGrid) cr.getData();
		// A provisional count that is replaced once subtotal rows are added.
		Object records = tdg.size();
		// 判断是否有脚注，如果有，构建脚注
		Map<String, Object> footDf = new HashMap<String, Object>();
		// 当列转行的时候没有脚注
		if (!"true".equals(String.valueOf(param.get("colToRow")))
				&& "true".equals(String.valueOf(param.get("isFooterrow")))) {
			footDf = gridService.buildFooterData(chartParamsJson, dataSource);
			// 将脚注的执行过程加入结果中
			cr.addProccess(footDf.get("_process"));
		}
		// 添加小计
		tdg = GridUtils.addSubTotalData(chartParams, param, tdg, dataSource, cr, subLabel);
		// The count includes subtotal rows, e.g. 500 data rows plus 20 subtotals report 520
		// records to the pager.
		records = tdg.size();
		// Picks the rows described by pagemap out of the full capped grid, so paging happens in
		// memory rather than in SQL.
		TempoDataGrid df = GridUtils.subDataGrid(pagemap, tdg);
		// 返回给前台的数据
		HashMap<String, Object> map = GridUtils.buildResMap(pagemap, cr, df, footDf, records);
		clearAllProcess(cr,param);
		map.put("_process",cr.getProcessList());
		return map;
	}

	/**
	 * 为表单数据导出做的准备工作
	 */
	@ResponseBody
	@RequestMapping(value = "/uploadData", method = { RequestMethod.POST })
	public void uploadData(HttpServletRequest request, HttpServletResponse response) {
		// 获取前台用户填写的参数
		Map<String, Object> userMapParams = (Map<String, Object>) JSONUtils
				.json2JavaBean(request.getParameter("userParams"), HashMap.class);
		// 格式化参数
		String formatOpts = request.getParameter("formatOpts");
		// formatOpts may be absent; a null map is tolerated later by the null check before
		// setMeasureFormatOpts.
		Map<String, Object> measureFormatOpts = (Map<String, Object>) JSONUtils.json2JavaBean(formatOpts, HashMap.class);
		Boolean isPagerShow = false;
		Boolean isDataLimit = false;
		// The casts require both flags to arrive as JSON booleans; a missing flag later fails when
		// it is unboxed in the branch test.
		isPagerShow = (Boolean) userMapParams.get("isPagerShow");
		isDataLimit = (Boolean) userMapParams.get("isDataLimit");
		ChartParams chartParams = (ChartParams) JSONUtils.json2JavaBean(request.getParameter("chartParams"), ChartParams.class);
		// Downloads run with the reload-cache flag turned off on the chart parameters.
		chartParams.setReloadCache(false);
		// Not paged, or paged with a cap, goes to the in-memory path bounded by
		// buildDownloadLimitPager, e.g. isPagerShow false gives no cap unless a platform limit
		// applies. Paged without a cap streams every row through a result set.
		if (!isPagerShow || (isPagerShow && isDataLimit)) {
			// 未启用分页，或启用分页并选中限制最大显示数量
			downloadDataLimit(request, response, userMapParams, measureFormatOpts, I18nUtils.getMessage("grid.subtotal"), chartParams);
		} else {
			// 选启用分页并未选最大显示数量
			downloadDataNoLimit(request, response, userMapParams, measureFormatOpts, chartParams);
		}
	}

	/**
	 * 将表格显示的所有数据离线下载
	 * @param data        包含 时间，标题等信息
	 * @param request
	 * @param response
	 */

	@ResponseBody
	@RequestMapping(value = "/downloadDataOffLine", method = { RequestMethod.POST })
	public void downloadDataOffLine(@RequestParam Map<String, Object> data, HttpServletRequest request,
									HttpServletResponse response) {
		// 获取前台用户填写的参数
		Map<String, Object> userMapParams = (Map<String, Object>) JSONUtils.json2JavaBean(String.valueOf(data.get("userParams")), HashMap.class);
		// 格式化参数
		String formatOpts = String.valueOf(data.get("formatOpts"));
		// The same parsing as uploadData, but userParams and formatOpts come from the bound
		// request map, while chartParams still comes from the raw request parameter.
		Map<String, Object> measureFormatOpts = (Map<String, Object>) JSONUtils.json2JavaBean(formatOpts, HashMap.class);
		Boolean isPagerShow = false;
		Boolean isDataLimit = false;
		isPagerShow = (Boolean) userMapParams.get("isPagerShow");
		isDataLimit = (Boolean) userMapParams.get("isDataLimit");
		ChartParams chartParams = (ChartParams) JSONUtils.json2JavaBean(request.getParameter("chartParams"), ChartParams.class);
		chartParams.setReloadCache(false);
		// Routes the same way as uploadData; both offline variants write a file under a generated
		// id and record it instead of sending it in the response.
		if (!isPagerShow || (isPagerShow && isDataLimit)) {
			// 未启用分页，或启用分页并选中限制最大显示数量
			downloadDataOffLineLimit(data, request, response, userMapParams, measureFormatOpts, I18nUtils.getMessage("grid.subtotal"), chartParams);
		} else {
			// 选启用分页并未选最大显示数量
			downloadDataOffLineNoLimit(data, request, response, userMapParams, measureFormatOpts, chartParams);
		}
	}

	/**
	 * Streams the query's result set into a workbook file identified by a new UUID, adds the
	 * footer, records the file through gridService and logs success or failure.
	 */
	private void downloadDataOffLineNoLimit(Map<String, Object> data, HttpServletRequest request, HttpServletResponse response, Map<String, Object> userMapParams, Map<String, Object> measureFormatOpts, ChartParams chartParams) {
		// Serialized before the column preprocessing below; this is the JSON that uploadFootData
		// receives.
		String json = JSONUtils.object2String(chartParams);
		Dataset dt = chartParams.getDataset();
		List<SceneColumn> sceneColumn = chartParams.getColumns();
		// 预处理参数，是否格式化，空值等填写
		GridUtils.paramPreDeal(sceneColumn, userMapParams);
		// 得到列在title菜单中对应的中文名
		List<String> colAliasNameList = GridUtils.getColAliasList(sceneColumn);

		DataSourceModel dataSource = permSerivce.getDataSourceByCode(dt.getDsId());
		TempoResource tempoResource = resourceService.getResourceById(chartParams.getAppId());
		// fileName must be present: calling toString on a missing value throws before the try
		// block, so no failure log is written in that case.
		String fileName = data.get("fileName").toString();
		boolean isOffline = true;

		Map<String, Object> colSubtotal = new HashMap<String, Object>();
		if (userMapParams.containsKey("colSubtotal")) {
			colSubtotal = (Map<String, Object>) userMapParams.get("colSubtotal");
		}

		// columnMapping中包含新增的subtotal
		GridUtils.updateColumnMapping(sceneColumn, colSubtotal);
		// Compared as a string, so a missing colToRow means false here, whereas
		// downloadDataNoLimit casts it to Boolean.
		Boolean colToRow = "true".equals(String.valueOf(userMapParams.get("colToRow")));
		// 只有在不是列转行的时候脚注数据才会赋值，否则一直为空
		Boolean footerrow = "true".equals(String.valueOf(userMapParams.get("footerrow"))) && !colToRow;
		// 初始化数据库字段别名，用于执行sql
		List<String> sourceNames = new ArrayList<String>();
		// 初始化数据库字段别名，用于取to_excel后的值
		List<String> keys = new ArrayList<String>();
		// 将所有的measure所有参数放到一个列表里用于format
		List<Map<String, String>> measureList = new ArrayList<Map<String, String>>();
		// Fills sourceNames, keys and measureList in place from the scene columns.
		GridUtils.getMeasureList(sourceNames, keys, sceneColumn, colToRow, measureList);
		// 当列转行的时候，dataSort, colAlias和charName是个左右结构，行名字需要放到最后，所以需要把charName和colAlias放到sourceNames里
		if (colToRow) {
			// With colToRow, charName and valueName must be present, or toString throws.
			sourceNames.add(userMapParams.get("charName").toString());
			sourceNames.add(userMapParams.get("valueName").toString());
		}
		// Declared outside the try block so the finally block can close whatever was opened.
		IConnection connection = null;
		IResultSet rs = null;
		IStatement st = null;
		JSONToExcelExporter jee = JSONToExcelExporter.newInstance();
		// 传入measure格式化参数
		if (null != measureFormatOpts) {
			jee.setMeasureFormatOpts(measureFormatOpts);
		}
		CellFormatService cellFormatService = new CellFormatService();
		// 赋值cellFormatService
		jee.setCellFormatService(cellFormatService);
		// 赋值别名
		jee.setColAliasName(colAliasNameList);
		try {
			// 加入队列
			QueueUtil.queue.put(jee);
			// The id names the offline file and links it to the record saved by saveDataToFile.
			String fileId = UUID.randomUUID().toString();
			// needPage false means only a platform limit can cap the rows (rows
			// 1..maxDownloadDataNum); otherwise the pager is null and the whole result is read.
			Map<String, Object> buildRsByPage = ChartDataUtil.buildRsByPage(chartParams, dataSource,buildLimitPagerByPlatform(userMapParams, false));
			// The returned map carries the connection, result set, statement and dictionary data
			// under the keys conn, rs, st and dicData.
			connection = (IConnection) buildRsByPage.get("conn");
			rs = (IResultSet) buildRsByPage.get("rs");
			st = (IStatement) buildRsByPage.get("st");
			Map<String, Map<String, String>> dicData = (Map<String, Map<String, String>>) buildRsByPage.get("dicData");

			// Without a connection or result set no rows are written, but the footer and the
			// workbook are still produced.
			if (null != connection && null != rs) {
				// 无列转行的情况下，重新获取下colSubtotal
				if (!colToRow) {
					List<String> colAliasNames = GridUtils.getSubtotalCols(null, colSubtotal);
					Map<String, Object> subinfo = GridUtils.getSubinfo(chartParams, dataSource, userMapParams,
							colAliasNames, null);
					// isOffline true together with fileId makes the exporter write into the file
					// named by the id rather than into the response.
					GridUtils.uploadDataNotColToRow(keys, rs, subinfo, userMapParams, jee, request, response, isOffline,
							fileId, dicData);
				} else {
					GridUtils.uploadDataColToRow(keys, measureList, rs, chartParams, userMapParams, jee, request,
							response, isOffline, fileId, dicData);
				}
			}
			//插入脚注信息
			gridService.uploadFootData(json, dataSource, colAliasNameList, footerrow, jee, request, response,
					isOffline, fileId);
			// 获取表的title,目前没有选表用了所有表
			List<DataTable> tables2 = chartParams.getDataset().getTables();
			List<String> tableTitles = new ArrayList<String>();
			for (int i = 0; i < tables2.size(); i++) {
				DataTable dataTable = tables2.get(i);
				tableTitles.add(dataTable.getTitle());
			}
			// The book is still null when nothing created it, e.g. no rows at all; creating it
			// here lets the close below produce a valid file.
			if(jee.getBook()==null) {
				jee.createWb(request, response, isOffline, fileId);
			}
			// 结束工作簿
			jee.writeAndCloseWbAndOs();
			// 信息打入文件管理表tempo_fpfile
			gridService.saveDataToFile(request,chartParams,fileName,fileId,tableTitles);
			// 保存着埋点到数据平台
			LogMessage logM = new LogMessage(
					Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.grid_tip1"),
							new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams), fileName}),
					null, "1", "logmanagement.funcmodule_download_data", "0", 0);
			// 保存到数据库
			LogServiceFacade.noteDataPortalLog(logM);
		} catch (Exception e) {
			// 保存下载失败的埋点到数据平台
			LogMessage logM = new LogMessage(
					Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.grid_tip2"),
							new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams), fileName}),
					null, "0", "logmanagement.funcmodule_download_data", "0", 0);
			LogServiceFacade.noteDataPortalLog(logM);
			e.printStackTrace();
			// Offline requests answer with status 500 directly, without checking whether the
			// response is committed.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

		} finally {
			try {
				// Errors while closing are ignored so the queue entry is still released.
				GridUtils.closeConn(connection, rs, st);
			} catch (Exception e2) {
			}
			try {
				// take is called only when the queue has an entry, so it does not wait on an empty
				// queue.
				if (QueueUtil.queue.size() > 0) {
					QueueUtil.queue.take();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 启用分页并开启最大显示数据量的限制的前提下离线下载
	 * @param data     包含 时间，标题等信息
	 * @param request
	 * @param response
	 * @param userMapParams
	 */
	private void downloadDataOffLineLimit(Map<String, Object> data, HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> userMapParams, Map<String, Object> measureFormatOpts, String subLabel, ChartParams chartParams) {
		// Looked up before the try block so both the success and the failure log can name the
		// scene.
		TempoResource tempoResource = resourceService.getResourceById(chartParams.getAppId());
		String fileName = data.get("fileName").toString();
		String fileId = UUID.randomUUID().toString();
		boolean isOffline = true;
		try {
			JSONToExcelExporter jee = JSONToExcelExporter.newInstance();
			// 传入measure格式化参数
			if (null != measureFormatOpts) {
				jee.setMeasureFormatOpts(measureFormatOpts);
			}
			CellFormatService cellFormatService = new CellFormatService();
			// 赋值cellFormatService
			jee.setCellFormatService(cellFormatService);
			// 加入队列
			QueueUtil.queue.put(jee);
			// Loads the capped grid into memory and writes it into the file named by fileId,
			// because isOffline is true.
			downloadDataToExcel(request, response, userMapParams, chartParams, fileId, isOffline, jee, subLabel);
			// 信息打入文件管理表tempo_fpfile
			saveFileInfo(request,chartParams,fileName,fileId);
			// 保存着埋点到数据平台
			LogMessage logM = new LogMessage(
					Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.grid_tip1"),
							new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams), fileName}),
					null, "1", "logmanagement.funcmodule_download_data", "0", 0);
			LogServiceFacade.noteDataPortalLog(logM);
		} catch (Exception e) {
			// 保存下载失败的埋点到数据平台
			LogMessage logM = new LogMessage(
					Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.grid_tip2"),
							new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams), fileName}),
					null, "0", "logmanagement.funcmodule_download_data", "0", 0);
			LogServiceFacade.noteDataPortalLog(logM);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			try {
				if (QueueUtil.queue.size() > 0) {
					QueueUtil.queue.take();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 保存文件信息
	 * @param request
	 * @param chartParams
	 * @param fileName
	 * @param fileId
	 */
	private void saveFileInfo(HttpServletRequest request, ChartParams chartParams, String fileName, String fileId) {
		// 获取表的title,目前没有选表用了所有表
		List<DataTable> dataSetTables = chartParams.getDataset().getTables();
		// The titles of every table in the dataset are collected, in table order.
		List<String> tableTitles = new ArrayList<String>();
		for (int i = 0; i < dataSetTables.size(); i++) {
			DataTable dataTable = dataSetTables.get(i);
			tableTitles.add(dataTable.getTitle());
		}
		// Stores the download as a file record tied to fileId, together with those table titles.
		gridService.saveDataToFile(request,chartParams,fileName,fileId,tableTitles);
	}

	/**
	 * 判断当前并发下载是否已满 Y 没满，允许下载，N已满，不允许下载
	 * 
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/isAlowedDownload", method = { RequestMethod.POST })
	public String isAlowedDownload(HttpServletRequest request, HttpServletResponse response) {
		// Answers "N" when the shared download queue is full and "Y" otherwise.
		if (QueueUtil.isFull()) {
			return "N";
		}
		return "Y";
	}

	/**
	 * 启用分页没有选最大数据量的时候的下载全部元祖
	 * @param request
	 * @param response
	 * @param userMapParams 用户的所有输入参数
	 * @param measureFormatOpts 格式化参数
	 * @param chartParams
	 */
	private void downloadDataNoLimit(HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> userMapParams, Map<String, Object> measureFormatOpts, ChartParams chartParams) {
		// Serialized before paramPreDeal and updateColumnMapping run; this JSON is what
		// uploadFootData receives.
		String json = JSONUtils.object2String(chartParams);
		// 预处理参数，是否格式化，空值等填写
		GridUtils.paramPreDeal(chartParams.getColumns(), userMapParams);
		Dataset dt = chartParams.getDataset();
		DataSourceModel dataSource = permSerivce.getDataSourceByCode(dt.getDsId());
		TempoResource tempoResource = resourceService.getResourceById(chartParams.getAppId());
		List<SceneColumn> sceneColumn = chartParams.getColumns();
		// 得到列在title菜单中对应的中文名
		List<String> colAliasNameList = GridUtils.getColAliasList(sceneColumn);
		Map<String, Object> colSubtotal = new HashMap<String, Object>();
		if (userMapParams.containsKey("colSubtotal")) {
			colSubtotal = (Map<String, Object>) userMapParams.get("colSubtotal");
		}
		// columnMapping中包含新增的subtotal
		GridUtils.updateColumnMapping(sceneColumn, colSubtotal);
		// 初始化数据库字段别名，用于执行sql
		List<String> sourceNames = new ArrayList<String>();
		// 初始化数据库字段别名，用于取to_excel后的值
		List<String> keys = new ArrayList<String>();
		// Here colToRow and footerrow must be JSON booleans; a missing value throws when unboxed.
		Boolean colToRow = (Boolean) userMapParams.get("colToRow");
		// 只有在不是列转行的时候脚注数据才会赋值，否则一直为空
		Boolean footerrow = (Boolean) userMapParams.get("footerrow") && !colToRow;
		// 将所有的measure所有参数放到一个列表里用于format
		List<Map<String, String>> measureList = new ArrayList<Map<String, String>>();
		GridUtils.getMeasureList(sourceNames, keys, sceneColumn, colToRow, measureList);
		// 当列转行的时候，dataSort, colAlias和charName是个左右结构，行名字需要放到最后，所以需要把charName和colAlias放到sourceNames里
		if (colToRow) {
			// With colToRow, charName and valueName must be present, or toString throws.
			sourceNames.add(userMapParams.get("charName").toString());
			sourceNames.add(userMapParams.get("valueName").toString());
		}
		IConnection connection = null;
		IResultSet rs = null;
		IStatement st = null;
		JSONToExcelExporter jee = JSONToExcelExporter.newInstance();
		// 传入measure格式化参数
		if (null != measureFormatOpts) {
			jee.setMeasureFormatOpts(measureFormatOpts);
		}
		CellFormatService cellFormatService = new CellFormatService();
		// 赋值cellFormatService
		jee.setCellFormatService(cellFormatService);
		// 赋值别名
		jee.setColAliasName(colAliasNameList);
		try {
			// 加入队列
			QueueUtil.queue.put(jee);
			// needPage false: rows are capped only by a platform limit, otherwise the whole result
			// is streamed.
			Map<String, Object> buildRsByPage = ChartDataUtil.buildRsByPage(chartParams, dataSource,buildLimitPagerByPlatform(userMapParams, false));
			connection = (IConnection) buildRsByPage.get("conn");
			rs = (IResultSet) buildRsByPage.get("rs");
			st = (IStatement) buildRsByPage.get("st");
			Map<String, Map<String, String>> dicData = (Map<String, Map<String, String>>) buildRsByPage.get("dicData");
			if (null != connection && null != rs) {
				// 无列转行的情况下，重新获取下colSubtotal
				if (!colToRow) {
					List<String> colAliasNames = GridUtils.getSubtotalCols(null, colSubtotal);
					Map<String, Object> subinfo = GridUtils.getSubinfo(chartParams, dataSource, userMapParams,
							colAliasNames, null);
					// false and null make the exporter work toward the response instead of a
					// stored file.
					GridUtils.uploadDataNotColToRow(keys, rs, subinfo, userMapParams, jee, request, response, false, null,
							dicData);
				} else {
					GridUtils.uploadDataColToRow(keys, measureList, rs, chartParams, userMapParams, jee, request,
							response, false, null, dicData);
				}
			}
			// Closed right after the rows are read, so the connection is not held during the
			// footer query; the finally block calls closeConn again and ignores any error.
			GridUtils.closeConn(connection, rs, st);
			//插入脚注信息
			gridService.uploadFootData(json, dataSource, colAliasNameList, footerrow, jee, request, response, false,
					null);
			// Creates an empty workbook when no rows were written, so the close and zip steps
			// still have a book to work on.
			if(jee.getBook()==null) {
				jee.createWb(request, response, false, null);
			}
			// 结束工作簿
			jee.writeAndCloseWbAndOs();
			// 在流关闭的情况下下载文件
			jee.zipFileAndDownload(request, response);
			// 保存着埋点到数据平台
			LogMessage logM = new LogMessage(
					Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.grid_tip3"),
							new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams)}),
					null, "1", "logmanagement.funcmodule_download_data", "0", 0);
			LogServiceFacade.noteDataPortalLog(logM);
		} catch (Exception e) {
			// 保存下载失败的埋点到数据平台
			LogMessage logM = new LogMessage(
					Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.grid_tip4"),
							new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams)}),
					null, "0", "logmanagement.funcmodule_download_data", "0", 0);
			LogServiceFacade.noteDataPortalLog(logM);
			e.printStackTrace();
			// The zip may already be streaming to the client, and a status change after commit has
			// no effect.
			if (!response.isCommitted()) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}

		} finally {
			try {
				GridUtils.closeConn(connection, rs, st);
			} catch (Exception e2) {
			}
			try {
				if (QueueUtil.queue.size() > 0) {
					QueueUtil.queue.take();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The temporary file is checked and removed on both success and failure.
			jee.validAndDeleteTempFile();
		}
	}

	/**
	 * 启用分页并开启最大数量的限制的前提下的下载元祖
	 * @param request
	 * @param response
	 * @param userMapParams 用户的所有输入参数
	 * @param measureFormatOpts 格式化参数
	 * @param subLabel
	 * @param chartParams
	 */
	private void downloadDataLimit(HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> userMapParams, Map<String, Object> measureFormatOpts, String subLabel, ChartParams chartParams) {
		TempoResource tempoResource = resourceService.getResourceById(chartParams.getAppId());

		// A null fileId with isOffline false makes the workbook go to a temporary location, which
		// is then zipped into the response.
		String fileId = null;
		boolean isOffline = false;
		JSONToExcelExporter jee = JSONToExcelExporter.newInstance();
		try {
			// 传入measure格式化参数
			if (null != measureFormatOpts) {
				jee.setMeasureFormatOpts(measureFormatOpts);
			}
			CellFormatService cellFormatService = new CellFormatService();
			// 赋值cellFormatService
			jee.setCellFormatService(cellFormatService);
			// 加入队列
			QueueUtil.queue.put(jee);
			// Loads the capped grid into memory and writes and closes the workbook before the zip
			// step.
			downloadDataToExcel(request, response, userMapParams, chartParams, fileId, isOffline, jee, subLabel);
			// 在流关闭的情况下下载文件
			jee.zipFileAndDownload(request, response);
			// The success and failure messages are built inline with the scene name, not from a
			// message key.
			LogMessage logM = new LogMessage(
					"下载[" + NoteBuryingUtils.getSceneName(tempoResource, chartParams) + "]列表数据成功", null, "1",
					"logmanagement.funcmodule_download_data", "0", 0);
			// 保存到数据库
			LogServiceFacade.noteDataPortalLog(logM);
		} catch (Exception e) {
			// 保存下载失败的埋点到数据平台
			LogMessage logM = new LogMessage(
					"下载[" + NoteBuryingUtils.getSceneName(tempoResource, chartParams) + "]列表数据失败", null, "0",
					"logmanagement.funcmodule_download_data", "0", 0);
			LogServiceFacade.noteDataPortalLog(logM);
			e.printStackTrace();
			// Status 500 is set only while the response is still uncommitted.
			if (!response.isCommitted()) {
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			try {
				if (QueueUtil.queue.size() > 0) {
					QueueUtil.queue.take();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// Removes the temporary workbook whether or not the download succeeded.
			jee.validAndDeleteTempFile();
		}

	}

	/**
	 * 将tdg数据转化为excel
	 * @param request
	 * @param response
	 * @param userMapParams 下载的参数
	 * @param chartParams
	 * @param fileId
	 * @param isOffline   是否为异步下载
	 * @param jee         格式化参数
	 * @param subLabel    合计标签
	 */
	private void downloadDataToExcel(HttpServletRequest request, HttpServletResponse response,
			Map<String, Object> userMapParams, ChartParams chartParams, String fileId, boolean isOffline,
			JSONToExcelExporter jee, String subLabel) {
		// 得到别名，由于to_excel函数中取值为别名，故此处只需取别名
		List<String> keys = GridUtils.getColAliasList(chartParams.getColumns());
		// The aliases serve both as column headers and as the keys used to read cell values from
		// each row.
		jee.setColAliasName(keys);

		Dataset dt = chartParams.getDataset();
		DataSourceModel dataSource = permSerivce.getDataSourceByCode(dt.getDsId());

		// needPage true: a platform limit wins, else the grid settings decide; a null pager means
		// a full, unpaged query.
		Map<String, Integer> pager = buildLimitPagerByPlatform(userMapParams, true);
		ChartDataResult cr = null;
		if (pager == null) {
			cr = ChartDataUtil.buildDataGrid(chartParams, dataSource);
		} else {
			cr = ChartDataUtil.buildDataGridByPage(chartParams, dataSource, pager);
		}

		// Starts as an empty grid and is replaced by the query result when the query succeeds.
		TempoDataGrid df = new TempoDataGrid();

		// A result of type "error" throws IllegalStateException, which each caller catches to log
		// the failure and set status 500.
		if (!"error".equals(cr.getType())) {
			df = (TempoDataGrid) cr.getData();

			Boolean colToRow = (Boolean) userMapParams.get("colToRow");
			// footerrow is false whenever colToRow is true, so columns turned into rows never get
			// a footer.
			Boolean footerrow = (Boolean) userMapParams.get("footerrow") && !colToRow;
			// The footer is copied into a TreeMap, so the appended row's entries are ordered by
			// key.
			TreeMap<String, Object> footDfMap = new TreeMap<>();
			if (footerrow) {
				Map<String, Object> footDf = gridService.buildFooterData(request.getParameter("chartParams"),
						dataSource);
				footDfMap.putAll(footDf);
			}
			// 添加小计
			String subTotalTop = String.valueOf(userMapParams.get("subTotalTop"));
			Map<String, Object> colSubtotalMap = (Map<String, Object>) userMapParams.get("colSubtotal");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("subTotalTop", subTotalTop);
			String colSubtotal = JSONUtils.object2String(colSubtotalMap);
			params.put("colSubtotal", colSubtotal);
			df = GridUtils.addSubTotalData(chartParams, params, df, dataSource, null, subLabel);
			// The footer map is appended as the last row; when footerrow is false this row is an
			// empty map.
			df.add(footDfMap);
		} else {
			throw new IllegalStateException("grid data query failed");
		}
		// 将tdg存入excel
		GridUtils.downloadDfToExcel(df, keys, jee, request, response, isOffline, fileId);
		// Finishes and closes the workbook; callers then either zip it into the response or save
		// the file record.
		jee.writeAndCloseWbAndOs();
	}

	/**
	 * A platform limit takes priority over the grid settings. For example, hasPlatformLimit "true"
	 * with maxDownloadDataNum "1000" gives rows 1..1000, while "abc" makes parsing fail and
	 * returns null, meaning no cap.
	 */
	private Map<String, Integer> buildLimitPagerByPlatform(Map<String, Object> userMapParams, Boolean needPage) {
		// 获取仪表盘/门户下载数据
		Boolean hasPlatformLimit = Boolean.parseBoolean(String.valueOf(userMapParams.get("hasPlatformLimit")));
		if (hasPlatformLimit && userMapParams != null && userMapParams.get("maxDownloadDataNum") != null
				&& !String.valueOf(userMapParams.get("maxDownloadDataNum")).trim().equals("")) {
			Map<String, Integer> pager = new HashMap<String, Integer>();
			pager.put("start", 1);
			try {
				int maxNum = Integer.parseInt(String.valueOf(userMapParams.get("maxDownloadDataNum")));
				pager.put("end", maxNum);
			} catch (Exception e) {
				pager = null;
			}
			return pager;
		} else if (needPage) {
			return buildDownloadLimitPager(userMapParams);
		} else {
			return null;
		}
	}

	/**
	 * 生成limit
	 * 
	 * @param userMapParams
	 * @return
	 */
	private Map<String, Integer> buildDownloadLimitPager(Map<String, Object> userMapParams) {
		Map<String, Integer> pager = new HashMap<String, Integer>();
		String dataLimitMaxStr = String.valueOf(userMapParams.get("dataLimitMax"));
		String numPerPageStr = String.valueOf(userMapParams.get("numPerPage"));
		String isPagerShowStr = String.valueOf(userMapParams.get("isPagerShow"));
		String isDataLimitStr = String.valueOf(userMapParams.get("isDataLimit"));
		// Both numbers are parsed before the branch, so numPerPage and dataLimitMax must be
		// numeric even when the result does not use them; otherwise NumberFormatException is
		// thrown.
		int numPerPage = Integer.parseInt(numPerPageStr);
		int dataLimitMax = Integer.parseInt(dataLimitMaxStr);
		Boolean isPagerShow = Boolean.parseBoolean(isPagerShowStr);
		Boolean isDataLimit = Boolean.parseBoolean(isDataLimitStr);
		pager.put("start", 1);
		// For example, isPagerShow true, isDataLimit true and dataLimitMax 200 give rows 1..200;
		// isPagerShow false returns null, which means a full query.
		if (isPagerShow && isDataLimit) {
			pager.put("end", dataLimitMax);
		} else if (!isPagerShow) {
			return null;
		} else {
			// Paged without a cap: only the first page's size is used, e.g. numPerPage 20 gives
			// rows 1..20.
			pager.put("end", numPerPage);
		}
		return pager;
	}


	/**
	 * 获取下载前需要校验的配置
	 */
	@RequestMapping(value = "/beforeDownloadParams", method = { RequestMethod.POST })
	@ResponseBody
	public Map<String, Object> beforeDownloadParams(HttpServletRequest request) {
		// The lookup matches by key pattern, so similar keys may be returned; the loop keeps only
		// an exact key match.
		List<ConfigBean> list = configManagerService.listConfigLikeKey(TEMPO_GRID_DOWNLOAD_MAX_NUM_KEY);
		Map<String, Object> res = new HashMap<String, Object>();
		if (list != null && list.size() > 0) {
			String value = null;
			try {
				for (int i = 0; i < list.size(); i++) {
					ConfigBean configBean = list.get(i);
					if (configBean != null && configBean.getKey() != null
							&& configBean.getKey().equals(TEMPO_GRID_DOWNLOAD_MAX_NUM_KEY)) {
						// The first exact match wins and its value is trimmed; a null value
						// throws, the error is ignored and value stays null.
						value = configBean.getValue().trim();
						break;
					}
				}
			} catch (Exception e) {
			}
			// gridDownloadMaxNum is present only when the lookup found entries, and it can still
			// be null.
			res.put("gridDownloadMaxNum", value);
		}

		// Carries the same Y/N answer as isAlowedDownload: "N" when the queue is full, "Y"
		// otherwise.
		if (QueueUtil.isFull())
			res.put("queueIsFull", "N");
		else
			res.put("queueIsFull", "Y");
		return res;
	}

}

/*
 * Serves chart data for scene charts over HTTP: it loads chart data, returns tabular view data,
 * pages ungrouped detail rows, and exports data as CSV, either streamed to the response or written
 * to temp files recorded as offline downloads. Each endpoint picks the chart's service bean from
 * the node type through getService, and takes its row limit from the subclass's getLimit unless
 * userParams carries udfDataPointNum. The detail endpoints build a VModel from the chart params,
 * switch grouping off, map alias names back to source names and run the generated SQL directly.
 * Column names and titles come from the non-filter scene columns. Barline legend results have
 * their series keys renamed before they are turned into a table, and every CSV cell passes through
 * commaHandle.
 */
package com.valdarex.tempo.chart.component.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.IChartBaseService;
import com.valdarex.tempo.chart.component.util.NoteBuryingUtils;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;
import com.valdarex.tempo.designer.bicommon.dataset.builder.DataSetBuilder;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataColumn;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataSourceInfo;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataSourceSet;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.utils.DSUtil;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.oda.IConnection;
import com.valdarex.tempo.oda.IResultMetaData;
import com.valdarex.tempo.oda.IResultSet;
import com.valdarex.tempo.oda.IStatement;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Dimension;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.Measure;
import com.valdarex.tempo.sql.model.core.SqlResult;
import com.valdarex.tempo.sql.model.core.VModel;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.util.DataUtil;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.MupBeanUtils;
import com.valdarex.tempo.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Subclasses supply the default row limit through getLimit and may override
 * afterLoadDataCustomHandler and showExecuteProcess. The service for each request is a bean named
 * after the chart's node type, so every node type served here needs a matching "<nodeType>Service"
 * bean.
 */
public abstract class ChartBaseController {

    /**
     * Written to only by loadData, when loading fails; the other endpoints print their stack
     * traces instead.
     */
    private Logger logger = Logger.getLogger(ChartBaseController.class);

    /**
     * Looks up the TempoResource for the chart's app id, so the download endpoints can put the
     * scene name into their success and failure log entries.
     */
    @Autowired
    protected IResourceService resourceService;

    /**
     * 获取场景图形数据:img data
     *
     * @return
     */
    @RequestMapping(value = "/loadData", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams, HttpServletRequest request) {
        // Holds either the service result or, after a failure, a substitute error result, so the
        // method returns a ChartDataResult rather than throwing.
        ChartDataResult result = null;
        try {
            // 获取数据
            result = getService(chartParams).getData(chartParams, userParams, getLimitByUdf(userParams, getLimit()));
            // 处理数据
            afterLoadData(chartParams, userParams, result);
        } catch (Exception e) {
            // Any exception from the service lookup, the query or the post-processing ends up
            // here. It becomes a result of type "error" whose msg is the exception message, so the
            // client gets the failure in the normal response body instead of as an HTTP error.
            result = new ChartDataResult();
            result.setType("error");
            result.setMsg(e.getMessage());
            logger.info("图形" + chartParams.getNodeType() + "加载数据异常:"+e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取数据之后处理
     *
     * @Description:
     * @param chartParams
     * @param userParams
     * @param result
     */
    private void afterLoadData(ChartParams chartParams, Object userParams, ChartDataResult result) {
        // The SQL trace is stripped before the custom hook runs, so an override of
        // afterLoadDataCustomHandler sees the result exactly as the client will receive it.
        clearAllProcess(result, userParams);
        // This is the extension point for subclasses. The default implementation does nothing.
        afterLoadDataCustomHandler(chartParams, userParams, result);
    }

    /**
     * 自定义处理
     *
     * @Description:
     * @param chartParams
     * @param userParams
     * @param result
     */
    protected void afterLoadDataCustomHandler(ChartParams chartParams, Object userParams, ChartDataResult result) {

    }

    /**
     * 移除执行sql过程 如果不展示执行sql
     *
     * @Description:
     * @param result
     */
    public void clearAllProcess(ChartDataResult result, Object userParams) {
        // 隐藏执行sql
        if (!showExecuteProcess(userParams)) {
            // Removes the recorded execution process (the SQL run) from the result unless a
            // request flag or the system cache turns tracing on.
            result.clearAllProcess();
        }
    }

    /**
     * 是否展示执行sql过程
     *
     * @Description:
     * @return
     */
    protected boolean showExecuteProcess(Object userParams) {
        // userParams must be a Map. Any other type throws ClassCastException, and null throws
        // NullPointerException at the get below. In loadData both are caught and turned into an
        // error result.
        Map userParamsMap = (Map) userParams;
        // 系统缓存是否展示执行sql
        String key = "tempo_is_show_execute_process";
        // Either source can enable tracing. Both values pass through String.valueOf, so a Boolean
        // true and the string "true" both count, while a missing value becomes "null" and counts
        // as off.
        Object before = SysCacheServiceFacade.get(key);
        // 是:true 否:false
        return "true".equals(String.valueOf(userParamsMap.get("_isSqlTrace"))) || "true".equals(String.valueOf(before)) ? true : false;
    }

    /**
     * 查看数据:table data
     *
     * @param chartParams
     * @return
     */
    @RequestMapping(value = "/viewData", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult viewData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams, HttpServletRequest request) {
        // Like loadData but for the table view. Failures here are not caught, so a bad format or
        // cast reaches the framework as an exception.
        IChartBaseService service = getService(chartParams);
        ChartDataResult result = service.getViewData(chartParams, userParams, getLimitByUdf(userParams, getLimit()));
        // 如果查询结果是错误类型直接返回
        if (result.isError()) {
            return result;
        }

        // For barline charts with a legend, the measure aliases in the legend frame's keys are
        // replaced by readable descriptions before the data is read.
        if (ChartDataUtil.hasLegend(chartParams) && "barLine".equals(chartParams.getNodeType())) {
            processLegeng(result, chartParams);
        }

        // The data is normalised into a TempoDataGrid from one of three shapes: a grid as is, a
        // frame converted to a grid, or, for a barline legend, the frame stored under "legend" in
        // a map. Any other shape throws.
        Object data = result.getData();
        TempoDataGrid tempoDataGrid = null;
        if (data instanceof TempoDataGrid) {
            tempoDataGrid = (TempoDataGrid) data;
        } else if (data instanceof TempoDataFrame) {
            tempoDataGrid = DataUtil.transformTempoDataFrame((TempoDataFrame) data);
        } else if (ChartDataUtil.hasLegend(chartParams) && "barLine".equals(chartParams.getNodeType())) {
            Object target = ((Map) data).get("legend");
            TempoDataFrame df = (TempoDataFrame) target;
            tempoDataGrid = DataUtil.transformTempoDataFrame(df);
        } else {
            throw new RuntimeException("下载数据格式错误！");
        }
        Map<String, Object> table = new HashMap<String, Object>();
        List<String> names = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        // In legend mode the columns come from the data, because the legend produces one column
        // per series. titles starts as a copy of names. The first configured alias is then taken
        // out of both lists and put back at the front, with its title. Example: with data columns
        // [s_A, region, s_B] and first alias region titled Region, names become [region, s_A, s_B]
        // and titles [Region, s_A, s_B]. An empty grid leaves both lists empty.
        if (result.isLegend()) {
            // 图例模式
            if (tempoDataGrid.getRowNum() > 0) {
                String names_[] = tempoDataGrid.getColumnNames();
                for (int i = 0; i < names_.length; i++) {
                    // Columns with this internal prefix are helper columns and are left out of the
                    // table.
                    if (!names_[i].startsWith("TEMPO_SP_OWER_PREFIX_")) {
                        names.add(names_[i]);
                    }
                }
                titles = new ArrayList<String>(names);

                String firstName = getColumnAliasName(chartParams).get(0);
                String firstTitle = getColumnTitle(chartParams).get(0);

                names.remove(firstName);
                titles.remove(firstName);

                names.add(0, firstName);
                titles.add(0, firstTitle);
            }
        } else {
            // Outside legend mode, names and titles come from the same non-filter scene columns in
            // the same order, so index i in one list matches index i in the other.
            names = getColumnAliasName(chartParams);
            titles = getColumnTitle(chartParams);

            // 添加动态列预测列名
            addForecastColNames(userParams, names, titles);

        }
        // The client receives a one-element list holding a map with the keys names, titles and
        // data.
        table.put("names", names);
        table.put("titles", titles);
        table.put("data", tempoDataGrid);

        List<Map<String, Object>> resultData = new ArrayList<Map<String, Object>>();
        resultData.add(table);

        result.setData(resultData);

        return result;
    }

    // 添加动态列预测列名
    private void addForecastColNames(Object userParams, List<String> names, List<String> titles) {
        // userParams must be a Map. Only the first entry of tempoTimeForecast is read, and a
        // missing or empty list adds nothing.
        Map<String, Object> userParamsMap = (Map<String, Object>) userParams;
        List<Map<String, Object>> tempoTimeForecastOpts = (List<Map<String, Object>>) userParamsMap.get("tempoTimeForecast");
        if (tempoTimeForecastOpts != null && tempoTimeForecastOpts.size() > 0) {
            Map<String, Object> opts = tempoTimeForecastOpts.get(0);
            List<Map<String, Object>> measuresOpts = (List<Map<String, Object>>) opts.get("measures");
            for (int i = 0; i < measuresOpts.size(); i++) {
                Map<String, Object> colOpts = measuresOpts.get(i);
                // Each measure option must carry enable as a Boolean. A missing value throws
                // NullPointerException when unboxed.
                boolean enable = (Boolean) colOpts.get("enable");
                if (enable) {
                    String colId = (String) colOpts.get("colId");
                    String name = (String) colOpts.get("name");
                    // Each enabled measure adds three names and three titles in the same order,
                    // which keeps the two lists aligned. Example: colId M1 named Sales adds
                    // M1_FORECAST, M1_DOWN_FORECAST and M1_UP_FORECAST, with the titles Sales,
                    // Sales plus the down-bound label, and Sales plus the up-bound label.
                    names.add(colId + "_FORECAST");
                    names.add(colId + "_DOWN_FORECAST");
                    names.add(colId + "_UP_FORECAST");
                    titles.add(name);
                    titles.add(name + I18nUtils.getMessage("chart.forecast_downbound"));
                    titles.add(name + I18nUtils.getMessage("chart.forecast_upbound"));
                }
            }
        }
    }

    /**
     * VModel根据表达式替换别名
     *
     * @Description:
     * @param vModel
     * @param chartParams
     */
    private void processModelColExpression(VModel vModel, ChartParams chartParams) {
        // Maps each scene column's alias to its name. If two scene columns share an alias, the
        // later one wins. Unlike the detail endpoints, this map also includes filter columns.
        List<SceneColumn> sceneColumns = chartParams.getColumns();
        Map<String, String> colNameMap = new HashMap<String, String>();
        for (SceneColumn c : sceneColumns) {
            colNameMap.put(c.getAliasName(), c.getName());
        }
        Dimension dimension = vModel.getDimension();
        List<Column> dimensionColumns = dimension.getColumns();
        for (Column column : dimensionColumns) {
            // Each dimension column gets an empty Expression(null). If its current name is a known
            // alias, it is also renamed to the scene column's name; otherwise the name is kept.
            column.setExpression(new Expression(null));
            if (colNameMap.containsKey(column.getName())) {
                column.setName(colNameMap.get(column.getName()));
            }

        }
        Measure measure = vModel.getMeasure();
        List<Column> measureColumns = measure.getColumns();
        for (Column column : measureColumns) {
            // Measure columns get the same treatment as the dimension columns above.
            column.setExpression(new Expression(null));
            if (colNameMap.containsKey(column.getName())) {
                column.setName(colNameMap.get(column.getName()));
            }
        }
    }

    /**
     * 获取详细数据列
     *
     * @param data
     * @param request
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getDetailDataModel", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getDetailDataModel(@RequestParam Map<String, Object> data, HttpServletRequest request) throws Exception {
        // A chartParams payload that is a JSON array is not a single chart, so no model is
        // returned.
        String params = data.get("chartParams").toString();
        if (params.startsWith("[")) {
            return null;
        }
        // The same JSON string is parsed a second time, this time into the bean. A null result
        // also returns null.
        ChartParams chartParams = (ChartParams) JSONUtils.json2JavaBean(data.get("chartParams").toString(), ChartParams.class);
        if (chartParams == null) {
            return null;
        }
        IChartBaseService service = getService(chartParams);
        VModel vModel = DataSetBuilder.buildVModel(chartParams);
        // Turning grouping off makes the query return raw detail rows instead of aggregated ones.
        vModel.getDimension().setGroup(false);
        // VModel根据表达式替换别名
        processModelColExpression(vModel, chartParams);
        Limit limit = new Limit();
        ArrayList<Column> cLimit = new ArrayList<Column>();
        // A limit built from buildPager(1, 10) keeps this query small. Its rows are only used to
        // read the result's column names below.
        Map<String, Integer> pager = ChartDataUtil.buildPager(1, 10);
        Expression exprLimit = new Expression("limit(" + pager.get("start") + "," + pager.get("end") + ")");

        // The limit travels as a single column whose expression is limit(start,end) with the
        // pager's bounds.
        Column columnF1 = new Column("s", "s", exprLimit, 0);
        cLimit.add(columnF1);
        limit.setColumns(cLimit);
        vModel.setLimit(limit);
        DataSourceModel dataSource = service.getDsModel(chartParams);
        // 获取未分组数据
        SqlResult sr = ChartDataUtil.buildSqlResultForDetail(vModel, chartParams, dataSource);
        // 获取查询结果
        TempoDataFrame df = DataUtil.builderTempDataFrame(sr.getSql(), dataSource, false, false);
        // An error result from the dictionary step makes the endpoint return null instead of a
        // column model.
        ChartDataResult result = ChartDataUtil.resultDicExcutor(chartParams, df, dataSource, vModel);

        if (result.isError()) {
            return null;
        }
        Map<String, Object> table = new HashMap<String, Object>();
        Object resdata = result.getData();
        TempoDataGrid tempoDataGrid = null;
        if (resdata instanceof TempoDataGrid) {
            tempoDataGrid = (TempoDataGrid) resdata;
        } else if (resdata instanceof TempoDataFrame) {
            tempoDataGrid = DataUtil.transformTempoDataFrame((TempoDataFrame) resdata);
        } else {
            throw new RuntimeException("下载数据格式错误！");
        }

        // These are the names of the dataset's tables. Each one is looked up in the data-source
        // definition to get column titles and types.
        List<DataTable> dataTables = chartParams.getDataset().getTables();
        List<String> tableNames = new ArrayList<String>();

        for (int i = 0; i < dataTables.size(); i++) {
            DataTable dataTable = dataTables.get(i);
            tableNames.add(dataTable.getName());
        }

        String appId = chartParams.getAppId();
        String dsid = chartParams.getDataset().getDsId();

        // Data-source definitions are loaded per app id, and the dataset's dsId selects one of
        // them. Its tables map is keyed by table name.
        DataSourceSet dataSourceSet = DSUtil.getDataSet(appId);
        Map<String, DataSourceInfo> dataSources = dataSourceSet.getDataSources();

        DataSourceInfo dataSourceInfo = dataSources.get(dsid);
        Map<String, DataTable> tableMap = dataSourceInfo.getTables();
        Map<String, String> colMap = new HashMap<String, String>();
        Map<String, String> colTypeMap = new HashMap<String, String>();

        // Filter-area columns are skipped, so their source columns do not appear in the detail
        // model.
        List<SceneColumn> sceneColumns = chartParams.getColumns();
        Map<String, String> colNameMap = new HashMap<String, String>();
        for (SceneColumn c : sceneColumns) {
            if ("filter".equals(c.getAreaType())) {
                continue;
            }
            colNameMap.put(c.getAliasName(), c.getName());
        }
        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = tableNames.get(i);
            DataTable dataTable = tableMap.get(tableName);
            Map<String, DataColumn> column = dataTable.getColumn();
            Set<String> keySet = column.keySet();
            for (String key : keySet) {
                DataColumn col = column.get(key);

                // The test is against the map's values, the source names, not its aliases. A
                // metadata column is kept only when its alias equals the source name of a shown
                // scene column.
                if (colNameMap.containsValue(col.getAlias())) {
                    colMap.put(col.getAlias(), col.getTitle());
                    colTypeMap.put(col.getAlias(), col.getType());
                }
            }
        }
        List<String> names = new ArrayList<String>();
        List<String> titles = new ArrayList<String>();
        List<String> types = new ArrayList<String>();
        // An empty query result gives empty lists even when columns are configured, because names
        // are read from the grid.
        if (tempoDataGrid != null && tempoDataGrid.getRowNum() > 0) {
            String names_[] = tempoDataGrid.getColumnNames();
            for (int i = 0; i < names_.length; i++) {
                // Output order follows the query's column order. Only columns that have metadata
                // are included, and each one contributes a name, a title and a type at the same
                // index.
                if (!names_[i].startsWith("TEMPO_SP_OWER_PREFIX_") && colMap.containsKey(names_[i])) {
                    names.add(names_[i]);
                    titles.add(colMap.get(names_[i]));
                    types.add(colTypeMap.get(names_[i]));
                }
            }
        }
        table.put("names", names);
        table.put("titles", titles);
        table.put("types", types);
        return table;
    }

    /**
     * 分页获取详细数据
     *
     * @param data
     * @param request
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/getDetailData", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getDetailData(@RequestParam Map<String, Object> data, HttpServletRequest request) throws Exception {

        // Fetches one page of ungrouped detail rows, plus a count of all matching rows.
        ChartParams chartParams = (ChartParams) JSONUtils.json2JavaBean(data.get("chartParams").toString(), ChartParams.class);
        Object rows = data.get("rows");
        Object page = data.get("page");
        // rows defaults to 10 and page to 1, and values below 1 fall back to those defaults. A
        // non-numeric value throws NumberFormatException.
        int rowPerPage = 10;
        if (null != rows) {
            rowPerPage = Integer.parseInt(rows.toString());
            if (rowPerPage < 1) {
                rowPerPage = 10;
            }
        }
        int curPage = 1;
        if (null != page) {
            curPage = Integer.parseInt(page.toString());
            if (curPage < 1) {
                curPage = 1;
            }
        }
        // The bounds are 1-based and inclusive. Example: page 3 with 20 rows per page gives start
        // 41 and end 60.
        int start = (curPage - 1) * rowPerPage + 1;
        int end = curPage * rowPerPage;
        IChartBaseService service = getService(chartParams);
        VModel vModel = DataSetBuilder.buildVModel(chartParams);

        vModel.getDimension().setGroup(false);
        // VModel根据表达式替换别名
        processModelColExpression(vModel, chartParams);
        Limit limit = new Limit();
        ArrayList<Column> cLimit = new ArrayList<Column>();
        Map<String, Integer> pager = ChartDataUtil.buildPager(start, end);
        Expression exprLimit = new Expression("limit(" + pager.get("start") + "," + pager.get("end") + ")");

        Column columnF1 = new Column("s", "s", exprLimit, 0);
        cLimit.add(columnF1);
        limit.setColumns(cLimit);
        vModel.setLimit(limit);
        DataSourceModel dataSource = service.getDsModel(chartParams);
        // 获取未分组数据
        SqlResult sr = ChartDataUtil.buildSqlResultForDetail(vModel, chartParams, dataSource);
        // 获取查询结果
        TempoDataFrame df = DataUtil.builderTempDataFrame(sr.getSql(), dataSource, false, false);
        ChartDataResult result = ChartDataUtil.resultDicExcutor(chartParams, df, dataSource, vModel);

        if (result.isError()) {
            return null;
        }
        Map<String, Object> table = new HashMap<String, Object>();
        Object resdata = result.getData();
        TempoDataGrid tempoDataGrid = null;
        if (resdata instanceof TempoDataGrid) {
            tempoDataGrid = (TempoDataGrid) resdata;
        } else if (resdata instanceof TempoDataFrame) {
            tempoDataGrid = DataUtil.transformTempoDataFrame((TempoDataFrame) resdata);
        } else {
            throw new RuntimeException("下载数据格式错误！");
        }
        // The limit is dropped before the count query so that TOTAL counts every matching row, not
        // just this page.
        vModel.setLimit(null);
        sr = ChartDataUtil.buildSqlResultForTotal(vModel, chartParams, dataSource);
        df = DataUtil.builderTempDataFrame(sr.getSql(), dataSource, false, false);
        // The count is read as text from the first row of the TOTAL column, then parsed as an int.
        int total = Integer.parseInt(df.get("TOTAL").get(0).toString());

        // "total" holds the page count and "records" holds the row count. Example: 45 records at
        // 10 rows per page gives a total of 5.0, a double from Math.ceil.
        table.put("total", Math.ceil(total * 1.0 / rowPerPage));
        table.put("records", total);
        table.put("rows", tempoDataGrid);

        return table;
    }

    /**
     * 导出详细数据为离线文件
     *
     * @param data
     * @param request
     * @return
     * @throws Exception
     */
    @RequestMapping(value = "/downloadDetailData", method = RequestMethod.POST)
    @ResponseBody
    public void downloadDetailData(@RequestParam Map<String, Object> data, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Streams every ungrouped detail row into one or more CSV files on the server and records
        // them as an offline download for the session user.
        ChartParams chartParams = (ChartParams) JSONUtils.json2JavaBean(data.get("chartParams").toString(), ChartParams.class);

        IChartBaseService service = getService(chartParams);
        String fileName = data.get("fileName").toString();
        // The client-supplied total decides whether a folder of numbered files is created. The
        // number of rows written depends only on the result set.
        int total = Integer.parseInt(data.get("total").toString());
        // The default is 100000 lines per file, header included. The request can override it with
        // numPerFile.
        int numPerFile = 100000;
        if (data.containsKey("numPerFile")) {
            numPerFile = Integer.parseInt(data.get("numPerFile").toString());
        }
        VModel vModel = DataSetBuilder.buildVModel(chartParams);
        vModel.getDimension().setGroup(false);
        // VModel根据表达式替换别名
        processModelColExpression(vModel, chartParams);
        DataSourceModel dataSource = service.getDsModel(chartParams);
        // 获取未分组数据
        SqlResult sr = ChartDataUtil.buildSqlResultForDetail(vModel, chartParams, dataSource);
        // 获取查询结果
        Map<String, Object> map = DataUtil.builderResultSet(sr.getSql(), dataSource);

        List<DataTable> dataTables = chartParams.getDataset().getTables();
        List<String> tableNames = new ArrayList<String>();

        // The table titles are joined with commas and stored as the offline record's table name.
        List<String> tableTitles = new ArrayList<String>();
        for (int i = 0; i < dataTables.size(); i++) {
            DataTable dataTable = dataTables.get(i);
            tableNames.add(dataTable.getName());
            tableTitles.add(dataTable.getTitle());
        }

        String appId = chartParams.getAppId();
        String dsid = chartParams.getDataset().getDsId();

        DataSourceSet dataSourceSet = DSUtil.getDataSet(appId);
        Map<String, DataSourceInfo> dataSources = dataSourceSet.getDataSources();

        DataSourceInfo dataSourceInfo = dataSources.get(dsid);
        Map<String, DataTable> tableMap = dataSourceInfo.getTables();
        List<String> names = new ArrayList<String>();
        Map<String, String> colMap = new HashMap<String, String>();

        // Scene columns in the filter area are left out, so their source columns are not exported.
        List<SceneColumn> sceneColumns = chartParams.getColumns();
        Map<String, String> colNameMap = new HashMap<String, String>();
        for (SceneColumn c : sceneColumns) {
            if ("filter".equals(c.getAreaType())) {
                continue;
            }
            colNameMap.put(c.getAliasName(), c.getName());
        }
        for (int i = 0; i < tableNames.size(); i++) {
            String tableName = tableNames.get(i);
            DataTable dataTable = tableMap.get(tableName);
            Map<String, DataColumn> column = dataTable.getColumn();
            Set<String> keySet = column.keySet();
            for (String key : keySet) {
                DataColumn col = column.get(key);

                // As in getDetailDataModel, a metadata column is kept when its alias equals the
                // source name of a shown scene column. colMap then maps that alias to its title
                // for the header.
                if (colNameMap.containsValue(col.getAlias())) {
                    names.add(col.getAlias());
                    colMap.put(col.getAlias(), col.getTitle());
                }
            }
        }

        // The random id names either the single output file or the folder that holds the split
        // files, and it becomes the offline record's id.
        String fileId = UUID.randomUUID().toString();
        String tempPath = PluginsEnvUtils.getTempoHome() + File.separator + "offlinedownload";

        File parentFolder = new File(tempPath);
        // The shared offlinedownload folder under the Tempo home directory is created on first
        // use.
        if (!parentFolder.exists()) {
            parentFolder.mkdirs();
        }

        IConnection connection = (IConnection) map.get("conn");
        IResultSet rs = (IResultSet) map.get("rs");
        IStatement st = (IStatement) map.get("st");
        BufferedWriter bw = null;
        try {
            // Without a connection or result set, no file is written, but the offline record below
            // is still saved.
            if (null != connection && null != rs) {
                List<String> titlesRS = new ArrayList<String>();
                List<String> namesRS = new ArrayList<String>();
                // 构造字段标题
                if (null != rs) {
                    // The header follows the result set's column order (metadata indexes start at
                    // 1), filtered to the columns with a known title. namesRS keeps the matching
                    // column names for reading values.
                    IResultMetaData metaData = rs.getMetaData();
                    int columnCount = metaData.getColumnCount();
                    for (int i = 1; i <= columnCount; i++) {
                        String colName = metaData.getColumnName(i);
                        if (colMap.containsKey(colName)) {
                            namesRS.add(colName);
                            titlesRS.add(colMap.get(colName));
                        }
                    }
                }
                File tempFile = null;
                int fileIdx = 0;
                int count = 0;
                // When total reaches numPerFile, output goes to data0.csv inside a folder named by
                // fileId. Otherwise it goes to a single file named fileId with no extension.
                // fileIdx then points at the next file number.
                if (total > (numPerFile - 1)) {
                    // 创建文件夹,保存满数据量的文件
                    File zipFolder = new File(tempPath + File.separator + fileId);
                    zipFolder.mkdirs();
                    tempFile = new File(tempPath + File.separator + fileId + File.separator + "data" + fileIdx + ".csv");
                    fileIdx++;
                } else {
                    tempFile = new File(tempPath + File.separator + fileId);
                }

                bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "GBK"));

                bw.write(StringUtils.join(commaHandle(titlesRS.toArray()), ","));
                bw.newLine();
                // count tracks lines written, including headers, and a new file starts whenever
                // count is a multiple of numPerFile. Example: with numPerFile 3, the first file
                // gets the header (count 1) and rows 1 and 2 (count 3). Row 3 then opens
                // data1.csv, so each file holds numPerFile lines, which is numPerFile - 1 data
                // rows.
                count++;

                while (rs.next()) {
                    if (count % numPerFile == 0) {
                        // Rolling over closes the current writer and opens the next numbered file
                        // in the fileId folder, with its own header line.
                        tempFile = new File(tempPath + File.separator + fileId + File.separator + "data" + fileIdx + ".csv");
                        fileIdx++;

                        if (null != bw) {
                            bw.flush();
                            bw.close();
                        }

                        bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "GBK"));

                        bw.write(StringUtils.join(commaHandle(titlesRS.toArray()), ","));
                        bw.newLine();
                        count++;
                    }

                    List<Object> values = new ArrayList<Object>();
                    for (int i = 0; i < namesRS.size(); i++) {
                        // Values are read by column name in header order, so each row's cells line
                        // up with the header.
                        values.add(rs.getObject(namesRS.get(i)));
                    }

                    bw.write((StringUtils.join(commaHandle(values.toArray()), ",")));

                    bw.newLine();
                    count++;
                }

                bw.flush();
                bw.close();
            }

            // The offline record is saved only after all rows have been written.
            OffLineFileBean fileInfo = new OffLineFileBean();
            fileInfo.setId(fileId);
            fileInfo.setFileName(fileName);

            HttpSession session = request.getSession();
            Object obj = session.getAttribute("userInfo");
            // The session must hold a User under userInfo. Without one, getId throws
            // NullPointerException and no record is saved.
            User userInfo = (User) obj;
            String userId = userInfo.getId();
            fileInfo.setUserId(userId);
            fileInfo.setType(".csv");
            fileInfo.setThemeId(chartParams.getAppId());
            fileInfo.setTableName(StringUtils.join(tableTitles.toArray(), ","));

            // Registers the file with the chart service so it can be listed and fetched later as
            // an offline download.
            service.saveOffLineFileInfo(fileInfo);

        } catch (Exception e) {
            e.printStackTrace();
            // The exception is rethrown after printing, so the caller sees the failure. The
            // finally block below still closes every resource.
            throw e;
        } finally {
            if (bw != null) {
                try {
                    // Calling close on a writer that is already closed has no effect, so this is
                    // harmless after the normal path has closed bw.
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (rs != null) {
                // The result set, statement and connection are closed in that order, from the
                // innermost resource outward.
                rs.close();
            }
            if (st != null) {
                st.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * 判断是否属于日期，如果属于，只取日期
     *
     * @param arr
     * @return
     * @Description:
     */
    private Object[] dateFmtHandle(Object[] arr) {
        // Finds the first substring shaped like yyyy-MM-dd (four, two and two digits joined by
        // dashes) anywhere in the value. A timestamp string of a date followed by a time becomes
        // just its date part.
        String regEx = "\\d{4}-\\d{2}-\\d{2}";
        Pattern pattern = Pattern.compile(regEx);

        for (int i = 0; i < arr.length; i++) {
            // Null and non-matching elements stay as they are. Matches are written back into the
            // same array, which is also returned.
            if (arr[i] != null) {
                String value = arr[i].toString();
                Matcher matcher = pattern.matcher(value);
                boolean found = matcher.find();
                if (found) {
                    String str = matcher.group();
                    arr[i] = str;
                }
            }
        }
        return arr;
    }

    /**
     * 下载数据:download data
     *
     * @param chartParams
     * @return
     */
    @RequestMapping(value = "/downloadData")
    public void downloadData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams, HttpServletRequest request, HttpServletResponse response) {
        // Builds the same table as viewData, but writes it as a GBK-encoded CSV attachment
        // straight into the response.
        BufferedWriter bw = null;
        // The resource is fetched before the try block so that both the success log and the
        // failure log can name the scene.
        TempoResource tempoResource = resourceService.getResourceById(chartParams.getAppId());
        try {
            response.setContentType("text/csv");
            // The download name is always viewdata.csv, URL-encoded in GBK.
            response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode("viewdata.csv", "GBK"));
            response.setCharacterEncoding("GBK");
            bw = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "GBK"));
            IChartBaseService service = getService(chartParams);
            ChartDataResult result = service.getViewData(chartParams, userParams, getLimitByUdf(userParams, getLimit()));
            // 如果查询结果是错误类型直接返回
            if (result.isError()) {
                // An error result leaves an empty body, which the finally block flushes and
                // closes. Neither log entry is written in that case.
                return;
            }

            if (ChartDataUtil.hasLegend(chartParams) && "barLine".equals(chartParams.getNodeType())) {
                processLegeng(result, chartParams);
            }

            Object data = result.getData();
            TempoDataGrid tempoDataGrid = null;
            if (data instanceof TempoDataGrid) {
                tempoDataGrid = (TempoDataGrid) data;
            } else if (data instanceof TempoDataFrame) {
                tempoDataGrid = DataUtil.transformTempoDataFrame((TempoDataFrame) data);
            } else if (ChartDataUtil.hasLegend(chartParams) && "barLine".equals(chartParams.getNodeType())) {
                Object target = ((Map) data).get("legend");
                TempoDataFrame df = (TempoDataFrame) target;
                tempoDataGrid = DataUtil.transformTempoDataFrame(df);
            } else {
                throw new RuntimeException("下载数据格式错误！");
            }

            // An empty or missing grid produces an empty file with no header.
            if (tempoDataGrid != null && tempoDataGrid.getRowNum() > 0) {

                List<String> names = new ArrayList<String>();

                List<String> title = new ArrayList<String>();

                // Names and titles are built with the same legend and non-legend rules as in
                // viewData.
                if (result.isLegend()) {
                    // 图例模式
                    String names_[] = tempoDataGrid.getColumnNames();
                    for (int i = 0; i < names_.length; i++) {
                        if (!names_[i].startsWith("TEMPO_SP_OWER_PREFIX_")) {
                            names.add(names_[i]);
                        }
                    }
                    title = new ArrayList<String>(names);

                    String firstName = getColumnAliasName(chartParams).get(0);
                    String firstTitle = getColumnTitle(chartParams).get(0);

                    names.remove(firstName);
                    title.remove(firstName);

                    names.add(0, firstName);
                    title.add(0, firstTitle);

                } else {
                    names = getColumnAliasName(chartParams);
                    title = getColumnTitle(chartParams);

                    addForecastColNames(userParams, names, title);

                }

                // Titles go through commaHandle, so each one is quoted and escaped like the data
                // cells.
                Object[] titles = commaHandle(title.toArray());
                bw.write((StringUtils.join(titles, ",")));
                bw.newLine();

                // Numbers use the default locale's format with grouping off and up to ten fraction
                // digits. Example: the double 1.0E7 is written as 10000000, and 1234567.891 as
                // 1234567.891, not with thousands separators.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setGroupingUsed(false);
                nf.setMaximumFractionDigits(10);
                for (TreeMap<String, Object> map : tempoDataGrid) {
                    List<Object> lineData = new ArrayList<Object>();
                    // Cells follow the order of names. A key missing from the row gives null,
                    // which StringUtils.join writes as an empty field.
                    for (String name : names) {
                        Object value = map.get(name);
                        if (value instanceof Number) {
                            value = value == null ? null : nf.format(value);
                        }
                        lineData.add(value);
                    }
                    bw.write((StringUtils.join(commaHandle(lineData.toArray()), ",")));
                    bw.newLine();
                }
            } else {
                bw.write("");
            }
            // The success entry uses the component_tip1 message filled with the scene name and
            // status "1". The failure entry below uses component_tip2 and "0".
            LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.component_tip1"), new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams)}), null, "1", "logmanagement.funcmodule_download_data", "0", 0);
            LogServiceFacade.noteDataPortalLog(logM);
        } catch (Exception e) {
            LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.component_tip2"), new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams)}), null, "0", "logmanagement.funcmodule_download_data", "0", 0);
            LogServiceFacade.noteDataPortalLog(logM);
            e.printStackTrace();
            // Streaming may already have committed the response. In that case the status can no
            // longer change and only the logs show the failure.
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
     * 下载数据为离线文件:download data as offline file
     *
     * @param data
     * @return
     */
    @RequestMapping(value = "/downloadDataOffLine")
    public void downloadDataOffLine(@RequestParam Map<String, Object> data, HttpServletRequest request, HttpServletResponse response) {
        // Like downloadData, but the CSV is written to a server temp file and registered as an
        // offline download under the given fileName. userParams arrives as a JSON string and is
        // parsed into a HashMap.
        ChartParams chartParams = (ChartParams) JSONUtils.json2JavaBean(data.get("chartParams").toString(), ChartParams.class);
        Map<String, Object> userParams = (Map<String, Object>) JSONUtils.json2JavaBean(data.get("userParams").toString(), HashMap.class);
        String fileName = data.get("fileName").toString();
        TempoResource tempoResource = resourceService.getResourceById(chartParams.getAppId());

        BufferedWriter bw = null;
        try {
            IChartBaseService service = getService(chartParams);

            String fileId = UUID.randomUUID().toString();

            String tempPath = PluginsEnvUtils.getTempoHome() + File.separator + "offlinedownload";

            File parentFolder = new File(tempPath);
            if (!parentFolder.exists()) {
                parentFolder.mkdirs();
            }

            // The file is named by the random id alone, with no extension. Its ".csv" type is
            // stored in the offline record.
            File tempFile = new File(tempPath + File.separator + fileId);
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "GBK"));

            // The query runs after the file is opened, so an error result returns leaving the
            // empty file in place, with no record saved and no log written.
            ChartDataResult result = service.getViewData(chartParams, userParams, getLimitByUdf(userParams, getLimit()));
            // 如果查询结果是错误类型直接返回
            if (result.isError()) {
                return;
            }

            if (ChartDataUtil.hasLegend(chartParams) && "barLine".equals(chartParams.getNodeType())) {
                processLegeng(result, chartParams);
            }

            Object resData = result.getData();
            TempoDataGrid tempoDataGrid = null;
            if (resData instanceof TempoDataGrid) {
                tempoDataGrid = (TempoDataGrid) resData;
            } else if (resData instanceof TempoDataFrame) {
                tempoDataGrid = DataUtil.transformTempoDataFrame((TempoDataFrame) resData);
            } else if (ChartDataUtil.hasLegend(chartParams) && "barLine".equals(chartParams.getNodeType())) {
                Object target = ((Map) resData).get("legend");
                TempoDataFrame df = (TempoDataFrame) target;
                tempoDataGrid = DataUtil.transformTempoDataFrame(df);
            } else {
                throw new RuntimeException("下载数据格式错误！");
            }

            if (tempoDataGrid != null && tempoDataGrid.getRowNum() > 0) {

                List<String> names = new ArrayList<String>();

                List<String> title = new ArrayList<String>();

                // The column layout and number formatting match downloadData, so an offline file
                // has the same content as a direct download.
                if (result.isLegend()) {
                    // 图例模式
                    String names_[] = tempoDataGrid.getColumnNames();
                    for (int i = 0; i < names_.length; i++) {
                        if (!names_[i].startsWith("TEMPO_SP_OWER_PREFIX_")) {
                            names.add(names_[i]);
                        }
                    }
                    title = new ArrayList<String>(names);

                    String firstName = getColumnAliasName(chartParams).get(0);
                    String firstTitle = getColumnTitle(chartParams).get(0);

                    names.remove(firstName);
                    title.remove(firstName);

                    names.add(0, firstName);
                    title.add(0, firstTitle);

                } else {
                    names = getColumnAliasName(chartParams);
                    title = getColumnTitle(chartParams);

                    addForecastColNames(userParams, names, title);
                }

                Object[] titles = commaHandle(title.toArray());
                bw.write((StringUtils.join(titles, ",")));
                bw.newLine();

                NumberFormat nf = NumberFormat.getInstance();
                nf.setGroupingUsed(false);
                nf.setMaximumFractionDigits(10);
                for (TreeMap<String, Object> map : tempoDataGrid) {
                    List<Object> lineData = new ArrayList<Object>();
                    for (String name : names) {
                        Object value = map.get(name);
                        if (value instanceof Number) {
                            value = value == null ? null : nf.format(value);
                        }
                        lineData.add(value);
                    }
                    bw.write((StringUtils.join(commaHandle(lineData.toArray()), ",")));
                    bw.newLine();
                }
            } else {
                bw.write("");
            }

            // Only the table titles are needed here. They are joined with commas into the record's
            // table name.
            List<DataTable> dataTables = chartParams.getDataset().getTables();
            List<String> tableTitles = new ArrayList<String>();

            for (int i = 0; i < dataTables.size(); i++) {
                DataTable dataTable = dataTables.get(i);
                tableTitles.add(dataTable.getTitle());
            }

            OffLineFileBean fileInfo = new OffLineFileBean();
            fileInfo.setId(fileId);
            fileInfo.setFileName(fileName);

            HttpSession session = request.getSession();
            Object obj = session.getAttribute("userInfo");
            User userInfo = (User) obj;
            String userId = userInfo.getId();
            fileInfo.setUserId(userId);
            fileInfo.setType(".csv");
            fileInfo.setThemeId(chartParams.getAppId());
            fileInfo.setTableName(StringUtils.join(tableTitles.toArray(), ","));

            service.saveOffLineFileInfo(fileInfo);

            // The log entry names both the scene and the requested file name.
            LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.component_tip3"), new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams), fileName}), null, "1", "logmanagement.funcmodule_download_data", "0", 0);
            LogServiceFacade.noteDataPortalLog(logM);
        } catch (Exception e) {
            LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.component_tip4"), new Object[]{NoteBuryingUtils.getSceneName(tempoResource, chartParams), fileName}), null, "0", "logmanagement.funcmodule_download_data", "0", 0);
            LogServiceFacade.noteDataPortalLog(logM);
            e.printStackTrace();
            // Unlike downloadData, the status is set without checking whether the response is
            // committed. Nothing is streamed to the response here, so it is normally still open.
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

    /**
     * 日期列格式化为yyyy-MM-dd
     *
     * @return
     */
    private TempoDataGrid dateFormatHandle(TempoDataGrid grid, List<SceneColumn> columns) {
        // Selects the DATE-typed scene columns outside the measure, legend and filter areas, and
        // rewrites their values in each row of the grid.
        List<String> names = new ArrayList<String>();
        for (SceneColumn sceneColumn : columns) {
            if ("DATE".equals(sceneColumn.getType()) && !"measure".equals(sceneColumn.getAreaType()) && !"legend".equals(sceneColumn.getAreaType()) && !"filter".equals(sceneColumn.getAreaType())) {
                names.add(sceneColumn.getAliasName());
            }
        }
        if (names.size() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            for (Map<String, Object> map : grid) {
                for (String name : names) {
                    Object value = map.get(name);
                    if (value != null) {
                        if (value instanceof String) {
                            // Strings longer than ten characters are cut to their first ten.
                            // Shorter strings are left as they are.
                            if (((String) value).length() > "yyyy-MM-dd".length()) {
                                map.put(name, ((String) value).substring(0, 10));
                            }
                        } else {
                            // Other non-null values go through SimpleDateFormat.format(Object),
                            // which accepts a Date or a Number of milliseconds and throws
                            // IllegalArgumentException for anything else.
                            map.put(name, sdf.format(value));
                        }
                    }
                }
            }
        }
        return grid;
    }

    /**
     * 处理下载数据逗号
     *
     * @return
     */
    protected Object[] commaHandle(Object[] arr) {
        // Every non-null element has carriage returns and line feeds removed. Strings also have
        // each double quote doubled and are wrapped in quotes with a tab before the closing quote.
        // Other types become unquoted text. Example: the String a"b becomes "a""b\t". The array is
        // changed in place and returned.
        for (int i = 0; i < arr.length; i++) {
            if (arr[i] != null) {
                String value = arr[i].toString();
                value = value.replaceAll("[\r\n]", "");
                if (arr[i] instanceof String) {
                    value = value.replaceAll("\"", "\"\"");
                    arr[i] = "\"" + value + "\t\"";
                } else {
                    arr[i] = value;
                }
            }
        }
        return arr;
    }

    /**
     * 获取图形列别名:get chart column alias
     *
     * @param chartParams
     * @return
     */
    public List<String> getColumnAliasName(ChartParams chartParams) {
        // Keeps the configured order and skips filter-area columns. getColumnTitle applies the
        // same filter, so the two lists match index for index.
        List<SceneColumn> columns = chartParams.getColumns();
        List<String> list = new ArrayList<String>();
        for (SceneColumn sceneColumn : columns) {
            if (!"filter".equals(sceneColumn.getAreaType())) {
                list.add(sceneColumn.getAliasName());
            }
        }
        return list;
    }

    /**
     * 获取图形列标题:get chart column title
     *
     * @param chartParams
     * @return
     */
    public List<String> getColumnTitle(ChartParams chartParams) {
        List<SceneColumn> columns = chartParams.getColumns();
        List<String> list = new ArrayList<String>();
        for (SceneColumn sceneColumn : columns) {
            if (!"filter".equals(sceneColumn.getAreaType())) {
                // Title precedence: the alias title, then the title plus the suffix title, then
                // the plain title. Example: title Sales with suffix (sum) gives Sales(sum).
                // getColCalcDesc applies the same rule.
                String title = "";
                // 聚合标题
                if (StringUtils.isNotBlank(sceneColumn.getAliasTitle())) {
                    title = sceneColumn.getAliasTitle();
                } else if (StringUtils.isNotBlank(sceneColumn.getSuffixTitle())) {
                    // 聚合名称
                    title = sceneColumn.getTitle() + sceneColumn.getSuffixTitle();
                } else {
                    // 列名称
                    title = sceneColumn.getTitle();
                }
                list.add(title);
            }
        }
        return list;
    }

    /**
     * 获取图形对应service:get chart according service
     *
     * @param chartParams
     * @return
     */
    public IChartBaseService getService(ChartParams chartParams) {
        // The bean name is the node type plus "Service". Example: barLine resolves to
        // barLineService.
        return (IChartBaseService) MupBeanUtils.getBean(chartParams.getNodeType() + "Service");
    }

    /**
     * 获取图形查询数据限制条数:get chart query limit result
     *
     * @return
     */
    public abstract ChartLimitBean getLimit();

    /**
     * 处理图例中列名，使用名称代替别名(柱状+折现):《table》前台导出csv列名使用别名
     *
     * @Description:
     * @param result
     * @param chartParams
     */
    public void processLegeng(ChartDataResult result, ChartParams chartParams) {
        // The result data must be a Map with a TempoDataFrame under "legend"; any other shape
        // throws ClassCastException. The frame is modified in place.
        Map<String, Object> resultMap = (Map<String, Object>) result.getData();
        TempoDataFrame data = (TempoDataFrame) resultMap.get("legend");
        Set<String> keySet = data.keySet();
        List<SceneColumn> columns = chartParams.getColumns();
        List<SceneColumn> series = new ArrayList<SceneColumn>();
        List<String> seriesAlias = new ArrayList<String>();
        for (SceneColumn col : columns) {
            // Only measure columns are series. series and seriesAlias are filled together, so
            // index i refers to the same column in both lists.
            if (col.getAreaType().equals("measure")) {
                series.add(col);
                seriesAlias.add(col.getAliasName());
            }
        }
        // 注意java.util.ConcurrentModificationException!
        ArrayList<String> list = new ArrayList<String>(keySet);
        // The keys are iterated from a copy because the frame's keys are added and removed inside
        // the loop.
        for (String key : list) {
            for (int i = 0; i < seriesAlias.size(); i++) {
                String alias = seriesAlias.get(i);
                // A key whose trimmed form ends with a measure alias is renamed once, using the
                // first matching measure in column order. Every occurrence of the alias in the key
                // is replaced by the column's description. Example: key East_M1 with alias M1,
                // title Sales and suffix (sum) becomes East_Sales(sum).
                if (key.trim().endsWith(alias.trim())) {
                    // 替换列名
                    data.put(key.replace(alias, getColCalcDesc(series.get(i))), data.get(key));
                    data.remove(key);
                    break;
                }
            }
        }
    }

    /**
     * 获取列计算描述
     *
     * @Description:
     * @param column
     * @return
     */
    private String getColCalcDesc(SceneColumn column) {
        // Uses the same title precedence as getColumnTitle, so legend keys and table titles
        // describe a measure in the same way.
        if (StringUtils.isNotBlank(column.getAliasTitle())) {
            return column.getAliasTitle();
        }
        if (StringUtils.isNotBlank(column.getSuffixTitle())) {
            return column.getTitle() + column.getSuffixTitle();
        }
        return column.getTitle();
    }

    /**
     * 获取limit 带预测的点数
     *
     * @param userMapParams
     * @param defaultLimitBean
     * @return
     */
    public ChartLimitBean getLimitByUdf(Object userMapParams, ChartLimitBean defaultLimitBean) {
        // Returns the default when userParams is null, when udfDataPointNum is absent, or when the
        // cast or number parse fails. Otherwise it builds a new limit from the parsed value.
        // Example: udfDataPointNum "500" gives new ChartLimitBean(500).
        if (userMapParams != null) {
            try {
                Map<String, Object> userParams = (Map<String, Object>) userMapParams;
                if (userParams.get("udfDataPointNum") == null) {
                    return defaultLimitBean;
                }
                int udfDataPointNum = Integer.parseInt(userParams.get("udfDataPointNum").toString());
                return new ChartLimitBean(udfDataPointNum);
            } catch (Exception e) {
                return defaultLimitBean;
            }
        }
        return defaultLimitBean;
    }

}

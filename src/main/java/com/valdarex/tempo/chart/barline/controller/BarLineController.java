/*
 * Serves the bar-line chart's data requests over Spring MVC, building on the shared chart
 * controller and the chart service picked for the request's parameters. loadData lets the base
 * controller run the query and then gives a successful result to the service's transData. viewData
 * queries through the service with a row cap and turns whatever data comes back into one
 * TempoDataGrid. It then returns a one-element list holding that grid with matching column names
 * and titles.
 */
package com.valdarex.tempo.chart.barline.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.service.IChartBaseService;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.util.DataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/barLineController")
public class BarLineController extends ChartBaseController {

    @Override
    public ChartLimitBean getLimit() {
        // viewData passes this capped bean, together with userParams, to getLimitByUdf to get the
        // limit for its query.
        int maxLimit = ChartsLimitConstants.BARLINE_CHART_QUERY_RESULT_SET_MAX_LIMIT;
        ChartLimitBean limit = new ChartLimitBean(maxLimit);
        return limit;
    }

    /**
     * 重写了父类的方法
     * @param chartParams
     * @param userParams
     * @param request
     * @return
     */
    @Override
    @RequestMapping(value="/loadData",method=RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams,
                                    HttpServletRequest request){
        ChartDataResult result = super.loadData(chartParams, userParams,request);
        // Failed results go back untouched, so transData only ever sees successful data.
        if(result.isError()) {
            return result;
        }
        // When the service is BarLineService, transData returns the result unchanged, so this step
        // adds nothing for that service.
        getService(chartParams).transData(chartParams, result);
        return result;
    }

    @RequestMapping(value = "/viewData", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult viewData(@RequestJsonParam ChartParams chartParams,
                                    @RequestJsonParam Object userParams,
                                    HttpServletRequest request) {
        IChartBaseService service = getService(chartParams);
        ChartDataResult result = service.getData(chartParams, userParams, getLimitByUdf(userParams, getLimit()));
        if(result.isError()) {
            return result;
        }
        // Only charts with a legend whose node type is exactly "barLine" get the extra legend
        // processing; other node types skip it.
        if (ChartDataUtil.hasLegend(chartParams) && "barLine".equals(chartParams.getNodeType())) {
            processLegeng(result, chartParams);
        }
        Object data = result.getData();
        TempoDataGrid tempoDataGrid = null;
        if (data instanceof TempoDataGrid) {
            tempoDataGrid = (TempoDataGrid) data;
        } else if (data instanceof TempoDataFrame) {
            tempoDataGrid = DataUtil.transformTempoDataFrame((TempoDataFrame) data);
        } else {
            // Any other data is read as a map like the one BarLineService builds for legends, and
            // only its "legend" frame is shown here, so the "nolegend" entry is dropped.
            Object target = ((Map) data).get("legend");
            TempoDataFrame df = (TempoDataFrame) target;
            tempoDataGrid = DataUtil.transformTempoDataFrame(df);
        }
        //构造最终返回的结果
        Map<String, Object> table = new HashMap<>();
        List<String> names = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        //带系列的情况，拿系列的字段做名称和标题
        if (result.isLegend()) {
            // An empty grid leaves names and titles empty in the response.
            if (tempoDataGrid.getRowNum() > 0) {
                String[] columnNames = tempoDataGrid.getColumnNames();
                for (int i = 0; i < columnNames.length; i++) {
                    // Columns carrying this internal prefix are kept out of the names and titles.
                    if (columnNames[i].startsWith("TEMPO_SP_OWER_PREFIX_")) {
                        continue;
                    }
                    names.add(columnNames[i]);
                }
                // Titles start as a copy of the raw column names, so series columns show their
                // names as titles.
                titles = new ArrayList<>(names);
                // The first configured alias is moved to the front. For grid columns [A, x, y]
                // with first alias x, names become [x, A, y] and titles [firstTitle, A, y]; if x
                // is absent it is still prepended.
                String firstName = getColumnAliasName(chartParams).get(0);
                String firstTitle = getColumnTitle(chartParams).get(0);
                names.remove(firstName);
                titles.remove(firstName);
                names.add(0, firstName);
                titles.add(0, firstTitle);
            }
        } else {
            // Without a legend, names and titles come straight from the chart's configured
            // columns.
            names = getColumnAliasName(chartParams);
            titles = getColumnTitle(chartParams);
        }
        table.put("names", names);
        table.put("titles", titles);
        table.put("data", tempoDataGrid);
        // The response data is replaced by a one-element list holding the table map.
        List<Map<String, Object>> resultData = new ArrayList<>();
        resultData.add(table);
        result.setData(resultData);
        return result;
    }
}

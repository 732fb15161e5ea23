/*
 * Serves treemap charts over HTTP. loadData fetches chart rows through the inherited base
 * controller logic and then has the chart service reshape them into a tree. loadTree streams a
 * bundled JSON resource straight to the response. getLimit supplies the row cap for treemap
 * queries.
 */
package com.valdarex.tempo.chart.treemap.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/treemapController")
public class TreemapController extends ChartBaseController {

    @Override
    @RequestMapping(value = "/loadData", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams,
                                    @RequestJsonParam Object userParams, HttpServletRequest request){
        // The base query runs first, and transData then reshapes that same result object in place.
        // The same instance is returned, holding tree data unless it carries an error.
        ChartDataResult dataGrid = super.loadData(chartParams, userParams,request);
        getService(chartParams).transData(chartParams, dataGrid);
        return dataGrid;
    }
    /**
     * 加载树的数据
     */
    @RequestMapping("/loadTree")
    public void loadTree(HttpServletResponse response) throws IOException, URISyntaxException {

        // The file is read from the classpath, not the file system, so it must be packaged next to
        // this class.
        InputStream in = this.getClass().getClassLoader().getResourceAsStream("com/valdarex/tempo/chart/treemap/controller/disk.tree.json");
        System.out.println(this.getClass().getClassLoader().getResource("com/valdarex/tempo/chart/treemap/controller/disk.tree.json"));
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        PrintWriter pw = response.getWriter();
        String line = br.readLine();
        // Line terminators are not written back, so the response body is the file's lines joined
        // end to end.
        while(line != null){
            pw.write(line);
            line = br.readLine();
        }
        response.setContentType("application/json");
        br.close();
    }

    public ChartLimitBean getLimit() {
        // Wraps the treemap-specific maximum result-set size in a limit bean.
        int limit = ChartsLimitConstants.TREEMAP_CHART_QUERY_RESULT_SET_MAX_LIMIT;
        return new ChartLimitBean(limit);
    }

}

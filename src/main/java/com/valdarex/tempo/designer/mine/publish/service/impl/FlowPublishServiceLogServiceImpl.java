/*
 * Reads and writes the run logs of published services through a DAO and turns aggregated query
 * rows into nested chart-option maps (title, tooltip, axes, series) with localized text. Most
 * public methods forward to the DAO unchanged. The status, month and highestSuccessRates methods
 * pass their rows to a private builder: pie, line, or bar-plus-line. Each builder reads fixed keys
 * from every row map: "r" and "c", plus "n" for the column chart. Values are kept as strings.
 */
package com.valdarex.tempo.designer.mine.publish.service.impl;

import com.valdarex.tempo.designer.mine.publish.dao.IFlowPublishServiceLogDao;
import com.valdarex.tempo.designer.mine.publish.model.FlowPublishServiceLog;
import com.valdarex.tempo.designer.mine.publish.service.IFlowPublishServiceLogService;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowPublishServiceLogServiceImpl implements IFlowPublishServiceLogService {
    /**
     * The single data source; every public method here reaches storage only through this DAO.
     */
    @Autowired
    private IFlowPublishServiceLogDao logDao;
    @Override
    public List<FlowPublishServiceLog> lastFiveLogs(String id) {
        return logDao.lastFiveLogs(id);
    }

    @Override
    public FlowPublishServiceLog save(FlowPublishServiceLog log) {
        return logDao.save(log);
    }

    @Override
    public void update(FlowPublishServiceLog log) {
        logDao.update(log);
    }

    @Override
    public int successCount(String id) {
        return logDao.successCount(id);
    }

    @Override
    public int failCount(String id) {
        return logDao.failCount(id);
    }

    @Override
    public FlowPublishServiceLog getLog(String id) {
        return logDao.getLog(id);
    }

    @Override
    public void deleteByServiceId(String id) {
        logDao.deleteByServiceId(id);
    }

    @Override
    public GridView page(Map params) {
        // The paging descriptor is built from the same params map, and both are handed to the DAO,
        // which returns the filled GridView.
        PageAble pa = PageAble.createPage(params);
        GridView grid = logDao.page(params, pa);
        return grid;
    }

    @Override
    public Map status(Map params) {
        // The status query rows carry a result code under "r" and a count under "c"; the pie
        // builder maps the codes to localized labels.
        return getPieChartData(logDao.status(params));
    }

    @Override
    public Map month(Map params) {
        List result = logDao.month(params);
        return getLineChartData(result);
    }

    /**
     * Each row's "r" becomes an x-axis category with the localized month suffix appended, and its
     * "c" becomes the y value, in row order. Example: rows [{r:3,c:10},{r:4,c:7}] give categories
     * ["3"+suffix,"4"+suffix] and data ["10","7"]. On null or empty input the xAxis map stays
     * empty and the series data list is empty, but title, tooltip and yAxis are still filled.
     */
    private Map getLineChartData(List result) {
        Map options = new HashMap();
        Map xAxis = new HashMap();
        options.put("xAxis",xAxis);
        List data = new ArrayList();
        if (result!= null && result.size()>0){
            List legendName = new ArrayList();
            for (Object object : result) {
                Map obj = (Map)object;
                // MapUtils.getString returns null for a missing key, and string concatenation then
                // yields "null" followed by the suffix.
                String label =MapUtils.getString(obj,"r");
                legendName.add(label+I18nUtils.getMineI18nValue("service_month"));
                String value = MapUtils.getString(obj,"c");
                data.add(value);
            }
            xAxis.put("data",legendName);
            xAxis.put("type","category");
        }


        List series = new ArrayList();
        Map seriesItem = new HashMap();
        seriesItem.put("type", "line");
        seriesItem.put("data",data);
        series.add(seriesItem);

        options.put("series",series);

        Map tooltip = new HashMap();
        tooltip.put("trigger","axis");
        options.put("tooltip",tooltip);

        Map yAxis = new HashMap();
        yAxis.put("type", "value");
        options.put("yAxis",yAxis);

        Map title = new HashMap();
        title.put("text", I18nUtils.getMineI18nValue("service_interface_call_times"));
        title.put("x", "center");
        options.put("title",title);
        return options;
    }

    /**
     * Builds one slice {value, name} per row plus a matching legend list. For example, rows
     * [{r:"1",c:8},{r:"0",c:2}] give a succeeded slice of 8 and a failed slice of 2. On null or
     * empty input the legend map stays empty and the slice list is empty.
     */
    private Map getPieChartData(List result) {
        Map options = new HashMap();
        Map legend = new HashMap();
        List data = new ArrayList();
        if (result != null && result.size()>0) {
            List legendName = new ArrayList();
            for (Object object : result) {
                Map obj = (Map)object;
                String label =MapUtils.getString(obj,"r");
                // A null code means the run has no result yet and is labelled running; exactly "1"
                // is labelled succeeded; any other value, including "0", is labelled failed.
                label = label==null?I18nUtils.getMineI18nValue("service_running"):(label.equals("1")?I18nUtils.getMineI18nValue("service_succeed"):I18nUtils.getMineI18nValue("service_failed"));
                legendName.add(label);

                String value = MapUtils.getString(obj,"c");
                Map dataitem = new HashMap();
                dataitem.put("value",value);
                dataitem.put("name",label);
                data.add(dataitem);
            }
            legend.put("data",legendName);
            legend.put("top", "bottom");
        }
        options.put("legend",legend);
        List series = new ArrayList();
        Map seriesItem = new HashMap();
        seriesItem.put("type", "pie");
        seriesItem.put("data",data);
        seriesItem.put("center", new String[] { "50%", "50%" });
        seriesItem.put("radius", "45%");
        series.add(seriesItem);

        options.put("series",series);

        Map tooltip = new HashMap();
        tooltip.put("trigger","item");
        tooltip.put("formatter","{b}："+"{c}({d}%)");
        options.put("tooltip",tooltip);

        Map title = new HashMap();
        title.put("text", I18nUtils.getMineI18nValue("service_interface_call_succeed_percent"));
        title.put("x", "center");
        options.put("title",title);
        return options;
    }

    /**
     * Each row gives a category from "n", a bar value from "c" and a line value from "r". Example:
     * row {n:"svcA",r:90,c:12} adds category "svcA", bar 12 and line point 90. Unlike the line
     * chart, xAxis and yAxis are wrapped in arrays here so that two y axes can exist.
     */
    private Map getColumnChartData(List result) {
        Map options = new HashMap();
        Map xAxis = new HashMap();
        options.put("xAxis",new Object[]{xAxis});
        List data1 = new ArrayList();
        List data2 = new ArrayList();
        if (result!= null && result.size()>0){
            List legendName = new ArrayList();
            for (Object object : result) {
                Map obj = (Map)object;
                String label =MapUtils.getString(obj,"n");
                legendName.add(label);
                String value1 = MapUtils.getString(obj,"r");
                data1.add(value1);
                String value2 = MapUtils.getString(obj,"c");
                data2.add(value2);

            }
            xAxis.put("data",legendName);
            xAxis.put("type","category");
        }


        List series = new ArrayList();
        Map seriesItem = new HashMap();
        seriesItem.put("type", "bar");
        seriesItem.put("data",data2);
        seriesItem.put("name", I18nUtils.getMineI18nValue("service_call_times"));
        Map seriesItem2 = new HashMap();
        seriesItem2.put("type", "line");
        // Index 1 binds this line series to yAxis2, the second element of the yAxis array set
        // below; reordering that array would move the line to the count axis.
        seriesItem2.put("yAxisIndex",1);
        seriesItem2.put("data",data1);
        seriesItem2.put("name", I18nUtils.getMineI18nValue("service_call_succeed_percent"));
        series.add(seriesItem);
        series.add(seriesItem2);
        options.put("series",series);
        Map<String,Boolean> show = new HashMap<>();
        show.put("show",false);

        Map yAxis1 = new HashMap();
        yAxis1.put("type", "value");
        yAxis1.put("name", I18nUtils.getMineI18nValue("service_call_times"));
        // Fixes the count axis tick step at one unit.
        yAxis1.put("interval", 1);
        Map axisLabel1 = new HashMap();
        axisLabel1.put("formatter","{value}"+I18nUtils.getMineI18nValue("service_times"));
        yAxis1.put("axisLabel",axisLabel1);

        Map yAxis2 = new HashMap();
        yAxis2.put("type", "value");
        yAxis2.put("name", I18nUtils.getMineI18nValue("service_call_succeed_percent"));
        // The shared map holds show=false, which hides the split lines of the percentage axis.
        yAxis2.put("splitLine",show);
        Map axisLabel = new HashMap();
        axisLabel.put("formatter","{value}%");
        yAxis2.put("axisLabel",axisLabel);
        options.put("yAxis",new Object[]{yAxis1, yAxis2});

        Map tooltip = new HashMap();
        tooltip.put("trigger","axis");
        options.put("tooltip",tooltip);

        Map title = new HashMap();
        title.put("text", I18nUtils.getMineI18nValue("service_high_interface_call_succeed_percent"));
        title.put("x", "center");
        options.put("title",title);
        return options;
    }
    @Override
    public Map highestSuccessRates(Map params) {
        List result = logDao.highestSuccessRates(params);
        return getColumnChartData(result);
    }

    @Override
    public List highestFailureRates(Map params) {
        List result = logDao.highestFailureRates(params);
        return result;
    }
}

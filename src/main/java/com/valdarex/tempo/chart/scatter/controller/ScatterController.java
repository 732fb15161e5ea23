/*
 * Serves scatter chart data over HTTP: chart loading, a tabular data view, a direct CSV download
 * and an offline CSV export saved as a server-side file. Each handler asks the base class for the
 * chart's service and fetches the grid with a row cap from getLimit via getLimitByUdf. Every
 * handler except loadData then casts that service to ScatterService, whose getClusterData may
 * return a replaced grid plus one extra cluster column name and title. Those are appended to the
 * alias and title lists, which stay index-aligned and drive both the front-end table and the CSV
 * column order.
 */
package com.valdarex.tempo.chart.scatter.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.service.IChartBaseService;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;
import com.valdarex.tempo.chart.component.util.NoteBuryingUtils;
import com.valdarex.tempo.chart.scatter.service.impl.ScatterService;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Mapped under /scatterController; getService, getColumnAliasName, getColumnTitle, getLimitByUdf,
 * commaHandle and resourceService all come from ChartBaseController.
 */
@Controller
@RequestMapping("/scatterController")
public class ScatterController extends ChartBaseController {

    /*重写loadData方法(数据类图表，如须对读取的数据进行加工，请重写该方法)
      */
    @Override
    @RequestMapping(value = "/loadData", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams,
                        HttpServletRequest request) {
        // The base class runs the query; this override only post-processes what it returns.
        ChartDataResult result = super.loadData(chartParams, userParams, request);
        // An error result is returned untouched so transData never works on a failed or empty
        // result.
        if(result.isError()){
            return result;
        }
        // transData receives the same result object and adjusts it in place, so the reference
        // returned below is the transformed one.
        this.getService(chartParams).transData(chartParams, userParams, result);
        return result;
    }

    /**
     * 查看数据
     */

    @RequestMapping(value="/viewData",method=RequestMethod.POST)
    @ResponseBody
    public ChartDataResult viewData(@RequestJsonParam ChartParams chartParam, @RequestJsonParam Object userParam,
                        HttpServletRequest request){
        IChartBaseService service = this.getService(chartParam);

        // The scatter-specific default cap from getLimit is passed to getLimitByUdf together with
        // the user parameters, and the returned limit bounds the query.
        ChartDataResult result = service.getViewData(chartParam, userParam, getLimitByUdf(userParam,this.getLimit()));
        if(result.isError()){
            return result;
        }

        // On success getViewData is expected to carry a TempoDataGrid as the result data.
        TempoDataGrid tempoDataGrid = (TempoDataGrid) result.getData();

        //参数解析、预处理
        ScatterService scatterService = (ScatterService)service;
        // The map is read by three keys: dataGrid for the grid to show, and name and title, which
        // are null when no cluster column is added.
        Map<String,Object> clusterMap = scatterService.getClusterData(chartParam, userParam,tempoDataGrid);
        // The grid is replaced rather than kept, because the clustered grid may hold the extra
        // cluster column that the original lacks.
        tempoDataGrid =  (TempoDataGrid)clusterMap.get("dataGrid");
        String clusterName = (String)clusterMap.get("name");
        String clusterTitle = (String)clusterMap.get("title");

        // 前端接收的对象
        Map<String, Object> table = new HashMap<String, Object>();
        // Both lists are appended to below, so they must be mutable and must stay the same length,
        // entry i of names pairing with entry i of titles.
        List<String> names = this.getColumnAliasName(chartParam);
        List<String> titles = this.getColumnTitle(chartParam);
        //如有聚类，字段别名和字段标题末尾加上聚类的别名和标题
        if(clusterName!=null){
            // The cluster column goes last, for example names [x, y] become [x, y, cluster].
            names.add(clusterName);
            titles.add(clusterTitle);
        }
        table.put("names", names);        //查询出来的各列的字段名称(别名)，前端根据这些字段名找到对应的数据
        table.put("titles", titles);        //查询出来的各列的字段标题，前端根据这些字段名找到对应的数据
        table.put("data", tempoDataGrid);        //查询出来的数据

        // The front end reads a one-element list whose single map holds names, titles and data;
        // this replaces the grid that getViewData put in the result.
        List<Map<String, Object>> resultData = new ArrayList<Map<String, Object>>();
        resultData.add(table);
        result.setData(resultData);
        return result;
    }

    /* 下载数据到csv表
     */
    @RequestMapping(value="/downloadData")
    public void downloadData(@RequestJsonParam ChartParams chartParams,
                             @RequestJsonParam Object userParams, HttpServletRequest request,HttpServletResponse response){
        BufferedWriter bw = null;
        //日志记录需要使用
        TempoResource tempoResource = resourceService.getResourceById(chartParams.getAppId());
        try {
            // Headers and character encoding are set before the output stream is opened; the
            // writer below also uses GBK, so the declared charset matches the bytes written.
            response.setContentType("text/csv");
            response.setHeader("Content-Disposition", "attachment;filename="+ URLEncoder.encode("viewdata.csv", "GBK"));//这里最好选择url编码一下
            response.setCharacterEncoding("GBK");
            bw = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(),"GBK"));

            IChartBaseService service = this.getService(chartParams);
            ChartDataResult result = service.getViewData(chartParams, userParams,getLimitByUdf(userParams,getLimit()));
            // On an error result nothing is written and no log entry is made; the finally block
            // still closes the writer, so the client receives an empty CSV.
            if(result.isError()){
                return;
            }

            TempoDataGrid tempoDataGrid = (TempoDataGrid) result.getData();

            //参数解析、预处理
            ScatterService scatterService = (ScatterService)service;
            Map<String,Object> clusterMap = scatterService.getClusterData(chartParams, userParams,tempoDataGrid);
            tempoDataGrid =  (TempoDataGrid)clusterMap.get("dataGrid");
            String clusterName = (String)clusterMap.get("name");
            String clusterTitle = (String)clusterMap.get("title");

            List<String> names = this.getColumnAliasName(chartParams);
            List<String> title = this.getColumnTitle(chartParams);

            //如有聚类，字段别名和字段标题末尾加上聚类的别名和标题
            if(clusterName!=null){
                names.add(clusterName);
                title.add(clusterTitle);
            }

            // The header line and the rows are written only when the grid has at least one row;
            // otherwise the body stays empty.
            if(tempoDataGrid!=null&&tempoDataGrid.getRowNum()>0){
                Object[] titles = commaHandle(title.toArray()); //增加处理含逗号字段
                bw.write(StringUtils.join(titles, ","));
                bw.newLine();

                // Numbers are formatted without grouping and with up to ten fraction digits, so
                // 1234567.5 becomes 1234567.5 rather than 1,234,567.5, and 1/3 becomes
                // 0.3333333333; the decimal separator follows the default locale.
                NumberFormat nf = NumberFormat.getInstance();
                nf.setGroupingUsed(false);
                nf.setMaximumFractionDigits(10);
                // Each row is a map keyed by column alias, and values are read in names order, so
                // the cells line up with the header and the cluster value comes last.
                for(TreeMap<String,Object> map : tempoDataGrid){
                    List<Object> lineData = new ArrayList<Object>();
                    for (String name : names) {
                        Object value = map.get(name);
                        // Only Number values are formatted; strings, dates and missing values pass
                        // through as they are, and commaHandle is applied to the row before
                        // joining.
                        value = value instanceof Number ? value == null? null : nf.format(value) : value;
                        lineData.add(value);
                    }
                    Object[] lineDatas = commaHandle(lineData.toArray());//增加处理含逗号字段
                    bw.write(StringUtils.join(lineDatas, ","));
                    bw.newLine();
                }
            }else
            	bw.write("");
            
            // The success entry is written only after every row has reached the writer; the
            // failure entry below differs in its message key and its status flag, 1 versus 0.
            LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.component_tip1"),
   				 new Object[]{NoteBuryingUtils.getSceneName(tempoResource,chartParams)}),null,"1", "logmanagement.funcmodule_download_data","0",0);
        	LogServiceFacade.noteDataPortalLog(logM);

        } catch (Exception e) {
        	LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.component_tip2"),
   				 new Object[]{NoteBuryingUtils.getSceneName(tempoResource,chartParams)}),null,"0", "logmanagement.funcmodule_download_data","0",0);
        	LogServiceFacade.noteDataPortalLog(logM);
            // The exception is not rethrown, so the response status is left as it was and any rows
            // already written stay in the body.
            e.printStackTrace();
        } finally{
            // Runs on the early return as well, flushing buffered rows before the stream closes.
            if(bw!=null){
                try {
                    bw.flush();
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * 下载按钮离线版本
     */
    @RequestMapping(value="/downloadDataOffLine")
    public void downloadDataOffLine(@RequestParam Map<String,Object> data,
            HttpServletRequest request,HttpServletResponse response){
    	        
    	//取出参数
    	ChartParams chartParams = (ChartParams) JSONUtils.json2JavaBean(data.get("chartParams").toString(), ChartParams.class);
    	// The request must carry chartParams, userParams and fileName; an absent key throws
    	// NullPointerException here, outside the try, so no failure log is written and no file is
    	// created.
    	Map<String,Object> userParams = (Map<String,Object>) JSONUtils.json2JavaBean(data.get("userParams").toString(), HashMap.class);
    	String fileName = data.get("fileName").toString();

        // 提示信息需要使用
      	TempoResource tempoResource = resourceService.getResourceById(chartParams.getAppId());
        BufferedWriter bw = null;
        File tempFile = null;
        // Tells the finally block whether to keep the temporary file; it becomes true only after
        // the file record is saved.
        boolean saved = false;
        try {
        	IChartBaseService service = this.getService(chartParams);
        	
             //创建离线文件
            String fileId = UUID.randomUUID().toString();
            // The export folder under the Tempo home directory is created on first use, including
            // missing parent directories.
            String tempPath = PluginsEnvUtils.getTempoHome() + File.separator + "offlinedownload";

            File parentFolder = new File(tempPath);
            if (!parentFolder.exists()) {
                parentFolder.mkdirs();
            }

            tempFile = new File(tempPath + File.separator + fileId);
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile),"GBK"));
                   	
            ChartDataResult result = service.getViewData(chartParams, userParams,getLimitByUdf(userParams,getLimit()));
            // This return comes after the temporary file has already been created, so the finally
            // block deletes the file and no record is saved for it.
            if(result.isError()){
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }

            TempoDataGrid tempoDataGrid = (TempoDataGrid) result.getData();

            //参数解析、预处理
            ScatterService scatterService = (ScatterService)service;
            Map<String,Object> clusterMap = scatterService.getClusterData(chartParams, userParams,tempoDataGrid);
            tempoDataGrid =  (TempoDataGrid)clusterMap.get("dataGrid");
            String clusterName = (String)clusterMap.get("name");
            String clusterTitle = (String)clusterMap.get("title");

            List<String> names = this.getColumnAliasName(chartParams);
            List<String> title = this.getColumnTitle(chartParams);

            //如有聚类，字段别名和字段标题末尾加上聚类的别名和标题
            if(clusterName!=null){
                names.add(clusterName);
                title.add(clusterTitle);
            }

            // Same CSV layout as downloadData, but written to the temporary file instead of the
            // response.
            if(tempoDataGrid!=null&&tempoDataGrid.getRowNum()>0){
                Object[] titles = commaHandle(title.toArray()); //增加处理含逗号字段
                bw.write(StringUtils.join(titles, ","));
                bw.newLine();

                NumberFormat nf = NumberFormat.getInstance();
                nf.setGroupingUsed(false);
                nf.setMaximumFractionDigits(10);
                for(TreeMap<String,Object> map : tempoDataGrid){
                    List<Object> lineData = new ArrayList<Object>();
                    for (String name : names) {
                        Object value = map.get(name);
                        value = value instanceof Number ? value == null? null : nf.format(value) : value;
                        lineData.add(value);
                    }
                    Object[] lineDatas = commaHandle(lineData.toArray());//增加处理含逗号字段
                    bw.write(StringUtils.join(lineDatas, ","));
                    bw.newLine();
                }
            }else
            	bw.write("");
                        
      //保存离线文件信息
            List<DataTable> tables = chartParams.getDataset().getTables();
            List<String> tableTitles =new ArrayList<>();
            for(int i = 0; i < tables.size(); i++){
            	DataTable dataTable = tables.get(i);
            	tableTitles.add(dataTable.getTitle());
            }
            
            OffLineFileBean fileInfo =new OffLineFileBean();
            fileInfo.setId(fileId);
            fileInfo.setFileName(fileName);
            HttpSession session = request.getSession();
          	// The logged-in user is read from the userInfo session attribute; if it is absent, the
          	// exception lands in the catch, which logs the failure, sets status 500 and leaves the
          	// file to be deleted.
          	Object userAttr = session.getAttribute("userInfo");
          	User userInfo = (User) userAttr;
          	String userId = userInfo.getId();
            fileInfo.setUserId(userId);
            fileInfo.setType(".csv");
            fileInfo.setThemeId(chartParams.getAppId());
            fileInfo.setTableName(StringUtils.join(tableTitles.toArray(), ","));
            
            // The flag is set only after the save returns, so a failing save still lets the
            // finally block delete the file.
            service.saveOffLineFileInfo(fileInfo);
            saved = true;
        		 LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.component_tip3"),
        				 new Object[]{NoteBuryingUtils.getSceneName(tempoResource,chartParams),fileName}),null,"1", "logmanagement.funcmodule_download_data","0",0);
        		 LogServiceFacade.noteDataPortalLog(logM);
         } catch (Exception e) {
        	   LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.component_tip4"),
       				 new Object[]{NoteBuryingUtils.getSceneName(tempoResource,chartParams),fileName}),null,"0", "logmanagement.funcmodule_download_data","0",0);
           	 LogServiceFacade.noteDataPortalLog(logM);
               e.printStackTrace();
               // Status 500 tells the caller the export failed even though the body is empty.
               response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         } finally{
             // The writer is closed before any delete, so the file handle is released first.
             if(bw!=null){
                 try {
                     bw.flush();
                     bw.close();
                 } catch (IOException e) {
                     e.printStackTrace();
                 }
             }
             // Covers the error-result return, any exception and a failed save; a saved file is
             // kept for later retrieval by its id.
             if(!saved && tempFile!=null){
                 tempFile.delete();
             }
         }   
    }
      
    /**
     * 获取图表参数的ChartLimitBean对象
     *
     * @return ChartLimitBean chartLimitBean 对象
     */
    public ChartLimitBean getLimit(){
        // The scatter-specific default row cap, which viewData and both download handlers pass to
        // getLimitByUdf.
        int limit = ChartsLimitConstants.SCATTER_CHART_QUERY_RESULT_SET_MAX_LIMIT;
        return new ChartLimitBean(limit);
    }
    
}

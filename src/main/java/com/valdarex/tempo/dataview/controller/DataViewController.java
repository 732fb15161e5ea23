/*
 * Spring MVC controller mounted at "dataview" with three jobs: rendering the data-view pages,
 * running the approval and download flow for offline data files through IOffLineFileService, and
 * forwarding data-source, table, column and row queries to IDataViewService. Every page handler
 * builds its view through createMV, which adds the session user name, the platform address list
 * and a JSON string of "dataview" i18n entries. The query endpoints catch ODAException and turn it
 * into a map or ChartDataResult that carries an error type or flag and the exception message, so
 * the client always gets a body back. File downloads stream the file to the response, write a
 * data-management log entry, and delete zip files once they have been sent.
 */
package com.valdarex.tempo.dataview.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;
import com.valdarex.tempo.dataview.model.TableInfo;
import com.valdarex.tempo.dataview.service.IDataViewService;
import com.valdarex.tempo.designer.bicommon.common.service.IOffLineFileService;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataColumn;
import com.valdarex.tempo.designer.bicommon.datasource.utils.DataSourceUtils;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("dataview")
public class DataViewController
{
    @Autowired
    private IDataViewService dataViewService;

    @Autowired
    private IOffLineFileService offLineFileService;

    /**
     * The value comes from a Spring expression that reads this key from the bean named "params".
     * createMV passes it to every page unchanged.
     */
    @Value("#{params['tempo_platform_choose_addrs']}")
    private String platformChooseUrls;

    //下载审批页面
    @RequestMapping("/downloadApprove")
    public ModelAndView downloadApprove(HttpServletRequest request)
    {
        ModelAndView m = createMV("dataview/view/downloadapprove", request);
        //添加国际化配置
        Map<String, Object> i18ns = loadi18nPlugins(request);
        m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
        return m;
    }

    //获取列表数据
    @RequestMapping(value = "/getApproveGridData",method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getApproveGridData(@RequestParam Map<String, Object> data,
            HttpServletRequest request){
        // Both values arrive as request strings and go through Integer.parseInt, so a non-numeric
        // value throws NumberFormatException. A missing value or one below 1 falls back to 10 rows
        // or page 1.
        Object rows = data.get("rows");// 得到每页的行数
        Object page = data.get("page");// 当前第几页
        int rowPerPage = 10;
        if (null != rows)
        {
            rowPerPage = Integer.parseInt(rows.toString());
            // 如果小于1则采用默认值
            if (rowPerPage < 1)
            {
                rowPerPage = 10;
            }
        }
        int curPage = 1;
        if (null != page)
        {
            curPage = Integer.parseInt(page.toString());
            if (curPage < 1)
            {
                curPage = 1;
            }
        }
        // The row range is 1-based and inclusive: rows=20 with page=3 gives start=(3-1)*20+1=41
        // and end=3*20=60.
        int start = (curPage - 1) * rowPerPage + 1;// 起始id
        int end = curPage * rowPerPage;// 终止id
        //对企业用户进行处理
        Tenancy te = TenancyUtil.getSessionTenancy(request);
        //处理企业用户
        if (te != null)
        {
            // The tenant's org id is written into the same map that both service calls below
            // receive, so the page of files and the total count are filtered by the same tenant.
            String tenantOrgId = te.getOrgId();//orgId
            data.put("tenantOrgId", tenantOrgId);//每个用户的tenantOrg
        }
        List<Map<String, Object>> fileList = offLineFileService.getNeededApprovedFileList(data,start,end);
        int total = offLineFileService.getNeededApprovedFileListCount(data);
        Map<String, Object> res = new HashMap<String, Object>();
        res.put("records", total);// 总行数
        // The page count is a double computed with Math.ceil: 45 records at 20 per page gives
        // ceil(2.25)=3.0.
        res.put("total", Math.ceil(total * 1.0 / rowPerPage));// 可以分的页数
        res.put("rows", fileList);// 数据
        // The access is logged only after both queries have returned, so a failed query leaves no
        // log entry.
        LogMessage logM = new LogMessage (I18nUtils.getSystemMessage("logmanagement.dataview_tip1"),
                "3","1","logmanagement.funcmodule_download_approve","1",1);
        LogServiceFacade.noteDataManageLog(logM);
        return res;
    }

    //保存数据审批信息
    @RequestMapping("/saveApproveInfo")
    @ResponseBody
    public String saveApproveInfo(@RequestParam Map<String, Object> data,
                                  HttpServletRequest request){
        // Both parameters are required: if either is missing, toString on null throws
        // NullPointerException before the service is called. When the service call returns, the
        // reply is always the literal string "true".
        String disAllows = data.get("disAllows").toString();
        String allowsId = data.get("allowsId").toString();
        offLineFileService.saveApproveInfo(disAllows,allowsId);
        return "true";
    }
    /**
     * 获取当前用户可下载的数据文件列表信息
     * @param request http请求句柄
     * @return 文件列表信息
     */
    @RequestMapping(value= "/getFileInfo4Download",method = RequestMethod.POST)
    @ResponseBody
    public List<Map<String, Object>> getFileInfo4Download(HttpServletRequest request){
        // The whole request is handed to the service, which decides from it which files the
        // current user may download.
        List<Map<String, Object>> retData = offLineFileService.getFileInfo4Download(request);
        return retData;
    }

    /**
     * 下载指定Id的数据文件
     * @param request
     * @param response
     * @param data
     */
    @RequestMapping(value = "/doDownload",method = RequestMethod.GET)
    @ResponseBody
    public void doDownload(HttpServletRequest request, HttpServletResponse response, @RequestParam Map<String,Object> data){
        // type, name and id are all required request parameters, and a missing one throws
        // NullPointerException. name becomes the download file name, and type is appended to it as
        // the suffix for files that are not zips.
        String type = data.get("type").toString();
        String name = data.get("name").toString();
        String id = data.get("id").toString();
        try {
            File f = offLineFileService.getFileById(id);
            // When the id matches no file, the method returns before anything is written, so the
            // client gets an empty response.
            if(null == f){
                return;
            }
            FileInputStream fileInputStream;
            // reset clears any headers and buffered output set so far, so only the headers below
            // are sent.
            response.reset();
            if(f.getName().endsWith(".zip")){
                // The filename* form tells the client the name is UTF-8, percent-encoded. A zip
                // download is always named name + ".zip", whatever the stored file is called.
                response.setHeader("Content-disposition", "attachment;filename*=UTF-8''"+ URLEncoder.encode(name,"utf-8")+".zip");
                response.setContentType("application/octet-stream");
            }else{
                response.setHeader("Content-disposition", "attachment;filename*=UTF-8''"+ URLEncoder.encode(name,"utf-8")+URLEncoder.encode(type,"utf-8"));
                response.setContentType("text/plain;charset=utf-8");
            }
            // The stream is closed in the finally block even if copying to the response fails.
            fileInputStream = new FileInputStream(f);
            try {
                IOUtils.copy(fileInputStream,response.getOutputStream());
            } finally {
                fileInputStream.close();
            }
            //记录下载日志
            LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.dataview_tip2"),
                    new Object[]{name}),null,"1",
                    "logmanagement.funcmodule_download_data","0",0);
            LogServiceFacade.noteDataManageLog(logM);
            //删除压缩包
            if(f.getName().endsWith(".zip")){
                f.delete();
            }
        } catch (IOException e) {
            // An IOException is only printed. Whatever part of the response was already written
            // stays as it is, and no log entry is made.
            e.printStackTrace();
        }
    }

    //我的下载页面
    @RequestMapping("/myDownload")
    public ModelAndView myDownload(HttpServletRequest request)
    {
        ModelAndView m = createMV("dataview/view/mydownload", request);
        //添加国际化配置
        Map<String, Object> i18ns = loadi18nPlugins(request);
        m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
        return m;
    }

    @RequestMapping("/uploaddata")
    public ModelAndView uploadData( HttpServletRequest request ) {
        ModelAndView m = createMV( "dataview/view/uploadexcel", request );
        //添加国际化配置
        Map<String, Object> i18ns = loadi18nPlugins(request);
        m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
        return m;
    }

    @RequestMapping("/main")
    public ModelAndView main(HttpServletRequest request)
    {
        ModelAndView m = createMV("dataview/view/dataview", request);
        // The role codes are read from the session as one String, and the service decides from it
        // whether the admin flag is set for the page.
        String roleCode = (String) request.getSession().getAttribute("roleCodes");
        m.addObject("isAdmin", dataViewService.isAdminRole(roleCode));
        //添加国际化配置
        Map<String, Object> i18ns = loadi18nPlugins(request);
        m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
        return m;
    }

    @RequestMapping("/tabledata")
    public ModelAndView tabledata(HttpServletRequest request)
    {
        ModelAndView m = createMV("dataview/view/tabledata", request);
        String roleCode = (String) request.getSession().getAttribute("roleCodes");
        m.addObject("isAdmin", dataViewService.isAdminRole(roleCode));
        //添加国际化配置
        Map<String, Object> i18ns = loadi18nPlugins(request);
        m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
        return m;
    }

    /**
     * Shared builder for the page handlers. It sets the view name and adds the session user name,
     * the platform addresses and the request object itself for the template to use.
     */
    private ModelAndView createMV(String url, HttpServletRequest request)
    {
        ModelAndView m = new ModelAndView();
        m.setViewName(url);
        String userName = (String) request.getSession().getAttribute("username");
        m.addObject("platformChooseUrls", platformChooseUrls);
        m.addObject("userName", userName);
        m.addObject("request", request);
        //添加国际化配置
        Map<String, Object> i18ns = loadi18nPlugins(request);
        // The i18n entries are serialized to a JSON string under "i18ndict" so the page script can
        // read them directly. The page handlers then put the same key again with an equal value.
        m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
        return m;
    }

    private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
        Map<String, Object> result = new HashMap<String, Object>();
        // Only entries from the "dataview" i18n module are loaded, for the language taken from the
        // request, and they are copied into a new map.
        result.putAll(I18nUtils.listI18n(request, new String[] { "dataview"}));
        return result;
    }

    /**
     * 获取所有数据源列表
     * 
     * @param request
     * @param map
     * @return
     */
    @RequestMapping(value = "listDatasource", method = RequestMethod.POST)
    @ResponseBody
    public List<Map<String, Object>> listDatasource(HttpServletRequest request,
            @RequestParam Map<String, Object> map)
    {
        // Returns every data source with no filtering. Neither the request nor the posted map
        // affects the result.
        List<Map<String, Object>> items = dataViewService.listDatasource();
        return items;
    }

    @RequestMapping(value = "listHiveDatasource", method = RequestMethod.POST)
    @ResponseBody
    public List<Map<String, Object>> listHiveDatasource(HttpServletRequest request,
            @RequestParam Map<String, Object> map)
    {
        // Same as listDatasource, but the service is asked only for data sources of type "hive".
        List<Map<String, Object>> items = dataViewService.listDatasource("hive");
        return items;
    }

    /**
     * 获取数据源下的所有表
     * 
     * @param request
     * @param metaDataModel
     * @return
     */
    @RequestMapping(value = "listTables", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> listTables(HttpServletRequest request,
            @RequestJsonParam MetaDataModel metaDataModel)
    {
        // @RequestJsonParam builds the MetaDataModel from JSON in the request, and the service's
        // result map is returned unchanged.
        return dataViewService.listTables(metaDataModel);
    }

    /**
     * 获取数据源下的所有表
     * 
     * @param request
     * @param map
     * @return
     */
    @RequestMapping(value = "listAllTables", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> listAllTables(HttpServletRequest request,
            @RequestParam Map<String, Object> map)
    {
        // dsId is cast straight to String, and a missing value reaches the service as null.
        String dsId = (String) map.get("dsId");
        List<Map<String, Object>> items = null;
        Map<String, Object> result = new HashMap<String, Object>();
        // isPaging is set to true before the query runs, so it appears in the reply even when the
        // query fails.
        result.put("isPaging", true);
        try
        {
            List<Map<String, Object>> allTables = dataViewService.listAllTables(dsId);
            result.put("data", allTables);
        }
        catch (ODAException e)
        {
            // On failure the reply has no "data" entry; it carries type "error" and the exception
            // message instead.
            e.printStackTrace();
            result.put("type", "error");
            result.put("msg", e.getMessage());
        }
        return result;
    }

    /**
     * 获取指定数据源下的表的字段列表
     * 
     * @param request
     * @param map
     * @return
     */
    @RequestMapping(value = "tableInfo", method = RequestMethod.POST)
    @ResponseBody
    public ChartDataResult tableColumns(HttpServletRequest request,
            @RequestParam Map<String, Object> map)
    {
        // readTableInfo builds the table identity from the posted map. It runs outside the try
        // block, so any exception it throws escapes to the framework instead of becoming an error
        // result.
        TableInfo tableInfo = dataViewService.readTableInfo(map);
        ChartDataResult result = new ChartDataResult();
        try
        {
            List<Map<String, Object>> metaColumns = dataViewService.tableColumns(tableInfo);
            // The raw column metadata is converted into DataColumn objects tagged with the table's
            // name, schema, catalog and rule id. Only the map's values are returned, as the data
            // of the result.
            Map<String, DataColumn> tableColumns = DataSourceUtils.transColumn(metaColumns,
                    tableInfo.getName(), tableInfo.getSchema(), tableInfo.getCatalog(),
                    tableInfo.getRuleId());
            result.setData(tableColumns.values());
        }
        catch (ODAException e)
        {
            e.printStackTrace();
            result.setType("error");
            result.setMsg(e.getMessage());
        }
        return result;
    }

    /**
     * 获取指定数据源下的表的数据
     * 
     * @param request
     * @param map
     * @return
     */
    @RequestMapping(value = "tableDatas", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> tableDatas(HttpServletRequest request,
            @RequestParam Map<String, Object> map)
    {
        // The paging settings are read from the same posted map as the table identity.
        PageAble pa = PageAble.createPage(map);
        TableInfo info = dataViewService.readTableInfo(map);
        try
        {
            return dataViewService.tableDatas(info, pa);
        }
        catch (ODAException e)
        {
            // Errors are reported as a map holding only type "error" and the message, which is the
            // same shape listAllTables uses.
            e.printStackTrace();
            HashMap<String, Object> error = new HashMap<String, Object>();
            error.put("type", "error");
            error.put("msg", e.getMessage());
            return error;
        }
    }

    /**
     * 获取指定数据源下的表的列和数据
     * 
     * @param request
     * @param map
     * @return
     */
    @RequestMapping(value = "getColRowDatas", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> getColRowDatas(HttpServletRequest request,
            @RequestParam Map<String, Object> map)
    {
        Map<String, Object> result = new HashMap<String, Object>();
        PageAble pa = PageAble.createPage(map);
        TableInfo info = dataViewService.readTableInfo(map);
        try
        {
            // Columns are fetched before rows. If the row query fails, the reply still holds
            // "cols" next to succeed=false and the message.
            List<Map<String, Object>> metaColumns = dataViewService.tableColumns(info);
            Map<String, DataColumn> tableColumns = DataSourceUtils.transColumn(metaColumns,
                    info.getName(), info.getSchema(), info.getCatalog(), info.getRuleId());
            // The rows entry holds the whole map returned by tableDatas, nested inside this reply.
            result.put("cols", tableColumns.values());
            result.put("rows", dataViewService.tableDatas(info, pa));
            // Unlike the other endpoints, this one signals its outcome with a boolean "succeed"
            // flag rather than a "type" entry.
            result.put("succeed", true);

        }
        catch (ODAException e)
        {
            e.printStackTrace();
            result.put("succeed", false);
            result.put("msg", e.getMessage());
        }

        return result;
    }

    /**
     * 获取指定数据源下的表的数据条数
     * 
     * @param request
     * @param map
     * @return
     */
    @RequestMapping(value = "getTableDatasCount", method = RequestMethod.POST)
    @ResponseBody
    public HashMap<String, Object> getTableDatasCount(HttpServletRequest request,
            @RequestParam Map<String, Object> map)
    {
        // A PageAble is built from the posted map and passed to the count query along with the
        // table identity.
        PageAble pa = PageAble.createPage(map);
        TableInfo info = dataViewService.readTableInfo(map);
        try
        {
            return dataViewService.getTableDatasCount(info, pa);
        }
        catch (ODAException e)
        {
            // On failure the reply has the same type/msg shape as tableDatas, so the client can
            // handle both in the same way.
            e.printStackTrace();
            HashMap<String, Object> error = new HashMap<String, Object>();
            error.put("type", "error");
            error.put("msg", e.getMessage());
            return error;
        }
    }

}

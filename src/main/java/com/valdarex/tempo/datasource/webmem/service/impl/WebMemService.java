/*
 * Implements the web-interface data source service by combining two DAOs with an in-memory
 * container. One DAO holds source definitions and the other holds their category tree. The
 * container is kept in step after successful saves, updates and deletes. Writes first scan
 * existing records for case-insensitive name clashes (and, on create, code clashes), then persist,
 * log through the data-management log facade, and refresh the container. Previews build a
 * one-source struct bundle named WEBAPI, serialize it into the connection properties of a custom
 * JDBC driver, and run a serialized SQL model that carries the source's request parameters and
 * HTTP headers. Callers get maps keyed by flag, msg, moreInfo, errType, data or count instead of
 * exceptions.
 */
package com.valdarex.tempo.datasource.webmem.service.impl;

import com.valdarex.tempo.calcite.jdbc.model.DataStructsBundle;
import com.valdarex.tempo.calcite.jdbc.model.DataStructsBundleUtil;
import com.valdarex.tempo.calcite.jdbc.model.SqlModel;
import com.valdarex.tempo.calcite.jdbc.model.SqlModelUtil;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;
import com.valdarex.tempo.datasource.webmem.container.WebMemContainerUtil;
import com.valdarex.tempo.datasource.webmem.dao.IWebMemDao;
import com.valdarex.tempo.datasource.webmem.dao.IWebMemTypeDao;
import com.valdarex.tempo.datasource.webmem.model.TempoDataSourceWebMem;
import com.valdarex.tempo.datasource.webmem.model.TempoWebMemType;
import com.valdarex.tempo.datasource.webmem.parser.DataParser;
import com.valdarex.tempo.datasource.webmem.parser.DataParserFactory;
import com.valdarex.tempo.datasource.webmem.service.IWebMemService;
import com.valdarex.tempo.datasource.webmem.utils.DataStructUtil;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;
import com.valdarex.tempo.utils.Utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class  WebMemService implements IWebMemService {
    /**
     * Shared by the preview methods to record query failures and connection-close failures.
     */
    public static Logger logger = org.apache.log4j.Logger.getLogger(WebMemService.class);
    /**
     * Stores source definitions, looked up by id, by a list of ids, by parent category id, or by
     * tenant.
     */
    @Autowired
    private IWebMemDao webMemDao;
    /**
     * Stores category nodes, each linked to its parent through pid.
     */
    @Autowired
    private IWebMemTypeDao webMemTypeDao;
    /**
     * Builds the struct bundle that describes a source to the query driver; the qualifier selects
     * it by bean name.
     */
    @Autowired
    @Qualifier("dataStructUtilBean")
    private DataStructUtil dataStructUtilBean;

    /**
     * Returns null, not an empty grid, when no parent category id is given. Otherwise paging
     * settings are read from the same param map and the DAO filters by pid.
     */
    public GridView pager(Map<String, Object> param) {
        String pid = (String) param.get("pid");
        if(pid==null || "".equals(pid)){
            return  null;
        }
        PageAble pa = PageAble.createPage(param);
        return webMemDao.queryByPid(param,pa);
    }

    @Override
    public List<TempoDataSourceWebMem> getAll() {
        return webMemDao.queryAll();
    }

    /**
     * Wraps a name in double quotes and doubles any embedded quote, so AB"C becomes "AB""C" and
     * stays one identifier instead of ending the quoted name early.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Rejects the new source if any stored record matches its name or code, ignoring case. Within
     * each record the name is tested before the code, so the first clash met in DAO order decides
     * which message is returned.
     */
    public Map<String, Object> save(TempoDataSourceWebMem dataSourceWebMem) {
        Map<String, Object> map = new HashMap<String, Object>();
        String name = dataSourceWebMem.getName();
        String code = dataSourceWebMem.getCode();
        List<TempoDataSourceWebMem> dsWebMes = webMemDao.queryAll();
        if(dsWebMes!=null && dsWebMes.size()>0){
            for(TempoDataSourceWebMem item:dsWebMes){
                // Upper-casing both sides makes "Orders" and "ORDERS" count as the same name; the
                // same rule applies to codes below.
                if(name.toUpperCase().equals(item.getName().toUpperCase())){
                    map.put("flag",false);
                    map.put("msg","名称已经存在");
                    return map;
                }
                if(code.toUpperCase().equals(item.getCode().toUpperCase())){
                    map.put("flag",false);
                    map.put("msg","编码已经存在");
                    return map;
                }
            }
        }
        // The id is assigned only after the clash checks pass, and a fresh UUID overwrites any id
        // the caller sent.
        dataSourceWebMem.setId(IDGenerator.getUUID());
        boolean isOk = webMemDao.save(dataSourceWebMem);
        if(isOk){
            // Logging and container registration happen only when the DAO reports success; the log
            // text is the tip1 template with the source name substituted.
            LogServiceFacade.noteDataManageLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.webmem_tip1"),new Object[]{dataSourceWebMem.getName()}), "0", "1",
                    I18nUtils.getSystemMessage("logmanagement.webmem_tip2"),1));
            // Registers the new source in the in-memory container so it can be queried without a
            // reload.
            WebMemContainerUtil.add(dataSourceWebMem);
        }
        map.put("flag",isOk);
        return map;
    }

    /**
     * Checks only the name for clashes and skips the record with the same id, so a source may keep
     * its own name. The code is not checked because the stored code is reloaded after the write.
     */
    public Map<String,Object> update(TempoDataSourceWebMem dataSourceWebMem) {
        Map<String, Object> map = new HashMap<String, Object>();
        String name = dataSourceWebMem.getName();
        String id = dataSourceWebMem.getId();
        List<TempoDataSourceWebMem> dsWebMes = webMemDao.queryAll();
        if(dsWebMes!=null && dsWebMes.size()>0){
            for(TempoDataSourceWebMem item:dsWebMes){
                if(id.equals(item.getId())){
                    continue;
                }
                if(name.toUpperCase().equals(item.getName().toUpperCase())){
                    map.put("flag",false);
                    map.put("msg","名称已经存在");
                    return map;
                }
            }
        }
        // Any non-csv source has its header flag forced to "1", while a csv source keeps the
        // caller's value. equals is called on the data type, so it must be non-null.
        if(!dataSourceWebMem.getDataType().equals("csv")){
            dataSourceWebMem.setCsvContainsHead("1");
        }
        boolean isOk = webMemDao.update(dataSourceWebMem);
        if(isOk){
            LogServiceFacade.noteDataManageLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.webmem_tip3"),new Object[]{dataSourceWebMem.getName()}), "0", "1",
                    I18nUtils.getSystemMessage("logmanagement.webmem_tip2"),1));
            // The container entry is built from the caller's object, but its code is replaced with
            // the stored one first. This keeps the in-memory copy under the persisted code even if
            // the request carried a different or empty code.
            TempoDataSourceWebMem webMem = webMemDao.queryById(id);
            dataSourceWebMem.setCode(webMem.getCode());
            WebMemContainerUtil.add(dataSourceWebMem);
        }
        map.put("flag",isOk);
        return map;
    }

    public Map<String,Object> delete(List<String> ids) {
        Map<String,Object> map = new HashMap<String,Object>();
        // Rows are read before deleting because they can't be fetched afterwards, and the
        // container needs them for eviction. Logging runs even when the delete reports failure;
        // eviction runs only when it succeeds.
        List<TempoDataSourceWebMem> list = webMemDao.queryByIds(ids);
        boolean isOk = webMemDao.delete(ids);
        LogServiceFacade.noteDataManageLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.webmem_tip4"), "1", "1",
                I18nUtils.getSystemMessage("logmanagement.webmem_tip2"),1));
        if(isOk){
            WebMemContainerUtil.delete(list);
        }
        map.put("flag",isOk);
        return map;
    }

    /**
     * Previews up to 50 rows of one source. The schema comes from the passed definition, which is
     * wrapped in a one-element list for the bundle builder.
     */
    @Override
    public Map<String, Object> loadData(TempoDataSourceWebMem dataSourceWebMem) {
        Map<String,Object> map = new HashMap<String, Object>();
        // The table name is the upper-cased source code, and the same name is passed when
        // attaching parameters and headers, which ties them to this table. For example, code
        // sales_api gives SELECT * FROM WEBAPI."SALES_API" limit 50.
        String tableName = dataSourceWebMem.getCode().toUpperCase();
        String testsql = "SELECT * FROM WEBAPI." + quoteIdentifier(tableName) + " limit 50";

        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        List<Map<String,Object>> list = new ArrayList<Map<String, Object>>();
        try {
            //进行连接，连接到自定义的元模型的名称
            List<TempoDataSourceWebMem> dataSourceWebMems = new ArrayList<TempoDataSourceWebMem>();
            dataSourceWebMems.add(dataSourceWebMem);
            Properties props = new Properties();
            DataStructsBundle bundle = dataStructUtilBean.createDataStructsBundle(dataSourceWebMems);
            // The bundle is named WEBAPI to match the schema prefix used in the SQL text.
            bundle.setName("WEBAPI");
            String dataStruct = DataStructsBundleUtil.ser(bundle);
            props.put("remarksReporting","true");
            // The whole serialized bundle travels as the dataStruct connection property, which is
            // how the driver receives its table definitions.
            props.put("dataStruct", dataStruct);
            // Loads the driver class so DriverManager can resolve the connection URL on the next
            // line.
            Class.forName("com.valdarex.tempo.calcite.jdbc.Driver");
            conn = DriverManager.getConnection("jdbc:tempoweb:connectname", props);
            SqlModel sqlModel = new SqlModel();
            sqlModel.setSql(testsql);
            String paramsStr = dataSourceWebMem.getParams();
            String headers = dataSourceWebMem.getHeaders();
            if(paramsStr!=null && !"".equals(paramsStr)){
                // Parameters and headers are JSON arrays of objects with paramName and paramValue,
                // for example [{"paramName":"page","paramValue":"1"}], and each entry is added
                // under this table's name.
                List<Map<String,Object>> params = (List<Map<String,Object>>)JSONUtils.json2JavaBean(paramsStr,List.class);
                for(Map<String,Object> paramItem:params){
                    String paramName = (String)paramItem.get("paramName");
                    String paramValue = (String) paramItem.get("paramValue");
                    sqlModel.addParam(tableName, paramName, paramValue);
                }
            }
            if(headers!=null && !"".equals(headers)){
                List<Map<String,Object>> params = (List<Map<String,Object>>)JSONUtils.json2JavaBean(headers,List.class);
                for(Map<String,Object> paramItem:params){
                    String paramName = (String)paramItem.get("paramName");
                    String paramValue = (String) paramItem.get("paramValue");
                    sqlModel.addHttpHeadParam(tableName, paramName, paramValue);
                }
            }
            // The SQL text together with the per-table parameters and headers is serialized into
            // one string, and that string, not the plain SQL, is what executeQuery receives.
            String queryString = SqlModelUtil.ser(sqlModel);
            stmt = conn.createStatement();
            // 执行查询
            rs = stmt.executeQuery(queryString);
            Map<String,Object> dataItem = null;
            while (rs.next()) {
                dataItem = new HashMap<String, Object>();
                // JDBC columns are numbered from 1. Each value is then read by column label, so
                // when labels repeat, the first matching column supplies the value.
                for(int i =1;i <= rs.getMetaData().getColumnCount();i++){
                    String name = rs.getMetaData().getColumnName(i);
                    Object target = rs.getObject(name);
                    int dataType = rs.getMetaData().getColumnType(i);
                    String type = DBInfoUtil.convert(dataType);
                    // String-typed columns replace null with the marker <NULL> and an empty value
                    // with <Blank>, so the preview can tell them apart. Other types pass through
                    // unchanged, nulls included.
                    if("STRING".equals(type)){
                        Object res = target;
                        if(target == null){
                            res = "<NULL>";
                        }else if("".equals(target.toString())) {
                            res = "<Blank>";
                        }
                        dataItem.put(name,res);
                    }else{
                        dataItem.put(name,target);
                    }
                }
                list.add(dataItem);
            }
            map.put("flag",true);
            map.put("data",list);
        } catch (Exception se) {
            map.put("flag",false);
            map.put("msg","加载数据出错");
            // moreInfo takes the cause's message when a cause exists and the exception's own
            // message otherwise, while msg stays a fixed load-error text.
            String msg = se.getCause() == null ? se.getMessage() : se.getCause().getMessage();
            map.put("moreInfo",msg);
            logger.error(se.getMessage(), se);
        }finally {
            // Closing in finally runs on both success and failure. A close error is only logged
            // and leaves the returned map unchanged.
            try {
                if (conn != null){
                    conn.close();
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return map;
    }

    /**
     * Uses the same connection, bundle and parameter setup as loadData, but runs a count query
     * aliased COUNTNUM and returns the number under count.
     */
    @Override
    public Map<String, Object> loadDataCount(TempoDataSourceWebMem dataSourceWebMem) {
        Map<String,Object> map = new HashMap<String, Object>();
        String tableName = dataSourceWebMem.getCode().toUpperCase();
        String testsql = "SELECT count(*) as COUNTNUM FROM WEBAPI." + quoteIdentifier(tableName) + " limit 50";
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        //进行连接，连接到自定义的元模型的名称
        try {
            List<TempoDataSourceWebMem> dataSourceWebMems = new ArrayList<TempoDataSourceWebMem>();
            dataSourceWebMems.add(dataSourceWebMem);
            Properties props = new Properties();
            // 创建一个元模型定义
            DataStructsBundle bundle = dataStructUtilBean.createDataStructsBundle(dataSourceWebMems);
            bundle.setName("WEBAPI");
            String dataStruct = DataStructsBundleUtil.ser(bundle);
            props.put("remarksReporting","true");
            props.put("user", "user");
            props.put("password", "pass");
            props.put("dataStruct", dataStruct);
            Class.forName("com.valdarex.tempo.calcite.jdbc.Driver");
            conn = DriverManager.getConnection("jdbc:tempoweb:connectname", props);
            SqlModel sqlModel = new SqlModel();
            sqlModel.setSql(testsql);
            String paramsStr = dataSourceWebMem.getParams();
            if(paramsStr!=null && !"".equals(paramsStr)){
                List<Map<String,Object>> params = (List<Map<String,Object>>)JSONUtils.json2JavaBean(paramsStr,List.class);
                for(Map<String,Object> paramItem:params){
                    String paramName = (String) paramItem.get("paramName");
                    String paramValue = (String) paramItem.get("paramValue");
                    sqlModel.addParam(tableName, paramName, paramValue);
                }
            }
            String headers = dataSourceWebMem.getHeaders();
            if(headers!=null && !"".equals(headers)){
                List<Map<String,Object>> params = (List<Map<String,Object>>)JSONUtils.json2JavaBean(headers,List.class);
                for(Map<String,Object> paramItem:params){
                    String paramName = (String) paramItem.get("paramName");
                    String paramValue = (String) paramItem.get("paramValue");
                    sqlModel.addHttpHeadParam(tableName, paramName, paramValue);
                }
            }
            String queryString = SqlModelUtil.ser(sqlModel);
            stmt = conn.createStatement();
            // 执行查询
            rs = stmt.executeQuery(queryString);
            // count stays 0 if the query yields no row; if several rows come back, the last one's
            // value is kept.
            int count = 0;
            while (rs.next()) {
                count = rs.getInt("COUNTNUM");
            }
            map.put("flag",true);
            map.put("count",count);
        } catch (Exception se) {
            map.put("flag",false);
            map.put("msg","加载数据出错");
            String msg = se.getCause() == null ? se.getMessage() : se.getCause().getMessage();
            map.put("moreInfo",msg);
            logger.error(se.getMessage(), se);
        }finally {
            try {
                if (conn != null){
                    conn.close();
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        return map;
    }

    /**
     * A name clash is any category with the same name under the same parent and tenant. Creating
     * (no id) fails on any match, while updating fails only if a match has a different id, so
     * saving a node under its current name passes. Both failures return errType 1.
     */
    @Override
    public Map<String, Object> saveOrUpdateType(TempoWebMemType tempoWebMem) {
        String id = tempoWebMem.getId();
        Map<String, Object> map = new HashMap<String, Object>();
        boolean flag = false;
        List<TempoWebMemType> list = webMemTypeDao.queryByNamePidTenant(tempoWebMem.getName(),tempoWebMem.getPid(),tempoWebMem.getTenantId());
        if(list!=null && list.size()>0){
            if(id==null || "".equals(id)){
                map.put("flag",false);
                map.put("errType","1");
                return map;
            }else{
                for (TempoWebMemType type : list){
                    if(!type.getId().equals(id)){
                        map.put("flag",false);
                        map.put("errType","1");
                        return map;
                    }
                }
            }
        }
        // Either branch writes its log entry whatever the DAO returns, and the update entry is
        // written before the DAO call.
        if(id!=null && !"".equals(id)){
            LogServiceFacade.noteDataManageLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.webmem_tip6"),new Object[]{tempoWebMem.getName()}), "0", "1",
                    I18nUtils.getSystemMessage("logmanagement.webmem_tip2"),1));
            flag = webMemTypeDao.update(tempoWebMem);
        }else{
            // An empty-string id counts as absent, so it is replaced by a new UUID and the record
            // is created.
            tempoWebMem.setId(IDGenerator.getUUID());
            flag = webMemTypeDao.save(tempoWebMem);
            LogServiceFacade.noteDataManageLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.webmem_tip5"),new Object[]{tempoWebMem.getName()}), "0", "1",
                    I18nUtils.getSystemMessage("logmanagement.webmem_tip2"),1));
        }
        map.put("flag",flag);
        return map;
    }

    /**
     * Only empty categories can be removed. errType 1 means sources still sit under this id and
     * errType 2 means child categories do; sources are checked first.
     */
    @Override
    public Map<String, Object> deleteType(String id) {
        Map<String, Object> map = new HashMap<String, Object>();
        List<TempoDataSourceWebMem> webs = webMemDao.queryByPid(id);
        if(webs!=null && webs.size()>0){
            map.put("flag",false);
            map.put("errType","1");
            return map;
        }
        List<TempoWebMemType> types = webMemTypeDao.queryByPid(id);
        if(types!=null && types.size()>0){
            map.put("flag",false);
            map.put("errType","2");
            return map;
        }
        boolean flag = webMemTypeDao.delete(id);
        // The log entry is written whether or not the DAO delete succeeds, but not when a guard
        // above rejects the request.
        LogServiceFacade.noteDataManageLog(new LogMessage(I18nUtils.getSystemMessage("logmanagement.webmem_tip7"), "1", "1",
                I18nUtils.getSystemMessage("logmanagement.webmem_tip2"),1));
        map.put("flag",flag);
        return map;
    }

    /**
     * With a pid, returns that node's direct children. Without one, returns a single synthetic
     * root with id -1 whose children are the categories stored with pid -1.
     */
    @Override
    public List<TempoWebMemType> getTypeByPid(String pid) {
        if(pid!=null && !"".equals(pid)){
            return webMemTypeDao.queryByPid(pid);
        }
        List<TempoWebMemType> childrens = webMemTypeDao.queryByPid("-1");
        TempoWebMemType webMemType = new TempoWebMemType();
        webMemType.setId("-1");
        webMemType.setName("接口数据分类");
        webMemType.setChildren(childrens);
        List<TempoWebMemType> list = new ArrayList<TempoWebMemType>();
        list.add(webMemType);
        return list;
    }

    /**
     * Tenant-scoped form of getTypeByPid. It builds the same synthetic -1 root, but both the child
     * lookup and the root's children are filtered by tenantId.
     */
    @Override
    public List<TempoWebMemType> getTypeByPidAndTenantId(String pid,String tenantId) {
        if(pid!=null && !"".equals(pid)){
            return webMemTypeDao.queryByPidAndTenantId(pid,tenantId);
        }
        pid = "-1";
        List<TempoWebMemType> childrens = webMemTypeDao.queryByPidAndTenantId(pid,tenantId);
        TempoWebMemType webMemType = new TempoWebMemType();
        webMemType.setId("-1");
        webMemType.setName("接口数据分类");
        webMemType.setChildren(childrens);
        List<TempoWebMemType> list = new ArrayList<TempoWebMemType>();
        list.add(webMemType);
        return list;
    }

    /**
     * Returns sources, not categories, whose parent category id is pid.
     */
    @Override
    public List<TempoDataSourceWebMem> getTypeContentsByPid(String pid) {
        return webMemDao.queryByPid(pid);
    }

    @Override
    public Map<String, Object> parserXML(TempoDataSourceWebMem dataSourceWebMem) {
        String dataType = dataSourceWebMem.getDataType();
        DataParser dataParser = DataParserFactory.createParser(dataType);
        if(dataParser==null){
            Map<String,Object> map = new HashMap<String, Object>();
            map.put("flag",false);
            map.put("msg","解析失败，无法解析的数据格式");
            return map;
        }
        return dataParser.parse(dataSourceWebMem);
    }

    @Override
    public Map<String, Object> validScript(TempoDataSourceWebMem dataSourceWebMem) {
        String dataType = dataSourceWebMem.getDataType();
        DataParser dataParser = DataParserFactory.createParser(dataType);
        if(dataParser==null){
            Map<String,Object> map = new HashMap<String, Object>();
            map.put("flag",false);
            map.put("msg","解析失败，无法解析的数据格式");
            return map;
        }
        return dataParser.validScript(dataSourceWebMem);
    }

    @Override
    public List<String> getAPITablesByTenantId(String tenantId) {
        if (tenantId == null || "".equals(tenantId)){
            return null;
        }
        return webMemDao.getAPITablesByTenantId(tenantId);
    }

    @Override
    public Map<String, Object> updateWithScript(TempoDataSourceWebMem dataSourceWebMem) {
        Map<String, Object> map = new HashMap<String, Object>();
        String name = dataSourceWebMem.getName();
        String id = dataSourceWebMem.getId();
        List<TempoDataSourceWebMem> dsWebMes = webMemDao.queryAll();
        if(dsWebMes!=null && dsWebMes.size()>0){
            for(TempoDataSourceWebMem item:dsWebMes){
                if(id.equals(item.getId())){
                    continue;
                }
                if(name.toUpperCase().equals(item.getName().toUpperCase())){
                    map.put("flag",false);
                    map.put("msg","名称已经存在");
                    return map;
                }
            }
        }
        // Non-csv sources are forced to "1" as in update. For csv, a missing header flag defaults
        // to "0", whereas update leaves it as sent.
        if(!dataSourceWebMem.getDataType().equals("csv")){
            dataSourceWebMem.setCsvContainsHead("1");
        }else {
            if(dataSourceWebMem.getCsvContainsHead() == null){
                dataSourceWebMem.setCsvContainsHead("0");
            }
        }
        boolean isOk = webMemDao.updateWithScript(dataSourceWebMem);
        if(isOk){
            LogServiceFacade.noteDataManageLog(new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("logmanagement.webmem_tip8"),new Object[]{dataSourceWebMem.getName()}), "0", "1",
                    I18nUtils.getSystemMessage("logmanagement.webmem_tip2"),1));
            // As in update, the stored code replaces the caller's before the container is
            // refreshed, keeping the in-memory entry under the persisted code.
            TempoDataSourceWebMem webMem = webMemDao.queryById(id);
            dataSourceWebMem.setCode(webMem.getCode());
            WebMemContainerUtil.add(dataSourceWebMem);
        }
        map.put("flag",isOk);
        return map;
    }
}

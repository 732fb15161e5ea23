/*
 * Holds a registry of descriptive entries for the system's web APIs, keyed by API id, and checks
 * the request strings that callers send to them. The registry is filled once when the class loads
 * and keeps insertion order, so any listing of it shows entries in the order they are registered
 * below. A request string is the base64 of "clientCode#skCode#millis", where skCode is the value
 * getSkCode derives from the API id and the client code. validRequestId and getApiCodeInfo run the
 * same checks in the same order: three parts, a matching skCode, a timestamp within five minutes
 * of now, and a final TempoApiCodeManager.isAvailable lookup. The first returns a boolean and the
 * second returns the parsed codes, while decode only splits the string and checks nothing.
 */
package com.valdarex.tempo.sysconfig.webapi.util;

import com.valdarex.tempo.sysconfig.webapi.model.TempoApiCodeInfo;
import com.valdarex.tempo.sysconfig.webapi.model.TempoApiInfo;
import com.valdarex.tempo.utils.MD5;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 每种接口的识别码、接口信息
 */
public class TempoApiUtil {
    /**
     * Shared, public and mutable map from API id to its descriptor. LinkedHashMap keeps the
     * registration order of the static block, and a later put with the same id replaces the value
     * while keeping its original position.
     */
    public static Map<String, TempoApiInfo> apis   = new LinkedHashMap<String, TempoApiInfo>();
    
    // 验证的请求时间范围为请求时间的前后5分钟内有效(单位为毫秒)
    private static final int              REQUEST_TIME_LIMIT_MS = 1000 * 60 * 5;

    // 按数据源id清除数据缓存接口
    public static final String              DATA_CACHE_CLEAR_BY_DSID_API = "dataCacheClearByDsIdApi";

    // 表数据更新消息接收接口
    public static final String              PA_TABLE_CHANGE_MSG_API = "paTableChangeMsgApi";
    
    // 流程/服务发布接口
    public static final String              FLOW_PUBLISH_SERVICE_INVOKE_API = "flowPublishServiceInvokeApi";
    public static final String              FLOW_PUBLISH_SERVICE_STATUS_API = "flowPublishServiceStatusApi";
    public static final String              FLOW_PUBLISH_SERVICE_KILL_API = "flowPublishServiceKillApi";
    
    // 组织同步WEBSERVICE接口
    public static final String              SYSTEM_ORG_SYNC_WEBSERVICE_API = "systemOrgSyncWebserviceApi";
    
    // 组织同步RESTFUL接口
    public static final String              SYSTEM_ORG_SYNC_RESTFUL_API = "systemOrgSyncRestfulApi";
    
    // 用户同步WEBSERVICE接口
    public static final String              SYSTEM_USER_SYNC_WEBSERVICE_API = "systemUserSyncWebserviceApi";
    
    // 用户同步RESTFUL接口
    public static final String              SYSTEM_USER_SYNC_RESTFUL_API = "systemUserSyncRestfulApi";
    
    // 系统指标WEBSERVICE接口
    public static final String              SYSTEM_KPI_WEBSERVICE_API = "systemKPIWebserviceApi";
    
    // 获取可视化成果列表接口
    public static final String              SYSTEM_GET_VISUAL_ACHIEVE_RESTFUL_API = "systemGetVisualAchieveApi";
    
    // 获取可视化我的收藏列表接口
    public static final String              SYSTEM_GET_VISUAL_COLLECT_RESTFUL_API = "systemGetVisualCollectApi";
    
    // 数据权限sql数据集同步接口
    public static final String              DATA_PERMESSION_SQLSET_SYNC_RESTFUL_API = "dataPermessionSqlSetSyncRestfulApi";
    
    static{
        // Each block builds one descriptor, fills its display fields and registers it under its
        // apiId. The fields are text that describes the API, and several contain <br/> line breaks
        // that are kept as literal markup.
        TempoApiInfo paTableChangeMsgApi = new TempoApiInfo();
        paTableChangeMsgApi.setApiId(PA_TABLE_CHANGE_MSG_API);
        paTableChangeMsgApi.setName("表数据更新消息接收接口");
        paTableChangeMsgApi.setType("RESTful");
        paTableChangeMsgApi.setInParam("{dsName:\"数据源名称\", schemaName:\"表模式名\", tableName:\"表名\", interval:\"更新频率\", bsTime:\"业务时间\", requestId:\"请求串\"}");
        paTableChangeMsgApi.setOutParam("成功时返回值：{\"res\":\"ok\"}<br/>失败时返回值：{\"res\":\"fail\", \"msg\":\"错误信息\"}");
        paTableChangeMsgApi.setDesc("参数中的requestId的请求串规则：使用base64编码后的\"客户端标识#调用码#当前时间的毫秒值\"的字符串");
        paTableChangeMsgApi.setUrl("/webapi/tablemsg/receive");
        apis.put(paTableChangeMsgApi.getApiId(), paTableChangeMsgApi);
        
        TempoApiInfo flowPublishServiceInvokeApi = new TempoApiInfo();
        flowPublishServiceInvokeApi.setApiId(FLOW_PUBLISH_SERVICE_INVOKE_API);
        flowPublishServiceInvokeApi.setName("根据流程部署服务的id调用流程,可以执行的操作：执行流程/查询流程状态/停止流程执行");
        flowPublishServiceInvokeApi.setType("RESTful");
        flowPublishServiceInvokeApi.setInParam("method : '调用方法（地址栏参数可选的值有execute/status/kill）',<br/>"+
                                "\t\tserviceId : '流程服务id（地址栏参数）',<br/>"+
                                "\t\t'eid' : '流程执行的标识（请求参数，status/kill方法必须提供、execute不用提供）',<br/>"+
                                "\t params:'流程执行参数',status和kill不用提供<br/>"+
                                "\t requestId:'请求串'");
        flowPublishServiceInvokeApi.setOutParam("execute： 执行id（eid）或者错误信息，或者请求不合法（requestId不匹配）<br/>"
                + "status: \t执行状态，正在提交任务/提交完毕等待执行/任务开始执行/任务正在执行/任务被终止/任务失败/任务执行完毕/任务不存在/，或者请求不合法（requestId不匹配）<br/>"
                + "kill： 停止状态包括，已正确停止/流程不存在或者已经停止/请求不合法（requestId不匹配）");
        flowPublishServiceInvokeApi.setDesc("参数中的requestId的请求串规则：使用base64编码后的\"客户端标识#调用码#当前时间的毫秒值\"的字符串");
        // The URL is a template: {method} and {serviceId} are placeholders in the path, matching
        // the method and serviceId parameters described in the input text.
        flowPublishServiceInvokeApi.setUrl("/webapi/minews/{method}/{serviceId}");
        apis.put(flowPublishServiceInvokeApi.getApiId(), flowPublishServiceInvokeApi);
        
        TempoApiInfo orgSyncWebServiceApi = new TempoApiInfo();
        orgSyncWebServiceApi.setApiId(SYSTEM_ORG_SYNC_WEBSERVICE_API);
        orgSyncWebServiceApi.setName("组织同步");
        orgSyncWebServiceApi.setType("WebService");
        orgSyncWebServiceApi.setOutParam("执行完成: 返回1; 若出错: 返回错误信息");
        orgSyncWebServiceApi.setInParam("requestId: 请求串,<br/> orgInfo: 组织信息");
        orgSyncWebServiceApi.setDesc("参数中的requestId的请求串规则: 使用base64编码后的\"客户端标识#调用码#当前时间的毫秒值\"的字符串<br/>"
                                            + "参数中的orgInfo的规则: XML格式的字符串，可参考使用手册");
        // WebService entries point at a WSDL address, while the RESTful ones point at a plain
        // path.
        orgSyncWebServiceApi.setUrl("/ws/systemOrgSyncWebService?wsdl");
        apis.put(orgSyncWebServiceApi.getApiId(), orgSyncWebServiceApi);
        
        TempoApiInfo orgSyncRestfulApi = new TempoApiInfo();
        orgSyncRestfulApi.setApiId(SYSTEM_ORG_SYNC_RESTFUL_API);
        orgSyncRestfulApi.setName("组织同步");
        orgSyncRestfulApi.setType("RESTful");
        orgSyncRestfulApi.setOutParam("执行完成: 返回1; 若出错: 返回错误信息");
        orgSyncRestfulApi.setInParam("requestId: 请求串,<br/> orgInfo: 组织信息");
        orgSyncRestfulApi.setDesc("参数中的requestId的请求串规则: 使用base64编码后的\"客户端标识#调用码#当前时间的毫秒值\"的字符串<br/>"
                                            + "参数中的orgInfo的规则: XML格式的字符串，可参考使用手册");
        orgSyncRestfulApi.setUrl("/webapi/org/sync");
        apis.put(orgSyncRestfulApi.getApiId(), orgSyncRestfulApi);
        
        TempoApiInfo userSyncWebServiceApi = new TempoApiInfo();
        userSyncWebServiceApi.setApiId(SYSTEM_USER_SYNC_WEBSERVICE_API);
        userSyncWebServiceApi.setName("用户同步");
        userSyncWebServiceApi.setType("WebService");
        userSyncWebServiceApi.setOutParam("执行完成：返回1; 若出错: 返回错误信息");
        userSyncWebServiceApi.setInParam("requestId: 请求串,<br/> userInfo: 用户信息");
        userSyncWebServiceApi.setDesc("参数中的requestId的请求串规则: 使用base64编码后的\"客户端标识#调用码#当前时间的毫秒值\"的字符串<br/>"
                                                + "参数中的userInfo的规则: XML格式的字符串，可参考使用手册");
        userSyncWebServiceApi.setUrl("/ws/systemUserSyncWebService?wsdl");
        apis.put(userSyncWebServiceApi.getApiId(), userSyncWebServiceApi);
        
        TempoApiInfo userSyncRestfulApi = new TempoApiInfo();
        userSyncRestfulApi.setApiId(SYSTEM_USER_SYNC_RESTFUL_API);
        userSyncRestfulApi.setName("用户同步");
        userSyncRestfulApi.setType("RESTful");
        userSyncRestfulApi.setOutParam("执行完成: 返回1; 若出错: 返回错误信息");
        userSyncRestfulApi.setInParam("requestId: 请求串,<br/> userInfo: 用户信息");
        userSyncRestfulApi.setDesc("参数中的requestId的请求串规则: 使用base64编码后的\"客户端标识#调用码#当前时间的毫秒值\"的字符串<br/>"
                                                + "参数中的userInfo的规则: XML格式的字符串，可参考使用手册");
        userSyncRestfulApi.setUrl("/webapi/user/sync");
        apis.put(userSyncRestfulApi.getApiId(), userSyncRestfulApi);
        
        TempoApiInfo kpiWebServiceApi = new TempoApiInfo();
        kpiWebServiceApi.setApiId(SYSTEM_KPI_WEBSERVICE_API);
        kpiWebServiceApi.setName("系统指标");
        kpiWebServiceApi.setType("WebService");
        kpiWebServiceApi.setOutParam("XML格式的指标值; 请求不合法时返回错误信息");
        // Here the request string is the second argument, arg1, after the indicator request in
        // arg0.
        kpiWebServiceApi.setInParam("arg0: 指标请求,<br/> arg1: 请求串requestId");
        kpiWebServiceApi.setDesc("参数中的requestId的请求串规则: 使用base64编码后的\"客户端标识#调用码#当前时间的毫秒值\"的字符串<br/>"
                                            + "参数中的指标请求的规则: XML格式的字符串，可参考使用手册");
        kpiWebServiceApi.setUrl("/ws/systemKPIWebService?wsdl");
        apis.put(kpiWebServiceApi.getApiId(), kpiWebServiceApi);
        
        TempoApiInfo sqlSetSyncRestfulApi = new TempoApiInfo();
        sqlSetSyncRestfulApi.setApiId(DATA_PERMESSION_SQLSET_SYNC_RESTFUL_API);
        sqlSetSyncRestfulApi.setName("数据权限sql数据集同步");
        sqlSetSyncRestfulApi.setType("RESTful");
        sqlSetSyncRestfulApi.setInParam("{datasourceId:\"数据源的id\", code:\"sql数据集的唯一标识\", sqlSetName:\"sql数据集的名称\", sqlContent:\"sql语句\", requestId:\"请求串\"}");
        sqlSetSyncRestfulApi.setOutParam("成功时返回值：{\"res\":\"ok\"}<br/>失败时返回值：{\"res\":\"fail\", \"msg\":\"错误信息\"}");
        sqlSetSyncRestfulApi.setDesc("参数中的requestId的请求串规则：使用base64编码后的\"客户端标识#调用码#当前时间的毫秒值\"的字符串");
        sqlSetSyncRestfulApi.setUrl("/webapi/sqlsetSync/sync");
        apis.put(sqlSetSyncRestfulApi.getApiId(), sqlSetSyncRestfulApi);
        
        TempoApiInfo systemGetVisualAchieveApi = new TempoApiInfo();
        systemGetVisualAchieveApi.setApiId(SYSTEM_GET_VISUAL_ACHIEVE_RESTFUL_API);
        systemGetVisualAchieveApi.setName("获取可视化成果列表");
        systemGetVisualAchieveApi.setType("RESTful");
        systemGetVisualAchieveApi.setInParam("{userId:\"人员编码\", requestId:\"请求串\"}");
        systemGetVisualAchieveApi.setOutParam("成功时返回值：{\"success\":false,data:[可视化成果列表]}<br/>失败时返回值：{\"success\":true, \"msg\":\"错误信息\"}");
        systemGetVisualAchieveApi.setDesc("参数中的requestId的请求串规则：使用base64编码后的\"客户端标识#调用码#当前时间的毫秒值\"的字符串");
        systemGetVisualAchieveApi.setUrl("/webapi/visual/achieve/list");
        apis.put(systemGetVisualAchieveApi.getApiId(), systemGetVisualAchieveApi);
        
        TempoApiInfo systemGetVisualCollectApi = new TempoApiInfo();
        systemGetVisualCollectApi.setApiId(SYSTEM_GET_VISUAL_COLLECT_RESTFUL_API);
        systemGetVisualCollectApi.setName("获取我的收藏列表");
        systemGetVisualCollectApi.setType("RESTful");
        systemGetVisualCollectApi.setInParam("{userId:\"人员编码\", requestId:\"请求串\"}");
        systemGetVisualCollectApi.setOutParam("成功时返回值：{\"success\":false,data:[可视化成果列表]}<br/>失败时返回值：{\"success\":true, \"msg\":\"错误信息\"}");
        systemGetVisualCollectApi.setDesc("参数中的requestId的请求串规则：使用base64编码后的\"客户端标识#调用码#当前时间的毫秒值\"的字符串");
        systemGetVisualCollectApi.setUrl("/webapi/visual/achieve/collect");
        apis.put(systemGetVisualCollectApi.getApiId(), systemGetVisualCollectApi);
    }
    
    /**
     * 用于获取api使用的code的加密码
     * @param clientCode
     * @param apiId
     * @return 加密码，参数为空时返回空串
     */
    public static String getSkCode(String clientCode, String apiId){
        // Starts as the empty string, so a null or empty argument yields "" without any hashing.
        String sk = "";
        
        if(StringUtils.isNotEmpty(clientCode) && StringUtils.isNotEmpty(apiId)){
            // The API id comes first and the client code last, joined by the literal "_TEMPO_", so
            // swapping the two arguments gives a different code. substring(8, 15) keeps the seven
            // characters at indices 8 through 14 of the string returned by MD5.get, which must
            // therefore be at least 15 characters long.
            String code = apiId + "_TEMPO_" + clientCode;
            sk = MD5.get(code).substring(8, 15);
        }
        
        return sk;
    }
    
    /**
     * 判断requestId请求串是否有效
     * @param apiId
     * @param requestId
     * @return 有效则返回true，否则返回false
     */
    public static boolean validRequestId(String apiId, String requestId){
        // A null or empty request string is rejected at once, before any decoding.
        if(StringUtils.isNotEmpty(requestId)){
            Base64Encoder base64 = new Base64Encoder();
            byte[] bytes = base64.decode(requestId);
            // The decoded bytes become text through the platform default charset and are split on
            // '#'. String.split drops trailing empty parts, so "a#b#" yields two parts and is
            // rejected below, and a client code that contains '#' yields more than three.
            String[] codes = new String(bytes).split("#");
            
            if(codes.length != 3){
                return false;
            }
            
            String clientCode = codes[0];
            String skCode = codes[1];
            String times = codes[2];
            
            // The code in the request must equal the one recomputed from its own client code and
            // the API id being called, so a request string built for one API fails on another.
            if(!skCode.equals(getSkCode(clientCode, apiId))){
                return false;
            }
            
            long ms;
            try{
                // A non-numeric timestamp part throws NumberFormatException and is treated as
                // invalid. Example: with the clock at 1,000,000 ms, a timestamp of 700,000 gives
                // 300,000, which is not greater than the limit and passes, while 699,999 gives
                // 300,001 and fails.
                ms = System.currentTimeMillis() - Long.parseLong(times);
            }catch(NumberFormatException e){
                return false;
            }
            if(Math.abs(ms) > REQUEST_TIME_LIMIT_MS){
                return false;
            }
            
            // The registry check runs last, after the cheaper format, code and time checks have
            // passed, and it receives the client code taken from the request.
            if(!TempoApiCodeManager.isAvailable(apiId, clientCode)){
                return false;
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * 获取api和客户端的调用码信息
     * @param apiId
     * @param requestId
     * @return 调用码信息，请求串无效时返回null
     */
    public static TempoApiCodeInfo getApiCodeInfo(String apiId, String requestId){
        // Repeats the checks of validRequestId step for step, returning null wherever that method
        // returns false, so the two must be kept in step when either changes.
        if(StringUtils.isNotEmpty(requestId)){
            Base64Encoder base64 = new Base64Encoder();
            byte[] bytes = base64.decode(requestId);
            String[] codes = new String(bytes).split("#");
            
            if(codes.length != 3){
                return null;
            }
            
            String clientCode = codes[0];
            String skCode = codes[1];
            String times = codes[2];
            
            if(!skCode.equals(getSkCode(clientCode, apiId))){
                return null;
            }
            
            long ms;
            try{
                ms = System.currentTimeMillis() - Long.parseLong(times);
            }catch(NumberFormatException e){
                return null;
            }
            if(Math.abs(ms) > REQUEST_TIME_LIMIT_MS){
                return null;
            }
            
            if(!TempoApiCodeManager.isAvailable(apiId, clientCode)){
                return null;
            }
            
            // On success the result carries the API id as passed in and the client and sk codes as
            // read from the request; the timestamp is not kept.
            TempoApiCodeInfo info = new TempoApiCodeInfo();
            info.setApiId(apiId);
            info.setClientCode(clientCode);
            info.setSkCode(skCode);
            
            return info;
        }
        
        return null;
    }
    
    /**
     * Unlike the two methods above, this performs no empty check, no part count check and no
     * validation, so callers must check the array length themselves before indexing. The decoding
     * and splitting behave as in validRequestId.
     */
    public static String[] decode(String requestId){
        Base64Encoder base64 = new Base64Encoder();
        byte[] bytes = base64.decode(requestId);
        String[] codes = new String(bytes).split("#");
        
        return codes;
    }
}

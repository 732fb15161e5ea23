/*
 * Builds the service addresses a mining model uses. Each public extract method fixes a
 * configuration key, a default path and an attribute name, then calls extractServiceElement. That
 * method returns a dom4j parameter element whose value is the configured URL, or else baseUrl plus
 * the path. extractBaseUrl builds that base from the current servlet request, so it needs a thread
 * bound to a request.
 */
package com.valdarex.tempo.mine.writemessage.util;

import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.base.utils.NetWorkUtils;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * 项目名称：tempo_mine
 * 类名称：ServiceUrlUtils
 * 类描述：模型解析中使用的服务url
 */
public class ServiceUrlUtils {

    /**
     * Default path for the resource service, kept public so callers can reuse it.
     */
    public static final String RESOURCE_INFO_URL = "/mineresource/getResourceInfo";

    public static Element extractInsightService(String baseUrl) {
        String configKey = "tempo_mine_insight_url";
        String servicePath = "/insightServer/writeInsightInfo";
        String attriName = "insight_service_url";
        Element insightService = extractServiceElement(baseUrl, configKey, servicePath, attriName);
        return insightService;
    }

    public static Element extractHiveDDLService(String baseUrl) {
        String configKey = "tempo_mine_hiveDDL_url";
        String servicePath = "/mineExecute/hiveddl";
        String attriName = "hiveDDL_service_url";
        Element insightService = extractServiceElement(baseUrl, configKey, servicePath, attriName);
        return insightService;
    }

    public static Element extractResourceService(String baseUrl) {
        String configKey = "tempo_mine_text_resource_url";
        String servicePath = RESOURCE_INFO_URL;
        String attriName = "resource_service_url";
        Element resService = extractServiceElement(baseUrl, configKey, servicePath, attriName);
        return resService;
    }

    public static Element extractLogService(String baseUrl) {
        String configKey = "tempo_mine_log_url";
        String servicePath = "/recordServer/log";
        String attriName = "log_service_url";
        Element logService = extractServiceElement(baseUrl, configKey, servicePath, attriName);
        return logService;
    }

    /**
     * Uses the same key, path and attribute as extractLogService, but returns only the URL string
     * held in the value attribute.
     */
    public static String extractLogServiceUrl(String baseUrl) {
        String configKey = "tempo_mine_log_url";
        String servicePath = "/recordServer/log";
        String attriName = "log_service_url";
        Element logService = extractServiceElement(baseUrl, configKey, servicePath, attriName);
        return logService.attributeValue("value");
    }

    public static Element extractStatusService(String baseUrl) {
        return extractServiceElement(baseUrl,"tempo_mine_status_url",
                "/recordServer/status","status_service_url");
    }

    /**
     * Returns the same URL as the value attribute of extractStatusService's element.
     */
    public static String extractStatusServiceUrl(String baseUrl){
        return extractServiceElement(baseUrl,"tempo_mine_status_url",
                "/recordServer/status","status_service_url")
                .attributeValue("value");
    }

    public static Element extractModelService(String baseUrl){
        return extractServiceElement(baseUrl,"tempo_mine_model_url","/mineExecute/saveModel","model_service_url");
    }

    // Builds a <parameter key=".." value=".."/> element; the configured URL wins over baseUrl + servicePath
    private static Element extractServiceElement(String baseUrl,String configKey,String servicePath,String attriName){
        Element serviceEl = DocumentHelper.createElement("parameter");
        serviceEl.addAttribute("key",attriName);
        String serviceUrlInPlatform = Configuration.getConfigValue(configKey);
        // A value holding only whitespace counts as unset, but a set value is used without
        // trimming.
        if (serviceUrlInPlatform != null && !"".equals(serviceUrlInPlatform.trim())){
            serviceEl.addAttribute("value",serviceUrlInPlatform);
        } else {
            // Plain concatenation, so a null baseUrl produces a value starting with "null".
            serviceEl.addAttribute("value",
                    baseUrl+servicePath);
        }
        return serviceEl;
    }

    public static String extractBaseUrl(){
        // Spring returns null here when no request is bound to the thread, so the next call then
        // throws a NullPointerException.
        ServletRequestAttributes requestAttributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
        HttpServletRequest request = requestAttributes.getRequest();
        String contextPath = request.getContextPath();
        // This is the port the request reached on this server, not the port in the client's Host
        // header.
        int port = request.getLocalPort();
        String scheme = request.getScheme();
        String host = getServerHost(scheme,String.valueOf(port),contextPath);
        String baseUrl  = scheme + "://" + host + ":" + port + contextPath ;
        return baseUrl;
    }

    public static String getServerHost(String protocol,String port,String contextPath){
        // the engine's settings, once loaded, give the configured address (tempo_mine_local_ip)
        MinePathConstantsUtils.getExecute_way();
        // The host is the address of the InetAddress that NetWorkUtils.findLocalInetAddress
        // returns, taken as text.
        return NetWorkUtils.findLocalInetAddress().getHostAddress();
    }
}

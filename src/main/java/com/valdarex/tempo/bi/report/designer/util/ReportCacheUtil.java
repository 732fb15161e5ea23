package com.valdarex.tempo.bi.report.designer.util;

import com.valdarex.tempo.cache.service.CacheServiceFacade;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.DataCacheUtil;

/**
 * Caches chart report results in the shared cache service under a key built from the prefix and a
 * context id. verifyRequireCache allows caching only for a non-null context id and the status
 * "publish", in any letter case, and only while the cache service is enabled. Reads check that the
 * key exists before fetching.
 */
public class ReportCacheUtil {

    public final static String CHART_REPORT_PUBLISH_CACHE_KEY_PREFIX = "chartReportCache_";

    public static Boolean verifyRequireCache(String status, String contextId) {
        if (null != contextId && null != status && status.equalsIgnoreCase("publish") && CacheServiceFacade.isCacheEnabled()) {
            return true;
        }
        return false;
    }

    public static String getChartReportCacheKey(String contextId) {
        return CHART_REPORT_PUBLISH_CACHE_KEY_PREFIX + contextId;
    }

    /**
     * 向报表缓存区中添加数据
     *
     * @param contextId 缓存标示
     * @param chartDataResult 需要缓存的内容
     */
    public static void putChartReportCache(String contextId, ChartDataResult chartDataResult) {
        // The entry expires at the time DataCacheUtil gives for data caches.
        CacheServiceFacade.putExpireAt(getChartReportCacheKey(contextId), chartDataResult, DataCacheUtil.getDataExpireAtTime());
    }

    public static ChartDataResult getChartReportCache(String contextId) {

        // Returns null for a null context id or when the key is absent.
        if (contextId != null && isExist(contextId)) {
            String key = getChartReportCacheKey(contextId);
            return (ChartDataResult) CacheServiceFacade.get(key);
        }
        return null;
    }

    /**
     * 根据contextId查询该缓存在缓存区中是否存在
     *
     * @param contextId 缓存标示
     * @return
     */
    public static Boolean isExist(String contextId) {
        // Only checks presence; it does not read the cached value.
        String key = getChartReportCacheKey(contextId);

        if (CacheServiceFacade.isExist(key)) {
            return true;
        }
        return false;
    }

}

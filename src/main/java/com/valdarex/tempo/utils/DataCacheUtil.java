/*
 * Computes the moment, in Unix seconds, at which cached data should expire, and keeps it in a
 * static field shared by every caller in the JVM, recomputing only after that moment has passed.
 * getDataExpireAtTime asks getCacheClearConfig for the clear-job settings, then
 * computeExpireAtTime turns them into the next boundary. The settings come from the
 * configManagerService bean, falling back to an 8-hour interval when the bean is absent or an
 * entry is blank.
 */
package com.valdarex.tempo.utils;

import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.IConfigManagerService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * 缓存相关方法的工具程序
 *
 */
public class DataCacheUtil {

    //缓存过期时间点（秒）
    private static long dataExpireAtTime = 0;

    //获取缓存过期时间点（秒）
    public static long getDataExpireAtTime(){
        // The stored value is in seconds and the clock in milliseconds, hence the multiply by
        // 1000; the starting value 0 forces a computation on the first call.
        long time = System.currentTimeMillis();
        //未到指定时间，直接返回期望过期时间
        if(dataExpireAtTime * 1000 > time){
            return dataExpireAtTime;
        }else{//到达指定时间，开始计算新的期望过期时间
            //到指定时间，计算下一个指定时间
            dataExpireAtTime = computeExpireAtTime(getCacheClearConfig());
            return dataExpireAtTime;
        }
    }

    /**
     * 计算缓存过期时间节点
     * @param map
     * @return
     */
    private static long computeExpireAtTime(Map<String, String> map){
        String type = map.get("type");//三种模式
        long parseTime = System.currentTimeMillis();//当前时间的时间戳
        Date nowTime = new Date(parseTime);//获取当前时间
        String strTime = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat sdf = new SimpleDateFormat(strTime);

        long expire, sumMillion;
        // Fixed mode targets today at hour:minute:00.000 in the default time zone, or tomorrow if
        // that has passed: at 23:45 with 23:30 configured, the result is tomorrow at 23:30.
        if("fixed_time".equals(type)){//每天具体时间点
            String hour = map.get("hour");
            String minute = map.get("minute");
            // parseInt throws NumberFormatException on non-numeric text, because the config reader
            // only ensures the text is not blank.
            nowTime = DateUtils.setHours(nowTime, Integer.parseInt(hour));
            nowTime = DateUtils.setMinutes(nowTime, Integer.parseInt(minute));
            nowTime = DateUtils.setSeconds(nowTime, 0);
            nowTime = DateUtils.setMilliseconds(nowTime, 0);
            if(nowTime.getTime() < parseTime){
                nowTime = DateUtils.addDays(nowTime, 1);
            }
            return nowTime.getTime()/1000;
        }else if("interval".equals(type)){//间隔一定时间
            String timeStr = map.get("time");
            int num = Integer.parseInt(timeStr);

            // Interval boundaries are multiples of num hours counted from the epoch in UTC, not
            // from local midnight: with num 8 and 100 whole hours elapsed, the next boundary is
            // (100/8+1)*8 = 104; a num of 0 throws ArithmeticException.
            expire = parseTime/(3600 * 1000);
            sumMillion = (expire/num + 1) * num;
            nowTime = new Date(sumMillion * 3600 * 1000);
            return nowTime.getTime()/1000;
        }else {//每周指定时间点
            int num = 7 * 24;

            expire = parseTime/(3600 * 1000);
            sumMillion = (expire/num + 1) * num;
            nowTime = new Date(sumMillion * 3600 * 1000);
            return nowTime.getTime()/1000;
        }
    }

    /**
     * 获取缓存清理配置参数值
     * @return
     */
    private static Map<String, String> getCacheClearConfig(){
        Map<String, String> map = new HashMap<String, String>();

        // Without the bean, the method returns an 8-hour interval default and reads no
        // configuration.
        IConfigManagerService service = (IConfigManagerService)MupBeanUtils.getBean("configManagerService");
        if(null == service){
            map.put("type", CacheConfigUtil.CACHE_CLEAR_JOB_TYPE_INTERVAL_VALUE);
            map.put("time", "8");
            return map;
        }

        Map<String, ConfigBean> configMaps = service.listConfig(CacheConfigUtil.CACHE_CONFIG_TYPE);

        // A missing or blank type falls back to interval, and types other than fixed_time or
        // interval put only "type" into the map.
        String typeValue = get(configMaps, CacheConfigUtil.CACHE_CLEAR_JOB_TYPE_KEY, CacheConfigUtil.CACHE_CLEAR_JOB_TYPE_INTERVAL_VALUE);
        map.put("type", typeValue);

        if(CacheConfigUtil.CACHE_CLEAR_JOB_TYPE_FIXED_VALUE.equals(typeValue)){
            String hour = get(configMaps, CacheConfigUtil.CACHE_CLEAR_JOB_FIXED_HOUR_VALUE_KEY, "23");
            String min = get(configMaps, CacheConfigUtil.CACHE_CLEAR_JOB_FIXED_MINITE_VALUE_KEY, "30");
            map.put("hour", hour);
            map.put("minute", min);
        }else if(CacheConfigUtil.CACHE_CLEAR_JOB_TYPE_INTERVAL_VALUE.equals(typeValue)){
            String timeValue = get(configMaps, CacheConfigUtil.CACHE_CLEAR_JOB_INTERVAL_TIME_VALUE_KEY, "8");
            map.put("time", timeValue);
        }

        return map;
    }

    /**
     * 根据指定key，查询map对象中的值
     * @param paramObject 需要查询的key-value的map集合
     * @param key 指定key
     * @param defaultValue 默认值
     * @return
     */
    private static String get(Map<String, ConfigBean> paramObject, String key, String defaultValue) {
        // A null map, a missing entry or a blank value all give the default.
        if (null != paramObject) {
            ConfigBean configBean = paramObject.get(key);
            if (null != configBean && !StringUtils.isBlank(configBean.getValue())) {
                return configBean.getValue();
            }
        }
        return defaultValue;
    }

}

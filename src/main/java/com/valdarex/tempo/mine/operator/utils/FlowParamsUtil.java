/*
 * Expands ${name} placeholders in a string from a parameter map. First convertDefaultParam
 * replaces any parameter whose value is one of the meirt_param_* keys with that part of the
 * current date, taken from getInfoOfDate.
 */
package com.valdarex.tempo.mine.operator.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;

public class FlowParamsUtil {
    public final static String MEIRT_PARAM_YEAR = "meirt_param_year"; //年
    public final static String MEIRT_PARAM_MONTH = "meirt_param_month"; //月
    public final static String MEIRT_PARAM_WEEK = "meirt_param_week"; //周
    public final static String MEIRT_PARAM_DAY = "meirt_param_day"; //日
    public final static String MEIRT_PARAM_TODAY = "meirt_param_today"; //今天日期
    public final static String MEIRT_PARAM_NOW   = "meirt_param_now"; //现在日期

    /**
     * Returns value unchanged when it is null, has no $, or params is null or empty. A placeholder
     * with no matching non-null parameter stays as written.
     */
    public static String getActualValue(String value,
                                        Map<String ,Object> params) {
        if (value == null || value.indexOf("$") == -1) {
            return value;
        }
        if (params == null || params.keySet().size() == 0) {
            return value;
        }
        Map<String, Object> newParams = convertDefaultParam(params);
        Iterator<String> ite = newParams.keySet().iterator();
        while (ite.hasNext()) {
            String paramName = ite.next();
            if (paramName == null || newParams.get(paramName) == null) {
                continue;
            }
            String paramValue = newParams.get(paramName).toString();
            // paramName is read as a regex, and paramValue is quoted so that it is inserted
            // literally.
            value = value.replaceAll("\\$\\{" + paramName + "\\}", Matcher.quoteReplacement(paramValue));
            // Stops once no $ remains. HashMap order is unspecified, so a parameter value that
            // itself holds ${other} is expanded only if other comes later in the iteration.
            if (value.indexOf("$") == -1) {
                break;
            }
        }
        return value;
    }

    /**
     * replace default params with System date
     * @param params
     * @return
     */
    public static Map<String, Object> convertDefaultParam(Map<String ,Object> params){
        Map<String, Object> newParams = new HashMap<String, Object>();
        Map<String, String> res = getInfoOfDate(new Date());
        Iterator<String> ite = params.keySet().iterator();
        while (ite.hasNext()) {
            String paramName = ite.next();
            if (paramName == null || params.get(paramName) == null) {
                continue;
            }
            Object paramValue = params.get(paramName);
            // The parameter's value is used as a key into the date map. A value of
            // meirt_param_month becomes the current month, and any other value is copied through.
            if(res.get(paramValue) != null) {
                newParams.put(paramName, res.get(paramValue));
            } else {
                newParams.put(paramName, paramValue);
            }
        }
        return newParams;
    }

    /**
     * get week of year
     * @param curDate
     * @return
     */
    public static String getWeekOfYear(Date curDate) {
        // Uses the deprecated Date getters: getDay runs from 0 for Sunday to 6 for Saturday, and
        // getYear counts from 1900, so firstDay is January 1 of the same year. Weeks run Sunday to
        // Saturday, with January 1 in week 1, and the whole-day count is truncated by long
        // division. Example: January 1 is a Sunday and curDate is Tuesday January 10. Then
        // firstWeekDays is 7-0+2=9, dayOfYear is 9+1=10, and ceil((10-9)/7)+1 gives week 2.
        int curWeek = curDate.getDay();
        if (curWeek > 6) {
            curWeek = 0;
        }
        int year = curDate.getYear();
        Date firstDay = new Date(year, 0, 1);
        int firstWeekDays = 7 - firstDay.getDay() + curWeek;
        double dayOfYear = (curDate.getTime() - firstDay.getTime())/ (24 * 3600L * 1000) + 1;
        int weekNum = (int) (Math.ceil((dayOfYear - firstWeekDays)/ 7.0) + 1);
        return weekNum + "";
    }

    /*
     * get info of Date
     */
    public static Map<String, String> getInfoOfDate(Date date) {
        Map<String,String> res = new HashMap<String,String>();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        res.put(MEIRT_PARAM_YEAR, sdf.format(date));
        sdf = new SimpleDateFormat("MM");
        // Month and day are parsed as integers to drop the leading zero, so 03 becomes 3; year,
        // today and now keep their formatted width.
        res.put(MEIRT_PARAM_MONTH, Integer.parseInt(sdf.format(date).toString())+"");
        res.put(MEIRT_PARAM_WEEK, getWeekOfYear(date));
        sdf = new SimpleDateFormat("dd");
        res.put(MEIRT_PARAM_DAY, Integer.parseInt(sdf.format(date).toString()) +"");
        sdf = new SimpleDateFormat("yyyy-MM-dd");
        res.put(MEIRT_PARAM_TODAY, sdf.format(date));
        sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        res.put(MEIRT_PARAM_NOW, sdf.format(date).toString());
        return res;
    }
}

/*
 * Defines frequency codes as two-digit strings, ordered so that string comparison follows period
 * length. It also holds a cache key name, a ten-minute interval, and a check of an update time
 * against the current hour.
 */
package com.valdarex.tempo.pa.mail.msg.util;

import com.valdarex.tempo.utils.DateUtils;

public class MsgUtil {
    public static final String MSG_SYS_CACHE_UPDATE_TIME_KEY = "TEMPO_PAES_TABLE_MSG_LAST_UPDATE_TIME_KEY";
    /**
     * 1000*60*10 = 600000 milliseconds.
     */
    public static final long MIN_AND_SECOND_UPDATE_INTERVAL = 1000*60*10; // 十分钟
    public static final String SECOND = "10";
    public static final String MINIT = "20";
    public static final String HOUR = "30";
    public static final String DAY = "40";
    public static final String WEEK = "50";
    public static final String MONTH = "60";
    public static final String YEAR = "70";


    /**
     * For codes "10", "20" and "30", returns true when the first 13 characters of updateTime
     * differ from the current "yyyy-MM-dd HH". A null or shorter updateTime compares as "" and
     * therefore also gives true. Code "40" always gives true, and any other code gives false.
     */
    public static boolean isUpdated(String freq, String updateTime) {
        boolean res = false;
        switch (freq){
            // 秒，分，时都是当前时间内是否更新
            case "10":
            case "20":
            case "30":
                String hstr = "";
                if(updateTime!=null && updateTime.length()>=13){
                    hstr = updateTime.substring(0,13);
                }
                if(!DateUtils.getNow("yyyy-MM-dd HH").equals(hstr)){
                    res = true;
                }
                break;
            case "40":
                res = true;
                break;
            default:
                break;
        }

        return res;
    }


    public static void main(String[] args) {

        DateUtils.getNow("yyyy-MM-dd HH");

        System.out.println("null".compareTo("20"));
    }

}

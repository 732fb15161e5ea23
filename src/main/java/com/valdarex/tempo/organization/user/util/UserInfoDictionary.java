/*
 * Converts user status between the labels 启用/禁用 and the codes 1/0, and labels a user as locked
 * when its lock time string is non-empty.
 */
package com.valdarex.tempo.organization.user.util;

/**
 * <p>功能: 字典值与字典名称转换工具类 </p>
 */
public class UserInfoDictionary {


    public static Integer getUserStatusCode(String statusStr){
        int statusCode = 0;

        // Unknown labels fall through to 0, the same as 禁用. A null label throws, because a String
        // switch dereferences it.
        switch (statusStr){
            case "启用":
                statusCode = 1;
                break;
            case "禁用":
                statusCode = 0;
                break;
            default:
                break;
        }

        return statusCode;
    }

    public static String getUserStatusStr(int statusCode){

        // Any other code keeps this default, so 5 returns 启用.
        String statusStr = "启用";
        switch (statusCode){
            case 1:
                statusStr = "启用";
                break;
            case 0:
                statusStr = "禁用";
                break;
            default:
                break;
        }

        return statusStr;
    }

    public static String getUserLockStatus(String lockTime){
        String status = "未锁定";

        if(lockTime!=null &&lockTime.length()>0){
            status = "已锁定";
        }

        return status;
    }
}

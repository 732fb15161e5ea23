package com.valdarex.tempo.organization.sync.util;

/**
 * 组织与用户同步常量
 *
 * @description:常量定义
 */
public class SyncConstants {

    /**
     * 同步配置类型 组织
     */
    public static final String SYNCCONFIG_TYPE_ORG = "1";

    /**
     * 同步配置类型 人员
     */
    public static final String SYNCCONFIG_TYPE_USER = "2";


    /**
     * 同步配置的错误类型：组织
     */
    public static final String SYNCCONFIG_ERROR_TYPE_ORG = "1";

    /**
     * 同步配置的错误类型：人员
     */
    public static final String SYNCCONFIG_ERROR_TYPE_USER = "2";

}

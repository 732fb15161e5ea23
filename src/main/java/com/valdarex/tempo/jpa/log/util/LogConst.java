/*
 * Holds the string and int codes that log records carry: operation kinds, status, log types,
 * module keys and levels. Some of the same values appear as literals elsewhere. LogController
 * sends status "1" or "0" and type "0", and the five-argument LogMessage constructor fixes the
 * type to "0", the value of LOG_TYPE_OPERATE.
 */
package com.valdarex.tempo.jpa.log.util;

/**
* @Title: LogConst.java 
* @Description: 日志常量定义
*/
public class LogConst{
	
	// 操作类型 
	public static final String LOG_OPERATION_ADD 	= "0";
	/**
	 * Operation codes are strings, so they must be compared with equals. "1" here equals the
	 * status "1" and the type "1", so it is the field holding a code that gives it its meaning.
	 */
	public static final String LOG_OPERATION_DELTE 	= "1";
	public static final String LOG_OPERATION_UPDATE = "2";
	public static final String LOG_OPERATION_QUERY 	= "3";
	public static final String LOG_OPERATION_OTHER 	= "4";
	public static final String LOG_OPERATION_LOGIN 	= "6";
	public static final String LOG_OPERATION_LOGOUT = "7";
	/**
	 * This is the only operation code longer than one character. Code that reads only the first
	 * character would see "1", the same as LOG_OPERATION_DELTE.
	 */
	public static final String LOG_OPERATION_ACCESSDENIED = "100";
	
	//日志状态 0：失败和1：成功
	public static final String LOG_STATUS_SUCCEED 	= "1";
	/**
	 * LogController uses this value for a request status of "fail" and LOG_STATUS_SUCCEED for any
	 * other or missing status.
	 */
	public static final String LOG_STATUS_FAIL 	    = "0";
	
	// 日志类型
    public static final String LOG_TYPE_OPERATE 	= "0";
	/**
	 * LogDaoImpl matches type by exact equality, so a search for "1" finds only access logs and
	 * never "01" or 1.
	 */
	public static final String LOG_TYPE_ACCESS 		= "1";
	public static final String LOG_TYPE_LOGIN 	    = "2";
	public static final String LOG_TYPE_ERROR 		= "3";
	public static final String LOG_TYPE_ACHIEVE 	= "5";
	
	// 功能模块
	public static final String LOG_FUNCMODULE_SEC                = "logmanagement.operationModelSec";
	/**
	 * The value of LOG_FUNCMODULE_LOGIN is a prefix of the value of LOG_FUNCMODULE_LOGIN_LOCK. A
	 * LIKE prefix match on it would therefore catch both, while the equality filter tells them
	 * apart.
	 */
	public static final String LOG_FUNCMODULE_LOGIN              = "logmanagement.funcmodule_login";
	public static final String LOG_FUNCMODULE_LOGIN_LOCK         = "logmanagement.funcmodule_login_lock";
	public static final String LOG_FUNCMODULE_IP                 = "logmanagement.funcmodule_ip";
	public static final String LOG_FUNCMODULE_LOGOUT             = "logmanagement.funcmodule_logout";
	public static final String LOG_FUNCMODULE_DATASOURCEMANAGE   = "logmanagement.funcmodule_datasourcemanage";
	public static final String LOG_FUNCMODULE_DATA_DOWNLOAD_APPROVE           = "logmanagement.funcmodule_download_approve";
	public static final String LOG_FUNCMODULE_DATA_CLASSIFY      = "logmanagement.funcmodule_data_classify";
	public static final String LOG_FUNCMODULE_DATA_PERMISSION    = "logmanagement.funcmodule_data_permission";
	public static final String LOG_FUNCMODULE_ACHIEVE_CLASSIFY   = "logmanagement.funcmodule_achieve_classify";
	public static final String LOG_FUNCMODULE_ACHIEVE_PUBLISH_APPROVE   = "logmanagement.funcmodule_achieve_publish_approve";
	public static final String LOG_FUNCMODULE_ACHIEVE_PUBLISH    = "logmanagement.funcmodule_achieve_publish";
	public static final String LOG_FUNCMODULE_VISUAL_DESIGN      = "logmanagement.funcmodule_visual_design";
	public static final String LOG_FUNCMODULE_DATA_READY         = "logmanagement.funcmodule_data_ready";
	public static final String LOG_FUNCMODULE_ORG_MANAGE         = "logmanagement.funcmodule_org_manage";
	public static final String LOG_FUNCMODULE_ORGUSER_MANAGE     = "logmanagement.funcmodule_orguser_manage";
	public static final String LOG_FUNCMODULE_ROLE_MANAGE        = "logmanagement.funcmodule_role_manage";
	public static final String LOG_FUNCMODULE_SYSROLE_MANAGE     = "logmanagement.funcmodule_sysrole_manage";
	public static final String LOG_FUNCMODULE_USER_MANAGE        = "logmanagement.funcmodule_user_manage";
	public static final String LOG_FUNCMODULE_LOG_MANAGE         = "logmanagement.funcmodule_log_manage";
	public static final String LOG_FUNCMODULE_LOG_STATISTICS     = "logmanagement.funcmodule_log_statistics";
	public static final String LOG_FUNCMODULE_WORKGROUP_MANAGE   = "logmanagement.funcmodule_workgroup_manage";
	public static final String LOG_FUNCMODULE_ONLINEUSER_MANAGE  = "logmanagement.funcmodule_onlineuser_manage";
	public static final String LOG_FUNCMODULE_SYSMANAGE_PARAM    = "logmanagement.funcmodule_sysmanage_param";
	public static final String LOG_FUNCMODULE_SYSMANAGE_SYSCACHE = "logmanagement.funcmodule_sysmanage_syscache";
	public static final String LOG_FUNCMODULE_SYSMANAGE_DATACACHE = "logmanagement.funcmodule_sysmanage_datacache";
	public static final String LOG_FUNCMODULE_PROJECT = "logmanagement.funcmodule_project";

	public static final String LOG_FUNCMODULE_ANALYSE_THEME = "logmanagement.funcmodule_analyse_theme";
	public static final String LOG_FUNCMODULE_VISUAL         	  = "logmanagement.funcmodule_visual";

	public static final String LOG_FUNCMODULE_MINE              = "logmanagement.funcmodule_mine";
	
	/**
	 * The string value, not the constant's name, is what gets stored and searched. Renaming a
	 * constant leaves records intact, but changing its value splits old and new records under
	 * different keys.
	 */
	public static final String LOG_FUNCMODULE_EXCUTE_FLOW              = "logmanagement.funcmodule_execute_flow";
	public static final String LOG_FUNCMODULE_SAVE_FLOW              = "logmanagement.funcmodule_save_flow";
	public static final String LOG_FUNCMODULE_REMOVE_THEME          = "logmanagement.funcmodule_remove_theme";
	public static final String LOG_FUNCMODULE_ACHIVE          = "logmanagement.funcmodule_achieve";
	public static final String LOG_FUNCMODULE_ACHIEVE_VISIT = "logmanagement.funcmodule_achieve_visit";
	public static final String LOG_FUNCMODULE_ACHIEVE_S_C = "logmanagement.funcmodule_achieve_s_c";
	public static final String LOG_FUNCMODULE_DOWNLOAD_DATA = "logmanagement.funcmodule_download_data";
	public static final String LOG_FUNCMODULE_TABLE_OPERATE = "logmanagement.funcmodule_table_operate";
	public static final String LOG_FUNCMODULE_ACHIEVE_SEARCH = "logmanagement.funcmodule_achieve_search";
	public static final String LOG_FUNCMODULE_RESAVE_MY_ANALYSE = "logmanagement.funcmodule_resave_my_analyse";
	public static final String LOG_FUNCMODULE_SET_HOME = "logmanagement.funcmodule_set_home";

	// 日志等级:0-中，1-低，2-高
	public final static int LOG_LEVEL_MIDDLE = 0;
	/**
	 * The level numbers do not follow severity: 0 is middle, 1 low and 2 high. Sorting or
	 * comparing by number therefore puts low (1) between middle (0) and high (2).
	 */
	public final static int LOG_LEVEL_LOW = 1;
	public final static int LOG_LEVEL_HIGH = 2;
	
}

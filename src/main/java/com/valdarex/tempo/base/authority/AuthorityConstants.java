/*
 * Shared strings for the authorization code: error messages, log and display labels, formatting
 * patterns, the key names read from the decrypted serial map, and the codes those keys may hold.
 */
package com.valdarex.tempo.base.authority;

public class AuthorityConstants {
	
	public static final String ERROR_GET_IPMAC = "IPMAC获取失败";
	public static final String ERROR_IPMAC = "IP或MAC地址错误";
	public static final String ERROR_SERIALNUMBER = "非法的序列号，解析出错";
	public static final String ERROR_ENDTIME = "序列号已过期";
	/**
	 * End date used when a commercial key carries no endtime; it is compared as a yyyy-MM-dd
	 * string.
	 */
	public static final String KEY_DEFAULT_DATE = "2058-12-31";
	

	public static final String TEXT_VERSION = "平台版本";
	public static final String TEXT_VERSION_1 = "试用版";
	public static final String TEXT_VERSION_2 = "商业版";
	public static final String I18n_TEXT_VERSION_1 = "sysheader.authority_version1";
	public static final String I18n_TEXT_VERSION_2 = "sysheader.authority_version2";
	public static final String TEXT_PERSON_NUM = "访问人数";
	public static final String TEXT_PROJECT = "授权项目";
	public static final String TEXT_LOCALHOST = "127.0.0.1";
	public static final String TEXT_VMWARE = "VMware";
	public static final String TEXT_FH = ":";
	public static final String TEXT_FORMATTER = "yyyy-MM-dd";
	/**
	 * Format for one MAC byte: two uppercase hex digits followed by a separator argument.
	 */
	public static final String TEXT_DEFAULT = "%02X%s";
	public static final String TEXT_BLACK_STR = "";
	public static final String TEXT_LINE = "-";
	/**
	 * Separates multiple values inside the ip, mac, chartid and nodeid fields.
	 */
	public static final String TEXT_AND = "&";
	public static final String KEY_PROJECT_NAME = "name";
	public static final String KEY_USER_NUM = "accessusernum";
	
	public static final String KEY_DESIGN_USER_NUM = "designusernum";
	
	/**
	 * The functype codes are not read by any code in this document.
	 */
	public static final String KEY_FUNCTYPE = "functype";
	public static final String KEY_FUNCTYPE_BASE = "1";
	public static final String KEY_FUNCTYPE_EXTEND = "2";
	/**
	 * The moduletype codes: 1 grants charts, 2 grants mining, and 3 grants both.
	 */
	public static final String KEY_MODULETYPE = "moduletype";
	public static final String KEY_MODULETYPE_VISUAL = "1";
	public static final String KEY_MODULETYPE_MINING = "2";
	public static final String KEY_MODULETYPE_ALL = "3";
	
	/**
	 * The versiontype codes: 1 is the trial edition and 2 is commercial; AuthorityIdentifier
	 * treats any other value as an invalid serial when it starts up.
	 */
	public static final String KEY_USETYPE = "versiontype";
	public static final String KEY_USETYPE_TRY = "1";
	public static final String KEY_USETYPE_BUS = "2";
	/**
	 * With usemodel equal to 1, isDesignerLimited returns true.
	 */
	public static final String KEY_USEMODEL = "usemodel";
	public static final String KEY_USEMODEL_DISABLE = "0";
	public static final String KEY_USEMODEL_ENABLE = "1";
	
	public static final String KEY_ENDTIME = "endtime";
	public static final String KEY_IP = "ip";
	public static final String KEY_MAC = "mac";
	public static final String KEY_CHARTIDS = "chartid";
	public static final String KEY_NODEIDS = "nodeid";
	
	public static final String KEY_MODULEIDS = "moduleid";
	public static final String KEY_DBTYPES = "dbtype";
	

	
}

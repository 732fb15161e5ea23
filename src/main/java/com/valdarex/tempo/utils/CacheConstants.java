/*
 * Defines string constants used as keys for session, user, static-file MD5 and message data.
 */
package com.valdarex.tempo.utils;

public class CacheConstants {
	public final static String TEMPO_IS_SHOW_EXECUTE_PROCESS = "tempo_is_show_execute_process";
	public final static String CACHE_SESSION_ID_KEY = "CACHE_SESSION_ID_KEY";
	public final static String CACHE_SESSION_LIST_KEY = "TEMPO_CACHE_SESSION_LIST_KEY";
	public final static String CACHE_USER_LOGIN_NAME_KEY = "loginName";
	public final static String CACHE_SESSION_DESIGN_USER_COUNT = "TEMPO_CACHE_SESSION_DESIGN_USER_COUNT";
	public final static String USER_SELECTEDID_MAPPING = "user_selectedid_mapping";
	public final static String STATIC_FILE_MD5_CACHE = "STATIC_FILE_MD5_CACHE";
	
	/**
	 * The constant's name and its string value differ, so refer to the constant rather than
	 * retyping the literal.
	 */
	public final static String MSG_SYS_CACHE_UPDATE_TIME_KEY = "TEMPO_PAES_TABLE_MSG_LAST_UPDATE_TIME_KEY";
	public final static String MSG_SYS_GISMANAGER_KEY = "MSG_SYS_SHOW_GISMANAGER_KEY";
	
}

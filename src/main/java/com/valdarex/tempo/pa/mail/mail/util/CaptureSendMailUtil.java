package com.valdarex.tempo.pa.mail.mail.util;

/**
 * 截屏发邮件涉及到的公用变量
 */
public class CaptureSendMailUtil {
	/**
	 * SysCache 缓存key，表示当前添加发邮件任务时的状态，如果是1，表示处于添加发邮件任务进行时的状态，
	 * 如果是0，表示添加发邮件任务已经结束。
	 */
	public static final String SEND_MAIL_STATUS_CACHE = "send_mail_status_cache";
	/**
	 * SysCache 缓存key，记录当天截图尝试次数
	 * 缓存内容：订阅key_日期 -> 次数
	 */
	public static final String SEND_MAIL_TRY_TRANS_TIMES = "send_mail_try_trans_times";
	/**
	 * SysCache 缓存key，发邮件时的登录方式
	 */
	public static final String LOGIN_WAY = "send_mail_login_way";
	
	/**
	 * 邮件附件压缩大小的缓存key
	 */
	public static final String PAES_SEND_MAIL_COMPRESS_SIZE = "paes_send_mail_compress_size"; 
}

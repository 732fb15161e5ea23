/*
 * Stores audit log entries, with each public entry point tagging a LogMessage with a module code
 * and passing it to saveLog. saveLog takes the HTTP request bound to the current thread, or one
 * given by the caller, and reads the client host and user details from its session. It copies
 * these and the message fields into a new Log entity and stores it through the "logService" bean.
 * Every failure is caught and written to the SLF4J logger, so logging never throws back to the
 * caller. The burying-point variant saves only when the tempo_note_burying_log property is
 * switched on.
 */
package com.valdarex.tempo.jpa.log.util;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.jpa.log.service.ILogService;
import com.valdarex.tempo.jpa.model.Log;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public class LogServiceFacade {

	/** 数据治理模块 */
	public static final String MODULE_TYPE_DATAMANAGE = "0";
	/** 数据分析模块*/
	public static final String MODULE_TYPE_DATAANALYSE = "1";
	/** 数据服务门户模块 */
	public static final String MODULE_TYPE_DATAPORTAL = "2";
	/** 成果管理模块 */
	public static final String MODULE_TYPE_ACHIEVEMANAGE = "3";
	/** 系统管理模块 */
	public static final String MODULE_TYPE_SYSTEMCONFIG = "4";
	/** 登录登出模块 */
	public static final String MODULE_TYPE_LOGINOUT = "5";
	/** 安全模块 */
	public static final String MODULE_TYPE_SEC = "100";
	
	private static final Logger LOGGER = LoggerFactory.getLogger(LogServiceFacade.class);

	/**
	 * 数据治理模块日志
	 * @param logMessage
	 */
	public static void noteDataManageLog(LogMessage logMessage){
		saveLog(MODULE_TYPE_DATAMANAGE,logMessage);
	}
	        
	/**
	 * 数据分析模块日志
	 * @param logMessage
	 */
	public static void noteDataAnalyseLog(LogMessage logMessage){
		saveLog(MODULE_TYPE_DATAANALYSE,logMessage);
	}
	
	/**
	 * 数据服务门户模块日志
	 * @param logMessage
	 */
	public static void noteDataPortalLog(LogMessage logMessage){
		saveLog(MODULE_TYPE_DATAPORTAL,logMessage);
	}
	
	/**
	 * 成果管理模块
	 * @param logMessage
	 */
	public static void noteAchieveManageLog(LogMessage logMessage){
		saveLog(MODULE_TYPE_ACHIEVEMANAGE,logMessage);
	}
	/**
	 * 系统管理模块
	 * @param logMessage
	 */
	public static void noteSystemConfigLog(LogMessage logMessage){
		saveLog(MODULE_TYPE_SYSTEMCONFIG,logMessage);
	}
	        
	/**
	 * 登录登出模块
	 * @param logMessage
	 */
	public static void noteLoginoutLog(LogMessage logMessage){
		saveLog(MODULE_TYPE_LOGINOUT,logMessage);
	}
	
	/**
	 * 记录指定模块的日志
	 * @param module 日志模块
	 * @param logMessage
	 */
	public static void noteLog(String module,LogMessage logMessage){
		saveLog(module,logMessage);
	}
	
	/**
	 * 记录操作日志 已废弃
	 * @param logMessage
	 */
	@Deprecated
	public static void noteOperatorLog(LogMessage logMessage){
	}
	/**
	 * 记录登录日志 已废弃
	 * @param logMessage
	 */
	@Deprecated
	public static void noteLoginLog(LogMessage logMessage){
	}
	
	/**
	 * 记录访问日志 已废弃
	 * @param logMessage
	 */
	@Deprecated
	public static void noteAccessLog(LogMessage logMessage){
	}
	
	/**
	 * 记录安全日志 已废弃
	 * @param logMessage
	 * @param request 请求
	 */
	@Deprecated
	public static void noteSecurityLog(LogMessage logMessage,HttpServletRequest request){
	}
	/**
	 * 记录安全日志 
	 * @param logMessage
	 * @param request 请求
	 */
	public static void noteAccessDeniedLog(LogMessage logMessage,HttpServletRequest request){
		// Uses the request the caller passes instead of the thread-bound one, so it also works
		// where no request is bound to the current thread.
		saveLog(MODULE_TYPE_SEC,logMessage,request);
	}
	
	/**
	 * 记录成果信息 已废弃
	 * @param logMessage
	 */
	@Deprecated
	public static void noteAchieveLog(LogMessage logMessage){
	}

	private static void saveLog(String module,LogMessage logMessage){
		try {
			// Outside a request thread this is null, and the three-argument saveLog then leaves
			// the IP and all user fields null.
			HttpServletRequest request = getRequest();
			saveLog(module,logMessage,request);
		} catch (Exception e) {
			LOGGER.error("记录日志出错，错误："+e.getMessage());
		}
	}
	
	private static void saveLog(String module,LogMessage logMessage,HttpServletRequest request) {
		try {
			// getSession() with no argument creates a session when none exists, so logging can
			// start a new session for the client.
			HttpSession session = request == null ? null : request.getSession();
			String remoteHost = request == null ? null : request.getRemoteHost();
			String userid = session == null ? null : (session.getAttribute("userid") == null ? null
					: (String) session.getAttribute("userid"));
			// Entries whose session user id is "mailAdmin" are dropped without being stored.
			if("mailAdmin".equals(userid)){
				return;
			}
			// The module code is replaced by the looked-up system message only when that lookup is
			// non-blank; otherwise the raw code is kept. The caller's LogMessage is changed in
			// place.
			String modeCode = logMessage.getFuncModule();
			String funcMessage = I18nUtils.getSystemMessage(modeCode);
			if (!StringUtils.isBlank(funcMessage)) {
				logMessage.setFuncModule(funcMessage);
			}
			// Each attribute is cast to String, so a non-String value throws ClassCastException;
			// the catch below then drops the whole entry.
			String deptName = session == null ? null : (session.getAttribute("deptname") == null ? null
					: (String) session.getAttribute("deptname"));
			String userName = session == null ? null : (session.getAttribute("username") == null ? null
					: (String) session.getAttribute("username"));
			String userCode = session == null ? null : (session.getAttribute("usercode") == null ? null
					: (String) session.getAttribute("usercode"));
			String roleCodes = session == null ? null : (session.getAttribute("roleCodes") == null ? null
					: (String) session.getAttribute("roleCodes"));
			String tenantId = session == null ? null : (session.getAttribute("userTenantId") == null ? null
					: (String) session.getAttribute("userTenantId"));
			Log log = new Log();
			log.setDeptName(deptName);
			log.setIp(remoteHost);
			log.setFullName(userName);
			// The timestamp is taken at save time, not when the LogMessage was built.
			log.setCreateTime(new Date());
			log.setUserCode(userCode);
			log.setRoleCode(roleCodes);
			log.setMessage(logMessage.getMessage());
			log.setStatus(logMessage.getStatus());
			log.setType(logMessage.getType());
			log.setFuncModule(logMessage.getFuncModule());
			log.setOperation(logMessage.getOperation());
			log.setModule(module);
			log.setComment(logMessage.getComment());
			log.setLevel(logMessage.getLevel());
			log.setAgent(logMessage.getAgent());
			log.setTenantId(tenantId);
			// A null business system defaults to "TEMPO".
			log.setBizSystem(logMessage.getBizSystem()!=null?logMessage.getBizSystem():"TEMPO");
			// The service bean is looked up by name on every call because this class is static and
			// holds no reference; any lookup or save error lands in the catch below.
			ILogService logService = (ILogService)MupBeanUtils.getBean("logService");
			logService.saveLog(log);
		} catch (Exception e) {
			// Only the exception message is logged, without the stack trace, and the entry is
			// lost.
			LOGGER.error("记录日志出错，错误："+e.getMessage());
		}
	}

	/**
	 * 获取当前线程绑定的请求，没有时返回null
	 */
	private static HttpServletRequest getRequest() {
		// Spring returns null here when no request is bound to the current thread, for example on
		// a background thread.
		RequestAttributes ra = RequestContextHolder.getRequestAttributes();
		if (ra == null) {
			return null;
		}
		// Assumes servlet-based attributes; any other implementation fails the cast, and the
		// calling saveLog catches the error.
		HttpServletRequest request = ((ServletRequestAttributes) ra).getRequest();
		return request;
	}
	
	/**
	 * 记录埋点日志
	 * 依赖参数：tempo_note_burying_log
	 * 
	 * @param module 日志模型，参考LogServiceFacade的 MODULE_TYPE_* 属性
	 * @param logMessage
	 */
	public static void noteBuryingPointLog(String module,LogMessage  logMessage){
		// Read on every call. It logs only when the trimmed value equals "true" ignoring case: "
		// TRUE " logs, while a missing value or "yes" does not.
		String noteBurying = LoadProperties.getPro("tempo_note_burying_log");
		if(noteBurying!=null&&noteBurying.trim().equalsIgnoreCase("true")){
			saveLog(module, logMessage);
		}
	}
	
}

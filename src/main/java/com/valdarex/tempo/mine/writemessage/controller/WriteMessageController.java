/*
 * Receives status and log reports over POST, converts each decoded parameter map into an AppInfo
 * or AppLog bean, and passes it to the write service, answering with the service's boolean. Both
 * write handlers run the same steps in order: decode the parameters, convert the map to a bean,
 * fill in a missing time from the raw "time" value, then save. If bean conversion fails, the
 * handler logs the error and answers false.
 */
package com.valdarex.tempo.mine.writemessage.controller;

import com.valdarex.tempo.mine.base.utils.MeritKeyUtils;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.mine.writemessage.model.AppLog;
import com.valdarex.tempo.mine.writemessage.service.IWriteMessageService;
import com.valdarex.tempo.mine.writemessage.util.MessageUtil;
import com.valdarex.tempo.utils.BeanToMapUtil;

import java.beans.IntrospectionException;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("recordServer")
public class WriteMessageController {
	
	public static final Logger LOGGER = Logger.getLogger(WriteMessageController.class);
	
	@Autowired
	private IWriteMessageService writeMessageService;
	
	@RequestMapping(value = "/status", method = RequestMethod.POST)
	@ResponseBody
	public Object writeAppInfo(@RequestParam Map<String,Object> paramsMap){
		AppInfo appInfo;
		boolean flag = false;
		// The decoded map replaces the request map, so both the bean conversion and the engineTime
		// fallback read decoded values.
		paramsMap = MeritKeyUtils.decodeParamsWithPriKey(paramsMap);
		try {
			appInfo = (AppInfo) BeanToMapUtil.convertMap2Bean(AppInfo.class,paramsMap);
			// Only a time that the conversion left null is replaced, and it stays null if the raw
			// value is not all digits.
			if (appInfo.getTime() == null) {
				appInfo.setTime(engineTime(paramsMap));
			}
			System.out.println(appInfo.getAppName());
			// The answer is false when conversion fails or when the service refuses the report,
			// for example because the execution has already ended.
			flag = writeMessageService.saveAppInfo(appInfo);
		} catch (IllegalAccessException e) {
			LOGGER.error(e.getCause());
			e.printStackTrace();
		} catch (InstantiationException e) {
			LOGGER.error(e.getCause());
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			LOGGER.error(e.getCause());
			e.printStackTrace();
		} catch (IntrospectionException e) {
			LOGGER.error(e.getCause());
			e.printStackTrace();
		}
		return flag;
	}
	
	@RequestMapping(value = "/log", method = RequestMethod.POST)
	@ResponseBody
	public Object writeAppLog(@RequestParam Map<String,Object> paramsMap,HttpServletRequest request){
		boolean flag = false;
		AppLog appLog;
		paramsMap = MeritKeyUtils.decodeParamsWithPriKey(paramsMap);
		try {
			appLog= (AppLog) BeanToMapUtil.convertMap2Bean(AppLog.class,paramsMap);
			if (appLog.getTime() == null) {
				appLog.setTime(engineTime(paramsMap));
			}
			// A blank or missing exeId skips the save and the answer stays false, because stored
			// logs are looked up by execution id.
			if(null==appLog.getExeId() || "".equals(appLog.getExeId().trim())){
				LOGGER.debug("EXEID is null ,  can not insert to db!");
			}else{
				MessageUtil.parse(appLog);
				flag = writeMessageService.saveAppLog(appLog);
			}
		} catch (IllegalAccessException e) {
			LOGGER.error(e.getCause());
			e.printStackTrace();
		} catch (InstantiationException e) {
			LOGGER.error(e.getCause());
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			LOGGER.error(e.getCause());
			e.printStackTrace();
		} catch (IntrospectionException e) {
			LOGGER.error(e.getCause());
			e.printStackTrace();
		}
		return flag;
	}
	
	/**
	 * The engine sends the time of a report as epoch milliseconds, which the bean conversion does
	 * not read as a date.
	 */
	private static Date engineTime(Map<String, Object> paramsMap) {
		// For example, "1500" becomes the Date 1500 ms after the epoch, while "-5", "" or "12:30"
		// fail the digits-only test and give null.
		Object time = paramsMap.get("time");
		return time != null && time.toString().matches("\\d+") ? new Date(Long.parseLong(time.toString())) : null;
	}

	@RequestMapping(value = "/varifyService", method = RequestMethod.POST)
	@ResponseBody
	public String varifyService(){
		return "ok";
	}
}

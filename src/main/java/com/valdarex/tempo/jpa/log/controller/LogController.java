/*
 * Receives log requests from the page. saveLog only prints a start and an end marker.
 * noteBuryingPointLog turns the request parameters into a LogMessage and hands it, together with
 * its module, to LogServiceFacade.
 */
package com.valdarex.tempo.jpa.log.controller;

import com.valdarex.tempo.jpa.log.service.ILogService;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

/**
* @Title: LogController.java 
* @Description: 记录日志
*/
@Controller
@RequestMapping("log")
public class LogController {
	
	@Autowired
	private ILogService logService;
	
    /**
    * @Title: saveLog 
    * @Description: 输出开始和结束标记
    */
    @RequestMapping("/saveLog")
    public void saveLog(HttpServletRequest request) {
        System.out.println("start............................");
        for (int i = 0; i < 1000; i++) {
        }
        System.out.println("over............................");
    }
    
	/**
	 * @Param:[data]
	 * @Return:void
	 * @Title: noteBuryingPointLog
	 * @Description: 插入页面默认点击操作日志
	 */
	@RequestMapping("/noteBuryingPointLog")
	public void noteBuryingPointLog(@RequestParam Map<String,Object> data) {
		// Without a log text nothing is recorded. For the call below to complete, module,
		// funcModel and level must also be present, and level must parse as an int.
		if (data == null || data.get("log") == null) {
			return;
		}
		String status = "1";
		// Only the exact text "fail" marks a failure with "0". Any other status, or none, is
		// recorded as "1".
		if (data.get("status") != null && data.get("status").toString().equals("fail")) {
			status = "0";
		}
		String operation=null;
		// An empty operation is treated like a missing one and passed on as null.
		if (data.get("operation") != null && !data.get("operation").toString().equals("")) {
			operation = data.get("operation").toString();
		}
		// The type is always "0" here, and the level text is parsed, so "2" becomes the int 2.
		LogServiceFacade.noteBuryingPointLog(data.get("module").toString(),new LogMessage(data.get("log").toString(), operation, status, data.get("funcModel").toString(), "0", Integer.parseInt(data.get("level").toString())));
	}
}

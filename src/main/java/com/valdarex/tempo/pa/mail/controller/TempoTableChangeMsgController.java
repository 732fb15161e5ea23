/*
 * Accepts table-change messages posted to /webapi/tablemsg/receive and checks the request id. When
 * the data source, table, interval and business time are all present and the service accepts the
 * interval, it stores them as a MsgRecords through the table message service. It replies with a
 * map whose "res" key is "ok" or "fail", and on failure "msg" holds the reason.
 */
package com.valdarex.tempo.pa.mail.controller;

import com.valdarex.tempo.pa.mail.model.MsgRecords;
import com.valdarex.tempo.pa.mail.msg.service.ITableMsgService;
import com.valdarex.tempo.sysconfig.webapi.util.TempoApiUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/webapi/tablemsg")
public class TempoTableChangeMsgController {
	private Logger logger = Logger.getLogger(TempoTableChangeMsgController.class);
	@Autowired
	private ITableMsgService tableMsgService;
	
	@RequestMapping(value="/receive",method=RequestMethod.POST)
	private @ResponseBody Map<String, String> receive(HttpServletRequest request,@RequestParam Map<String,Object> param){
		Map<String, String> res = new HashMap<String, String>();
		try {
			String requestId = (String) param.get("requestId");
			logger.info("表变更消息接口接收到的参数："+param);
			// Only requests whose id passes the check for the "paTableChangeMsgApi" key are
			// processed; any other request gets "fail" with an invalid-request message.
			if(TempoApiUtil.validRequestId("paTableChangeMsgApi", requestId)){
				String dsName = (String) param.get("dsName");
				String schemaName = (String)param.get("schemaName");
				String tableName = (String)param.get("tableName");
				String interval = (String)param.get("interval");
				String bsTime = (String)param.get("bsTime");
				// schemaName is optional. If a required field is empty or isReceive rejects the
				// interval, nothing is saved, yet the reply is still "ok".
				if(StringUtils.isNotEmpty(dsName) && StringUtils.isNotEmpty(tableName) && StringUtils.isNotEmpty(interval) && StringUtils.isNotEmpty(bsTime)
						&& tableMsgService.isReceive(interval)){
					MsgRecords msg = new MsgRecords();
					msg.setBsTime(bsTime);
					msg.setDsName(dsName);
					msg.setFrequency(interval);
					msg.setSchemaName(schemaName);
					msg.setTableName(tableName);
					tableMsgService.saveOrUpdate(msg);
				}
				res.put("res", "ok");
			}else{
				res.put("res", "fail");
				res.put("msg", "请求不合法");
			}
		} catch (Exception e) {
			// An exception from validation or saving does not propagate; it is returned as "fail"
			// with the exception's message.
			res.put("res", "fail");
			res.put("msg", e.getMessage());
		}
		return res ;
	}

}

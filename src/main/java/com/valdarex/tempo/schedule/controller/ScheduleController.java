/*
 * Serves the /schedule endpoints for listing, creating, editing, deleting, pausing, manually
 * running, restarting and stopping scheduled tasks, and for downloading their run logs. Most
 * mutating handlers call the trigger service and record an operation log through LogServiceFacade
 * with a message key and a result flag of "1" or "0". save and edit first reject a name that exist
 * reports as taken, then persist, and push the change to the scheduler only when that succeeds.
 * stop forwards to a process controller with the latest run-log id, and downloadLog streams a
 * run's stdout file and then its stderr file to the client.
 */
package com.valdarex.tempo.schedule.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.schedule.model.TriggerLog;
import com.valdarex.tempo.schedule.model.TriggerRole;
import com.valdarex.tempo.schedule.service.ITriggerLogService;
import com.valdarex.tempo.schedule.service.ITriggerService;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IOUtils;
import com.valdarex.tempo.utils.TempoFileResourceUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.collections.MapUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

/**
 * 定时任务的管理: 新建、编辑、删除、暂停、手动运行、重启及日志下载
 */
@Controller
@RequestMapping("/schedule")
public class ScheduleController {
	
	@Autowired
	private ITriggerService triggerService;
	
	@Autowired
	private ITriggerLogService logService;
	/**
	 * 视图
	 * @param index
	 * @return
	 */
	@RequestMapping("/view/{index}")
	public ModelAndView view(HttpServletRequest request,@PathVariable String index){
		// This keeps index to a single path segment below /schedule/view/. For example, "list"
		// resolves to /schedule/view/list, while "../x" throws IllegalArgumentException.
		if(index == null || index.contains("/") || index.contains("\\") || index.contains("..")){
			throw new IllegalArgumentException("Invalid view name: " + index);
		}
		ModelAndView m = new ModelAndView();
		// The quartz entries are nested under the key "i18ndict", so the page gets a JSON string
		// shaped like {"i18ndict": {...}}.
		Map<String, Object> i18ns=loadi18nPlugins(request);
		m.addObject("i18ndict",JSONObject.fromObject(i18ns).toString());
		m.setViewName("/schedule/view/"+index);
		return m;
	}
	
	@RequestMapping(value = "/page", method = RequestMethod.POST)
    @ResponseBody
    public GridView page(@RequestParam Map params) {
		//把参数传给后台
		GridView view = triggerService.page(params);
		return view;
    }
	
	@RequestMapping(value = "/save", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> save(@RequestJsonParam TriggerRole trigger) {
		//调用任务服务，存入
		boolean exists = triggerService.exist(trigger);
		Map<String, Object> result = new HashMap<String, Object>();
		// On a name clash the response is {"scuccess": false, "msg": ...}, and nothing is created
		// or logged.
		if(exists){
			result.put("scuccess", false);
			result.put("msg", "名称已存在");
			return result;
		}
		// run happens only after a successful create, so a failed insert never schedules a job.
		// Both outcomes are logged, and the third LogMessage argument carries the result.
		boolean flag = triggerService.create(trigger);
 		if(flag){
			//start
			triggerService.run(trigger);
			LogMessage logMessage=new LogMessage(I18nUtils.getSystemMessage("logmanagement.quartz_tip_1"),
		    		"0",
		    		"1",
		    		"logmanagement.funcmodule_mine",0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		}else{
			LogMessage logMessage=new LogMessage(I18nUtils.getSystemMessage("logmanagement.quartz_tip_1"),
		    		"0",
		    		"0",
		    		"logmanagement.funcmodule_mine",0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		}
		result.put("scuccess", flag);
		return result;
    }
	
	@RequestMapping(value = "/edit", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> edit(@RequestJsonParam TriggerRole trigger) {
		boolean exists = triggerService.exist(trigger);
		Map<String, Object> result = new HashMap<String, Object>();
		// This is the same name check as in save, done before update.
		if(exists){
			result.put("scuccess", false);
			result.put("msg", "名称已存在");
			return result;
		}
		//调用任务服务，存入
		boolean flag = triggerService.update(trigger);
 		// updateTriggerRole runs only after the stored update succeeds, so the live job changes
 		// only when the record has changed.
 		if(flag){
			//更新运行中的任务
			triggerService.updateTriggerRole(trigger);
			LogMessage logMessage=new LogMessage(I18nUtils.getSystemMessage("logmanagement.quartz_tip_2"),
		    		"0",
		    		"1",
		    		"logmanagement.funcmodule_mine",0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		}else{
			LogMessage logMessage=new LogMessage(I18nUtils.getSystemMessage("logmanagement.quartz_tip_2"),
		    		"0",
		    		"0",
		    		"logmanagement.funcmodule_mine",0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		}
		result.put("scuccess", flag);
		return result;
    }
	
	@RequestMapping(value = "/delete", method = RequestMethod.POST)
    @ResponseBody
    public void delete(@RequestParam String id) {
		// A success log is written whenever delete returns without throwing.
		triggerService.delete(id);
		LogMessage logMessage=new LogMessage(I18nUtils.getSystemMessage("logmanagement.quartz_tip_3"),
	    		"0",
	    		"1",
	    		"logmanagement.funcmodule_mine",0);
		LogServiceFacade.noteDataAnalyseLog(logMessage);
    }
	
	@RequestMapping(value = "/stop",method=RequestMethod.POST)
	public String stop(HttpServletRequest request){
		String id = request.getParameter("id");
		// With no run log, logid stays "", and that empty value is forwarded as the pid.
		TriggerLog log = logService.getLastTriggerLog(id); 
		String logid = "";
		if (log != null) {
			logid = log.getId();
		} 
		//获取进程
		request.setAttribute("pid", logid);
		// A forward keeps the same request, so the kill handler can read the "pid" attribute set
		// above.
		return "forward:/processController/kill";
	}
	
	@RequestMapping(value = "/pause", method = RequestMethod.POST)
    @ResponseBody
    public String pause(@RequestParam String id) {
		// Pausing is refused while a run is in progress, and the caller gets "1". Otherwise the
		// pause is logged, the job is paused and "0" is returned.
		if(triggerService.isRunning(id)){
			return "1";
		}else{
			LogMessage logMessage=new LogMessage(I18nUtils.getSystemMessage("logmanagement.quartz_tip_4"),
		    		"0",
		    		"1",
		    		"logmanagement.funcmodule_mine",0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
			triggerService.pauseJob(id);
			return "0";
		}
    }
	
	@RequestMapping(value = "/manual", method = RequestMethod.POST)
    @ResponseBody
    public void manual(@RequestParam String id) {
		// The log is written before manualJob, so it is recorded even if the job call throws.
		LogMessage logMessage=new LogMessage(I18nUtils.getSystemMessage("logmanagement.quartz_tip_5"),
	    		"0",
	    		"1",
	    		"logmanagement.funcmodule_mine",0);
		LogServiceFacade.noteDataAnalyseLog(logMessage);
    	triggerService.manualJob(id);
    }
	
	@RequestMapping(value = "/restart", method = RequestMethod.POST)
    @ResponseBody
    public void restart(@RequestParam String id) {
		// As in manual, the log is written before restartJob is called.
		LogMessage logMessage=new LogMessage(I18nUtils.getSystemMessage("logmanagement.quartz_tip_6"),
	    		"0",
	    		"1",
	    		"logmanagement.funcmodule_mine",0);
		LogServiceFacade.noteDataAnalyseLog(logMessage);
    	triggerService.restartJob(id);
    }
	
	/**
	 * 此方法处理下载日志的请求
	 * 直接将日志文件输出到response中，以流的形式供下载
	 * 
	 * @param param 请求参数
	 * @param request request请求的数据
	 * @param response response相应的信息
	 */
	@RequestMapping(value = "/downloadLog", method = RequestMethod.POST)
	@ResponseBody
	public void downloadLog(@RequestParam Map<String, Object> param, HttpServletRequest request,
			HttpServletResponse response) {
		ServletOutputStream stream = null;
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			stream = response.getOutputStream();
			map.put("status", true);
			//获取日志主键
			String logid = (String)(param.get("id") == null ? request
					.getAttribute("id") == null ? "" : request
					.getAttribute("id") : param.get("id"));
			//最后一级目录不能包含的字符
			if(logid.contains("/") || logid.contains("\\")){
				// The id comes from the "id" parameter, else the request attribute "id" as set by
				// a forward, else "". An id containing a slash or backslash gets a 403 with no
				// file data, and it also cannot reach the log-path lookups below.
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return ;
			}
			// The "name" parameter is only a fallback; a run log with a run time replaces it.
			String fileName = MapUtils.getString(param, "name");
			//获取运行记录
			TriggerLog loger = logService.getLog(logid);
			//如果运行记录不为空并且运行记录的运行时间不为空
			if(loger != null && loger.getRunTime() != null){
				// For example, a run time gives a name like "yyyy-MM-dd HH:mm:ss", and ".log" is
				// appended below.
				fileName = DateUtils.format(loger.getRunTime(), "yyyy-MM-dd HH:mm:ss");
			}
			// This clears any buffered content and headers before the attachment headers are set.
			response.reset();
			//如果文件名为空
			if(fileName == null){
				// With neither a name nor a run time, an id of "abc" downloads as "abc_all.log".
				fileName = logid + "_" + "all";
			}
			//获取编码后的文件名
			String attachement = IOUtils.encodeFileName(fileName + ".log", request);
			response.setHeader("Content-disposition", "attachment;"+ attachement);
			response.setContentType("text/plain;charset=utf-8");
			
			//获取输出文件的路径
			String fileOut = TempoFileResourceUtils.getStdOutLogPath(logid);
			// Stdout is written first and only if it is a regular file; when it is absent, nothing
			// is written for it.
			File file = new File(fileOut);
			if(file.exists() && file.isFile()){
				try (FileInputStream in = new FileInputStream(file)) {
					org.apache.commons.io.IOUtils.copy(in, (OutputStream) stream);
				}
			}
			//获取错误文件的路径
			String fileErrorPath = TempoFileResourceUtils.getStdErrorLogPath(logid);
			File fileError = new File(fileErrorPath);
			if(fileError.exists() && fileError.isFile()){
				// The marker line is written only when an error file exists, using the platform
				// default charset for its bytes.
				stream.write("std error start =======================\n".getBytes());
				try (FileInputStream in = new FileInputStream(fileError)) {
					org.apache.commons.io.IOUtils.copy(in, (OutputStream) stream);
				}
			}
			// The stream is flushed on success only.
			stream.flush();
		} catch(Throwable e){
			// Before the response is committed the client gets a 500 with no body; after that the error is rethrown
			// with the stream left open, so the container aborts the connection instead of ending the file normally.
			map.put("status", false);
			map.put("msg", e.getMessage());
			if(!response.isCommitted()){
				response.reset();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}else{
				stream = null;
				throw new RuntimeException(e);
			}
		}finally{
			try {
				// On the committed-error path stream was set to null, so close is skipped there.
				if(stream != null)
					stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * This returns the i18n map nested under "i18ndict", and view serializes the whole wrapper.
	 */
	private Map<String, Object> loadi18nPlugins(HttpServletRequest request ){
        Map<String, Object> result = new HashMap<String, Object>();
        //翻译设置
        Map<String, Object> i18ns=I18nUtils.listI18n(request,new String[]{"quartz"});
        result.put("i18ndict", i18ns);
        return result;
    }
}

/*
 * Serves job-process monitoring over HTTP POST: a page view that carries the jobproxy i18n
 * dictionary, a list of running processes filtered to those with a master type, a kill action, and
 * two ways to read a process's stdout and stderr logs. YarnLogger builds both log paths from the
 * execution id. The JSON log endpoint reads through readContent, which caps what it returns, while
 * downloadLog streams whole files. The JSON handlers catch Throwable and report failure as status
 * false plus msg. The download handler reports failure through the HTTP status instead.
 */
package com.valdarex.tempo.mine.jobproxy.controller;

import com.valdarex.tempo.mine.jobproxy.MineProcess;
import com.valdarex.tempo.mine.jobproxy.SparkSubmitterProxy;
import com.valdarex.tempo.mine.jobproxy.TempoJobProcessManager;
import com.valdarex.tempo.mine.jobproxy.TempoMineProcessManager;
import com.valdarex.tempo.mine.jobproxy.YarnLogger;
import com.valdarex.tempo.mine.jobproxy.utils.FileUtils;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("processController")
public class ProcessesController {

	public static final Logger LOGGER = Logger.getLogger(ProcessesController.class);

	@RequestMapping(value = "/allProcesses/{id}", method = RequestMethod.POST)
	public ModelAndView index(@PathVariable String id, HttpServletRequest request) {
		// The path id is not used, so every id renders the same jobproxyconfig view, with the i18n
		// entries serialized to a JSON string under i18ndict.
		ModelAndView m = new ModelAndView();
		String url = "/jobproxyconfig/index";
		m.addObject("request", request);
		m.setViewName(url);

		Map<String, Object> i18ns = loadi18nPlugins(request);
		m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());

		return m;

	}

	@RequestMapping(value = "/downloadLog", method = RequestMethod.POST)
	@ResponseBody
	public void downloadLog(@RequestParam Map<String, Object> param,
			HttpServletRequest request, HttpServletResponse response) {
		ServletOutputStream stream = null;
		Map<String, Object> map = new HashMap<>();
		try {
			stream = response.getOutputStream();
			map.put("status", true);
			// The id comes from the request parameter first, then from a request attribute of the
			// same name, and otherwise is the empty string; the cast expects whichever is found to
			// be a String.
			String exeId = (String) (param.get("exeId") == null ? (request.getAttribute("exeId") == null ? "" : request
					.getAttribute("exeId")) : param.get("exeId"));
			// reject path separators so the id cannot leave the log directory
			if (exeId.contains("/") || exeId.contains("\\")) {
				response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			String fileName = (String) (param.get("fileName") == null ? (request.getAttribute("fileName") == null ? ""
					: request.getAttribute("fileName")) : param.get("fileName"));
			// Clears buffered content and headers so that only the attachment headers set below
			// are sent.
			response.reset();
			if (StringUtils.isEmpty(fileName)) {
				// With no file name given, exeId "abc" yields the download name abc_all.log.
				fileName = exeId + "_" + "all";
			}
			String fn = IOUtils.encodeFileName(fileName + ".log", request);
			response.setHeader("Content-disposition", "attachment;" + fn);
			response.setContentType("text/plain;charset=utf-8");
			// Stdout is written first, then a marker line and stderr. A missing file is skipped,
			// so when neither file exists the download is empty but still succeeds.
			String fileOut = YarnLogger.buildStdOutFilePath(exeId);
			File file = new File(fileOut);
			if (file.exists() && file.isFile()) {
				FileUtils.writeFileToOs(stream, file);
			}
			String fileErrorPath = YarnLogger.buildStdErrorFilePath(exeId);
			File fileError = new File(fileErrorPath);
			if (fileError.exists() && fileError.isFile()) {
				stream.write("std error start =======================\n"
						.getBytes());
				FileUtils.writeFileToOs(stream, fileError);
			}
			stream.flush();
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			map.put("status", false);
			map.put("msg", e.getMessage());
			// Once bytes are committed the status and headers can no longer change, so a failure
			// mid-stream is only logged and the client keeps a truncated file.
			if (!response.isCommitted()) {
				response.reset();
				response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
			}
		}
	}

	@RequestMapping(value = "/getAllProcesses", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, String> getAllProcesses(
			@RequestParam Map<String, Object> param) {
		Map map = new HashMap<>();
		try {

			map.put("status", true);
			JsonConfig config = new JsonConfig();
			config.setIgnoreDefaultExcludes(true);
			Map<String, MineProcess> ps = TempoJobProcessManager
					.getAllProcesses();
			Map result = new HashMap();
			// Only processes whose service info has a non-blank master type are returned, under
			// the same keys as the manager's map; a null or empty map gives an empty processes
			// entry.
			if (ps != null && ps.size() > 0) {
				Set<String> keyset = ps.keySet();
				for (String string : keyset) {
					MineProcess p = ps.get(string);
					SparkSubmitterProxy.ServiceInfo si = p.getServiceInfo();
					if (si != null
							&& StringUtils.isNotBlank(si.getMasterType())) {
						result.put(string, p);
					}
				}
			}
			map.put("processes", result);
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			map.put("status", false);
			map.put("msg", e.getMessage());
		}
		return map;
	}

	@RequestMapping(value = "/kill", method = RequestMethod.POST)
	@ResponseBody
	public boolean killProcesses(String pid, HttpServletRequest request) {
		// A missing pid parameter falls back to a request attribute, then to the empty string,
		// which is still passed to kill; true is returned whenever kill returns normally.
		if (pid == null) {
			pid = request.getAttribute("pid") != null ? request.getAttribute(
					"pid").toString() : "";
		}
		TempoMineProcessManager tjp = TempoMineProcessManager.getInstance();
		tjp.kill(pid);
		return true;
	}

	@RequestMapping(value = "/getProcessLogs", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, String> getProcessLogs(
			@RequestParam Map<String, Object> param) {
		Map map = new HashMap<>();
		try {

			map.put("status", true);
			// A missing exeId skips the separator check and is handed to the path builders as
			// null.
			String exeId = (String) param.get("exeId");
			LOGGER.info(exeId);
			// reject path separators so the id cannot leave the log directory
			if (exeId != null && (exeId.contains("/") || exeId.contains("\\"))) {
				map.put("status", false);
				return map;
			}
			String fileStdOut = YarnLogger.buildStdOutFilePath(exeId);
			LOGGER.info(fileStdOut);
			String fileStdError = YarnLogger.buildStdErrorFilePath(exeId);
			LOGGER.info(fileStdError);
			// Missing log files come back from readContent as empty strings rather than as errors.
			File file = new File(fileStdOut);
			String stdOut = this.readContent(file);
			File fileErr = new File(fileStdError);
			String stdError = this.readContent(fileErr);
			map.put("stdOut", stdOut);
			map.put("stdError", stdError);
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			map.put("status", false);
			map.put("msg", e.getMessage());
		}
		return map;
	}

	/**
	 * A missing file returns the empty string. A file under 102400 bytes is read whole as UTF-8;
	 * otherwise FileUtils.readBySizeFromTail returns only its final 102400 bytes, so a 300 KB log
	 * yields roughly its last third.
	 */
	public String readContent(File file) throws IOException,
			FileNotFoundException {
		String stdOut = "";
		if (file.exists()) {
			String fileCode = "utf-8";
			// larger files are read only from their last 100 KB
			int bytesToRead = 100 * 1024;
			if (file.length() < bytesToRead) {
				try (FileInputStream in = new FileInputStream(file)) {
					stdOut = org.apache.commons.io.IOUtils.toString(
							in, fileCode);
				}
			} else {
				stdOut = FileUtils.readBySizeFromTail(file, bytesToRead,
						fileCode);
			}
		}
		return stdOut;
	}

	/**
	 * Loads the i18n entries for the jobproxy plugin only; index then serializes them to JSON.
	 */
	private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
		String[] plugins = new String[] { "jobproxy" };
		Map<String, Object> i18ns = I18nUtils.listI18n(request, plugins);
		return i18ns;

	}

}

/*
 * Serves the deployer settings page. It moves Spark job jars between local Spark directories, web
 * server lib directories and an HDFS jar directory, and it installs, reads and downloads Hadoop
 * site files and Kerberos files. It also saves and reloads platform parameters. Most handlers
 * return a map that becomes the JSON body, with a status entry, and record a success or failure
 * entry through LogServiceFacade. Parameter handlers collect key/value pairs and pass them to
 * saveMineParamConfig, which writes them to configService and LoadProperties; getParams reads them
 * back and fills in defaults. Work that needs Hadoop client knowledge goes to the CloudDeployer
 * held in cdl, and several handlers check client file names with isPlainFileName or the
 * hadoopConfigFiles whitelist before joining them to a directory.
 */
package com.valdarex.tempo.mine.cloud.deployer.controller;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.base.utils.NetWorkUtils;
import com.valdarex.tempo.mine.base.utils.OsUtils;
import com.valdarex.tempo.mine.cloud.deployer.CloudDeployer;
import com.valdarex.tempo.mine.cloud.deployer.DeployCaseData;
import com.valdarex.tempo.mine.cloud.deployer.model.KerberosKeyTabRes;
import com.valdarex.tempo.mine.cloud.deployer.service.IKerberosKeytabService;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.parameters.model.ConfigBean;
import com.valdarex.tempo.parameters.service.IConfigManagerService;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IOUtils;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.fileupload.disk.DiskFileItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Every handler here is mapped to POST under the sysdeployerconfig path. Spring keeps a single
 * controller instance, so the cdl field and any state inside it are shared by all concurrent
 * requests.
 */
@Controller
@RequestMapping("sysdeployerconfig")
public class SysDeployerConfigController {
	public static final Logger LOGGER = Logger.getLogger(SysDeployerConfigController.class);
	/**
	 * One CloudDeployer is created with the controller and reused across requests.
	 * deployToHdfsConfig calls load on it before deploying and reads its upload and ignore
	 * counters afterwards; the other handlers call it without load.
	 */
	private CloudDeployer cdl = new CloudDeployer();

	/**
	 * Stores each saved parameter as a ConfigBean in the "mine" group (see saveMineParamConfig).
	 */
	@Autowired
	private IConfigManagerService configService;
	/**
	 * Persists uploaded Kerberos file content under the first key returned by
	 * installKerberosClientByFile.
	 */
	@Autowired
	private IKerberosKeytabService keytabResService;

	/**
	 * Whitelist accepted by readAndParseSiteFile, downloadLog and saveParseSiteFile. hive-site.xml
	 * and hbase-site.xml resolve to the Spark conf directory; the other three resolve to the
	 * Hadoop conf directory.
	 */
	private static String[] hadoopConfigFiles = { "core-site.xml", "hdfs-site.xml", "yarn-site.xml", "hive-site.xml",
			"hbase-site.xml" };

	/**
	 * Renders the deployer settings view. The page gets the request object and the "deployer" i18n
	 * entries, serialized as a single JSON string under i18ndict.
	 */
	@RequestMapping(value = "/view/{id}", method = RequestMethod.POST)
	public ModelAndView index(@PathVariable String id, HttpServletRequest request) {
		ModelAndView m = new ModelAndView();
		String url = "/sysdeployerconfig/index";
		m.addObject("request", request);
		m.setViewName(url);
		Map<String, Object> i18ns = loadi18nPlugins(request);
		m.addObject("i18ndict", JSONObject.fromObject(i18ns).toString());
		return m;
	}

	/*
	 * 分发spark-jar到hdfs上
	 */
	@RequestMapping(value = "/deployToHdfsConfig", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, String> deployToHdfsConfig(@RequestParam Map<String, Object> param) {
		// The response map holds status as the string "true" or "false", plus msg. On failure msg
		// is the exception message. The catch takes Throwable, so errors as well as exceptions
		// produce the failure log entry.
		Map<String, String> map = new HashMap<String, String>();
		try {
			cdl.load();
			String sparkJarsPath = MinePathConstantsUtils.getLocalSparkJobsDir("jars");
			String hdfsPath = MinePathConstantsUtils.getSparkYarnJars(true);
			List<String> classLibPaths = MinePathConstantsUtils.getClasspath_lib_paths();
			// The clear flag is true only for the first lib path and false after that, so whatever
			// clearing deployToHdfs does for that flag happens at most once per request. With
			// three lib paths the calls get true, false, false. With no lib paths deployToHdfs is
			// never called and success is still reported.
			boolean isClear = true;
			for (String webServerPath : classLibPaths) {
				cdl.deployToHdfs(sparkJarsPath, webServerPath, hdfsPath, isClear);
				isClear = false;
			}

			map.put("status", "true");
			// Counts are read from the shared deployer after the loop and produce a message such
			// as "up loaded:3;ignored:1".
			map.put("msg", "up loaded:" + cdl.getUpLoaded() + ";ignored:" + cdl.getIgnored());
			LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_jar_succeed"), "0", "1",
					"logmanagement.funcmodule_mine", 0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			map.put("status", "false");
			map.put("msg", e.getMessage());
			e.printStackTrace();
			LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_jar_failed"), "0", "0",
					"logmanagement.funcmodule_mine", 0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		}

		return map;
	}

	/*
	 * 获取hdfs上所有的spark-jar
	 */
	@RequestMapping(value = "getAllHdfsJar", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String, Object>> getAllHdfsJar() {
		// Returns each HDFS entry as a map. A listing failure is logged and null is returned,
		// which the client receives instead of a list.
		String hdfsPath = MinePathConstantsUtils.getSparkYarnJars(true);
		if (hdfsPath.endsWith("*")) {
			hdfsPath = hdfsPath.substring(0, hdfsPath.length() - 1);
		}
		List<Map<String, Object>> allFiles = null;
		try {
			allFiles = HdfsUtil.listFiles(hdfsPath, false);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
		}
		return allFiles;
	}

	/*
	 * 删除spark-jar
	 */
	@RequestMapping(value = "deleteHdfsJar", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> deleteHdfsJar(@RequestParam Map<String, Object> param) {
		// status starts as true and becomes false only when a step throws. A name rejected by
		// isPlainFileName deletes nothing and still returns status true.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("status", true);
		String path = (String) param.get("path");
		String fileName = (String) param.get("name");
		// The same file name is resolved in three directories under Spark home. The jar is removed
		// from each of them that holds it, and then from HDFS.
		String customJarsFile = MinePathConstantsUtils.getSpark_home() + File.separator + "tempo" + File.separator
				+ "customjars" + File.separator + fileName;
		String tempoJarsFile = MinePathConstantsUtils.getSpark_home() + File.separator + "tempo" + File.separator
				+ "tempojars" + File.separator + fileName;
		String sparkTempoJarsFile = MinePathConstantsUtils.getSpark_home() + File.separator + "tempo" + File.separator
				+ "jars" + File.separator + fileName;

		try {
			// The name must contain no separator and must not be "." or "..", so each joined path
			// names an entry directly inside its directory.
			if (isPlainFileName(fileName)) {
				deleteFile(customJarsFile);
				deleteFile(tempoJarsFile);
				deleteFile(sparkTempoJarsFile);
				String hdfsPath = MinePathConstantsUtils.getSparkYarnJars(true);
				if (hdfsPath.endsWith("*")) {
					hdfsPath = hdfsPath.substring(0, hdfsPath.length() - 1);
				}
				HdfsUtil.deleteFileByDirectory(hdfsPath + fileName);
			}
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			map.put("status", false);
		}
		return map;
	}

	/**
	 * Removes the file if it exists. The boolean returned by delete is ignored, so a file that
	 * cannot be removed leaves no sign in the response.
	 */
	private void deleteFile(String path) {
		File jar = new File(path);
		if (jar.exists()) {
			jar.delete();
		}
	}

	/**
	 * True only for a non-blank name that has no forward or back slash and is not "." or "..". For
	 * example "a.jar" passes, while "lib/a.jar", "..\a.jar" and "   " fail. Null fails the
	 * isNotBlank test.
	 */
	private static boolean isPlainFileName(String name) {
		return StringUtils.isNotBlank(name) && !name.contains("/") && !name.contains("\\") && !name.equals(".")
				&& !name.equals("..");
	}

	/**
	 * Stores an uploaded jar in the local Spark directories chosen by its name, then on HDFS.
	 * status is the string "true" or "false". deleteFileNames lists the HDFS entries matched as
	 * versions of the upload, including one with the same name. msg holds the exception message on
	 * failure.
	 */
	@RequestMapping(value = "deployJarLocalToHdfsConfigNew", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> deployJarLocalToHdfsConfigNew(@RequestParam Map<String, Object> param,
			@RequestParam(value = "tempFile", required = false) MultipartFile file, HttpServletRequest request,
			HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			// The client's name becomes part of local and HDFS paths, so it is rejected before any
			// path is built.
			String oriFileName = file.getOriginalFilename();
			if (!isPlainFileName(oriFileName)) {
				throw new IOException("Invalid file name: " + oriFileName);
			}
			String minePrefix = "com.valdarex.tempo.mine";

			// Requires the commons multipart resolver. The DiskFileItem's store location is the
			// uploaded content on local disk and is the source for every copy and for the upload.
			// Any other implementation throws ClassCastException, which the catch turns into
			// status "false".
			CommonsMultipartFile cf = (CommonsMultipartFile) file;
			DiskFileItem di = (DiskFileItem) cf.getFileItem();
			File f = di.getStoreLocation();
			String hdfsPath = MinePathConstantsUtils.getSparkYarnJars(true);
			if (hdfsPath.endsWith("*")) {
				hdfsPath = hdfsPath.substring(0, hdfsPath.length() - 1);
			}
			MinePathConstantsUtils.getClasspath_lib_paths();
			List<String> deleteFileNames = new ArrayList<String>();
			List<Map<String, Object>> allFiles = HdfsUtil.listFiles(hdfsPath, false);
			String customJarsDir = MinePathConstantsUtils.getSpark_home() + File.separator + "tempo" + File.separator
					+ "customjars";
			String tempoJarsDir = MinePathConstantsUtils.getSpark_home() + File.separator + "tempo" + File.separator
					+ "tempojars";
			String sparkTempoJarsDir = MinePathConstantsUtils.getSpark_home() + File.separator + "tempo"
					+ File.separator + "jars";
			// All three directories are created before any copy. compareUpdateVersion then lists
			// two of them and expects them to exist as directories.
			createDir(customJarsDir);
			createDir(tempoJarsDir);
			createDir(sparkTempoJarsDir);
			// tag is 0 when minePrefix occurs anywhere in the upload name and 1 otherwise. For
			// example "<minePrefix>.core-2.0.jar" gives 0 and "udf-1.0.jar" gives 1.
			int tag = 1;
			if (oriFileName.contains(minePrefix)) {
				tag = 0;
			}
			if (tag == 1) {
				// Non-mine jars go to customjars and jars. The second copy is taken from the first
				// copy rather than from the upload.
				File customjars = createFile(customJarsDir + File.separator + oriFileName);
				File jars = createFile(sparkTempoJarsDir + File.separator + oriFileName);
				FileUtils.copyFile(f, customjars);
				FileUtils.copyFile(customjars, jars);
			} else if (tag == 0) {
				// Older versions are deleted from jars and tempojars before the new copies are
				// written, so a file with the same name is deleted and then written again.
				compareUpdateVersion(sparkTempoJarsDir, minePrefix, oriFileName);
				compareUpdateVersion(tempoJarsDir, minePrefix, oriFileName);
				File tempojars = createFile(tempoJarsDir + File.separator + oriFileName);
				File jars = createFile(sparkTempoJarsDir + File.separator + oriFileName);
				FileUtils.copyFile(f, tempojars);
				FileUtils.copyFile(f, jars);
			}
			if (tag == 0) {
				// For mine jars, the part of each existing HDFS name before the first '-' is
				// tested against the upload name. For example, existing
				// "<minePrefix>.core-1.0.jar" gives "<minePrefix>.core", which the upload
				// "<minePrefix>.core-2.0.jar" contains, so that entry is listed and deleted. An
				// existing "<minePrefix>.core-2.0.jar" is listed but kept because the names are
				// equal. A name without '-' is compared whole.
				for (Map<String, Object> childFile : allFiles) {
					String fileName = (String) childFile.get("name");
					if (fileName.startsWith(minePrefix)) {
						String fileRealName = fileName.split("-")[0];
						if (oriFileName.contains(fileRealName)) {
							deleteFileNames.add(fileName);
							if (!oriFileName.equals(fileName)) {
								String filePath = (String) childFile.get("path");
								HdfsUtil.deleteFileByDirectory(filePath);
							}
						}
					}
				}
			}
			// The upload runs after the deletions and after the listing, which was taken before
			// the new file existed. The target is the trimmed directory plus the original name.
			HdfsUtil.uploadFileOrDirToHdfs(f.getAbsolutePath(), hdfsPath + oriFileName, true, null);
			map.put("status", "true");
			map.put("deleteFileNames", deleteFileNames);
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status", "false");
			map.put("msg", e.getMessage());
		}
		return map;

	}

	/*
	 * 添加或更新mine-sparkfile并更新同版本mine低版本的spark-jar
	 */
	@RequestMapping(value = "deployJarLocalToHdfsConfig", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> deployJarLocalToHdfsConfig(@RequestParam Map<String, Object> param,
			@RequestParam(value = "tempFile", required = false) MultipartFile file, HttpServletRequest request,
			HttpServletResponse response) {
		// Replaces the jar in every web server lib path and on HDFS; the local Spark directories
		// are left alone. The response fields match those of deployJarLocalToHdfsConfigNew.
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			String oriFileName = file.getOriginalFilename();
			if (!isPlainFileName(oriFileName)) {
				throw new IOException("Invalid file name: " + oriFileName);
			}

			CommonsMultipartFile cf = (CommonsMultipartFile) file;
			DiskFileItem di = (DiskFileItem) cf.getFileItem();
			File f = di.getStoreLocation();
			String hdfsPath = MinePathConstantsUtils.getSparkYarnJars(true);
			if (hdfsPath.endsWith("*")) {
				hdfsPath = hdfsPath.substring(0, hdfsPath.length() - 1);
			}
			List<String> classLibPaths = MinePathConstantsUtils.getClasspath_lib_paths();
			List<String> deleteFileNames = new ArrayList<String>();
			List<Map<String, Object>> allFiles = HdfsUtil.listFiles(hdfsPath, false);
			String minePrefix = "com.valdarex.tempo.mine";

			// Uses the same before-first-dash matching as deployJarLocalToHdfsConfigNew, but for
			// every upload name, not only names that contain minePrefix.
			for (Map<String, Object> childFile : allFiles) {
				String fileName = (String) childFile.get("name");
				if (fileName.startsWith(minePrefix)) {
					String fileRealName = fileName.split("-")[0];
					if (oriFileName.contains(fileRealName)) {
						deleteFileNames.add(fileName);
						if (!oriFileName.equals(fileName)) {
							String filePath = (String) childFile.get("path");
							HdfsUtil.deleteFileByDirectory(filePath);
						}
					}
				}
			}
			for (String webServerPath : classLibPaths) {
				File webServerFile = new File(webServerPath);
				// Both filters accept everything, so listFiles returns every regular file in the
				// lib path and in all of its subdirectories.
				Collection<File> files = FileUtils.listFiles(webServerFile, new IOFileFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return true;
					}

					@Override
					public boolean accept(File dir) {
						return true;
					}
				}, new IOFileFilter() {
					@Override
					public boolean accept(File dir, String name) {
						return true;
					}

					@Override
					public boolean accept(File dir) {
						return true;
					}
				});
				for (File webFile : files) {
					String fileName = webFile.getName();
					if (fileName.startsWith(minePrefix)) {
						String fileRealName = fileName.split("-")[0];
						// Local files with the same base name are force-deleted unless they
						// already carry exactly the uploaded name. The exists check skips files
						// that disappeared after the listing.
						if (oriFileName.contains(fileRealName) && !oriFileName.equals(fileName)
								&& webFile.exists()) {
							FileUtils.forceDelete(webFile);
						}
					}
				}
			}
			// The new jar is copied to the top level of each lib path, replacing any file with the
			// same name, so nested copies deleted above are not restored there.
			for (String webServerPath : classLibPaths) {
				File destFile = new File(webServerPath + File.separator + oriFileName);
				if (!destFile.exists()) {
					destFile.createNewFile();
				}
				FileUtils.copyFile(f, destFile);
			}
			// Runs only after every local copy has succeeded. An exception earlier skips this
			// call, and status becomes "false".
			HdfsUtil.uploadFileOrDirToHdfs(f.getAbsolutePath(), hdfsPath + oriFileName, true, null);
			map.put("status", "true");
			map.put("deleteFileNames", deleteFileNames);
		} catch (Exception e) {
			e.printStackTrace();
			map.put("status", "false");
			map.put("msg", e.getMessage());
		}
		return map;

	}

	/**
	 * Installs one uploaded Hadoop site file through the shared deployer, using its original name
	 * and bytes. The response always carries fileName. status is "true", or "error" with msgError,
	 * and these keys differ from most other handlers here.
	 */
	@RequestMapping(value = "deployHadoopSiteFile", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, String> deployHadoopSiteFile(@RequestParam Map<String, Object> param, MultipartFile file,
			HttpServletRequest request, HttpServletResponse response) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("fileName", file.getOriginalFilename());
		try {
			cdl.installHadoopClientByFile(file.getOriginalFilename(), file.getBytes());
			map.put("status", "true");
			LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_site_succeed"), "0", "1",
					"logmanagement.funcmodule_mine", 0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		} catch (Throwable e) {
			map.put("status", "error");
			LOGGER.error(e.getMessage(), e);
			map.put("msgError", e.getMessage());
			LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_site_failed"), "0", "0",
					"logmanagement.funcmodule_mine", 0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		}
		return map;
	}

	/**
	 * The "name" parameter tells installKerberosClientByFile what kind of file is being uploaded.
	 * The key/value pairs it returns are saved as mine parameters, and the file bytes are also
	 * stored as a KerberosKeyTabRes.
	 */
	@RequestMapping(value = "deployKerberosConfFile", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, String> deployKerberosConfFile(@RequestParam Map<String, Object> param, MultipartFile file,
			HttpServletRequest request, HttpServletResponse response) {
		Map<String, String> map = new HashMap<String, String>();
		String fileType = MapUtils.getString(param, "name");
		map.put("fileName", file.getOriginalFilename());
		try {
			Map<String, String> result = cdl.installKerberosClientByFile(fileType, file.getOriginalFilename(),
					file.getBytes());
			saveMineParamConfig(result);
			if (result != null && result.size() > 0) {
				// Only the first key yielded by the result map's iterator is paired with the file.
				// With several entries, which key that is depends on the map's iteration order. A
				// null or empty result skips this storage and still reports success.
				String key = result.keySet().iterator().next();
				KerberosKeyTabRes keyTabRes = new KerberosKeyTabRes(key, file.getOriginalFilename(), file.getBytes());
				keytabResService.saveOrUpdate(keyTabRes);
			}
			map.put("status", "true");
			LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_kerberos_succeed"), "0",
					"1", "logmanagement.funcmodule_mine", 0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		} catch (Throwable e) {
			map.put("status", "error");
			LOGGER.error(e.getMessage(), e);
			map.put("msgError", e.getMessage());
			LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_kerberos_failed"), "0", "0",
					"logmanagement.funcmodule_mine", 0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		}
		return map;
	}
	
	/**
	 * Streams a Kerberos file as a text attachment. "krb5.conf" is read from the Kerberos config
	 * directory and any other name from the keytab directory. Nothing is returned; the body is
	 * written straight to the response.
	 */
	@RequestMapping(value = "downloadKerberosConfFile", method = RequestMethod.POST)
	@ResponseBody
	public void downloadKerberosConfFile(@RequestParam Map<String, Object> param, HttpServletRequest request,
			HttpServletResponse response) {
		String fileName = (String) param.get("fileName");
		String fileOut = "" ;
		if(fileName.equals("krb5.conf")) {
		    fileOut = MinePathConstantsUtils.getKerberosConfigPath() + File.separator + fileName;
		}else {
			fileOut = MinePathConstantsUtils.getKerberosKeytabFilePath() + File.separator + fileName;
		}
		OutputStream os = null;
		try {
			os = response.getOutputStream();
			// A rejected name gets 403 and an empty body, and the path built above is never
			// opened. The output stream has already been obtained, and finally still closes it.
			if (!isPlainFileName(fileName)) {
				response.setStatus(403);
				return;
			}
			String attachement = IOUtils.encodeFileName(fileName, request);
			response.setHeader("Content-disposition", "attachment;" + attachement);
			response.setContentType("text/plain;charset=utf-8");
			com.valdarex.tempo.mine.jobproxy.utils.FileUtils.writeFileToOs(os, new File(fileOut));
			os.flush();
			LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_download_succeed"), "0", "1",
					"logmanagement.funcmodule_mine", 0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		} catch (IOException e) {
			LOGGER.error(e.getMessage(), e);
			LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_download_failed"), "0", "0",
					"logmanagement.funcmodule_mine", 0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		} finally {
			try {
				// The close runs on every path, including the 403 return. A close failure is
				// logged as a download failure even after a complete write.
				os.close();
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
				LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_download_failed"), "0",
						"0", "logmanagement.funcmodule_mine", 0);
				LogServiceFacade.noteDataAnalyseLog(logMessage);
			}
		}
	}
	
	/**
	 * Reports isExist and the resolved filePath, choosing the directory the same way as
	 * downloadKerberosConfFile. filePath is returned even when the name fails isPlainFileName;
	 * isExist is then false.
	 */
	@RequestMapping(value = "/kerberosFileIsExist", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> kerberosFileIsExist(@RequestParam Map<String, Object> param) {
		boolean isExist = false;
		Map<String, Object> map = new HashMap<String, Object>();
		String fileName = (String) param.get("fileName");
		String fileOut = "" ;
		if(fileName.equals("krb5.conf")) {
		    fileOut = MinePathConstantsUtils.getKerberosConfigPath() + File.separator + fileName;
		}else {
			fileOut = MinePathConstantsUtils.getKerberosKeytabFilePath() + File.separator + fileName;
		}
		File file = new File(fileOut);
		if (isPlainFileName(fileName) && file.exists() && file.isFile()) {
			isExist = true;
		}
		map.put("isExist", isExist);
		map.put("filePath", fileOut);
		return map;
	}

	/**
	 * msg is whatever readLogInfo returns. Here status is a Boolean, not a string.
	 */
	@RequestMapping(value = "/getLogInfo", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, String> getLogInfo(@RequestParam Map<String, Object> param) {
		Map map = new HashMap();

		try {
			map.put("status", true);
			map.put("msg", cdl.readLogInfo());
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			map.put("status", false);
			map.put("msg", e.getMessage());
		}

		return map;
	}

	/**
	 * Runs the deployer's site configuration check and returns its result as msg. On failure
	 * status is "false" and the message goes under msgException.
	 */
	@RequestMapping(value = "/verifyHadoopHive", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> verifyHadoopHive(@RequestParam Map<String, Object> param) {
		Map map = new HashMap();

		try {
			map.put("status", "true");
			map.put("msg", cdl.verifySiteConfig());
			LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_valid_hadoop_hive_succeed"),"0", "1", "logmanagement.funcmodule_mine", 0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			map.put("status", "false");
			map.put("msgException", e.getMessage());
			LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_valid_hadoop_hive_failed"),"0", "0", "logmanagement.funcmodule_mine", 0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		}

		return map;
	}

	@RequestMapping(value = "/fileIsExist", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> fileIsExist(@RequestParam Map<String, Object> param, HttpServletRequest request,
			HttpServletResponse response) {
		boolean isExist = false;
		Map<String, Object> map = new HashMap<String, Object>();
		// The name comes from the request parameter, otherwise from a request attribute, otherwise
		// "". The empty string fails isPlainFileName, so isExist is false.
		String fileToDown = param.get("fileToDown") == null ? request.getAttribute("fileToDown") == null ? ""
				: (String) request.getAttribute("fileToDown") : (String) param.get("fileToDown");

		// hive-site.xml and hbase-site.xml resolve to the Spark conf directory and every other
		// name to the Hadoop conf directory. Names outside hadoopConfigFiles are also accepted by
		// this check.
		String fileOut = MinePathConstantsUtils.getHadoopHomeConf() + File.separator + fileToDown;
		if (fileToDown.equals("hive-site.xml") || fileToDown.equals("hbase-site.xml")) {
			fileOut = MinePathConstantsUtils.getSparkHomeConf() + File.separator + fileToDown;
		}
		File file = new File(fileOut);
		if (isPlainFileName(fileToDown) && file.exists() && file.isFile()) {
			isExist = true;
		}

		map.put("isExist", isExist);
		map.put("filePath", fileOut);

		return map;
	}
	
	/**
	 * Lists candidate version directories. For Hadoop these are the directories beside Hadoop
	 * home, that is, the children of its parent, with Hadoop home itself included. For Hive they
	 * are the directories inside Hive home. For example, Hadoop home /opt/hadoop/h2 with a sibling
	 * /opt/hadoop/h3 gives [h2, h3] in listFiles order. A blank home or an unreadable directory
	 * yields an empty list.
	 */
	@RequestMapping(value = "/getVersionInfo", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getVersionInfo(HttpServletRequest request, HttpServletResponse response) {
		Map<String, Object> map = new HashMap<String, Object>();
		List<String> hadoopVersions = new ArrayList<String>();
		List<String> hiveVersions = new ArrayList<String>();
		String HadoopHome = MinePathConstantsUtils.getHadoop_home();
		if (StringUtils.isNotBlank(HadoopHome)) {
			File hadoopHomeFile = new File(HadoopHome);
			File hadoopFile = hadoopHomeFile.getParentFile();
			File[] hadoopChildFiles = hadoopFile.listFiles();
			if (hadoopChildFiles != null) {
				for (File hadoopChildFile : hadoopChildFiles) {
					if (hadoopChildFile.isDirectory()) {
						hadoopVersions.add(hadoopChildFile.getName());
					}
				}
			}
		}
		String hiveHome = MinePathConstantsUtils.getHive_home();
		if (StringUtils.isNotBlank(hiveHome)) {
			File hiveHomeFile = new File(hiveHome);
			File hiveFile = hiveHomeFile;
			File[] hiveChildFiles = hiveFile.listFiles();
			if (hiveChildFiles != null) {
				for (File hiveChildFile : hiveChildFiles) {
					if (hiveChildFile.isDirectory()) {
						hiveVersions.add(hiveChildFile.getName());
					}
				}
			}
		}
		map.put("hadoopVersions", hadoopVersions);
		map.put("hiveVersions", hiveVersions);

		return map;
	}

	/**
	 * Accepts edited content for a whitelisted site file or for spark-defaults.conf. Site files go
	 * to installHadoopClientByFile, and spark-defaults.conf overwrites the file in the Spark conf
	 * directory. status is false for any other name and on failure; msg is set only on failure.
	 */
	@RequestMapping(value = "/saveParseSiteFile", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> saveParseSiteFile(@RequestParam Map<String, Object> param) {
		Map<String, Object> map = new HashMap<String, Object>();
		List<String> downLoadList = Arrays.asList(hadoopConfigFiles);
		map.put("status", true);

		String fileToDown = (String) param.get("fileName");
		if (!fileToDown.contains("/") && !fileToDown.contains("\\")
				&& (downLoadList.contains(fileToDown) || fileToDown.equals("spark-defaults.conf"))) {
			String fileOut = MinePathConstantsUtils.getHadoopHomeConf() + File.separator + fileToDown;
			if (fileToDown.equals("hive-site.xml") || fileToDown.equals("hbase-site.xml")) {
				fileOut = MinePathConstantsUtils.getSparkHomeConf() + File.separator + fileToDown;
			} else if (fileToDown.equals("spark-defaults.conf")) {
				fileOut = MinePathConstantsUtils.getSparkHomeConf() + File.separator + fileToDown;
			}
			try {
				String xmlStr = (String) param.get("xmlStr");
				if (downLoadList.contains(fileToDown)) {
					// getBytes without a charset uses the platform default encoding, as does the
					// write of spark-defaults.conf below, so the bytes depend on the JVM's
					// encoding.
					cdl.installHadoopClientByFile(fileToDown, xmlStr.getBytes());
				} else if (fileToDown.equals("spark-defaults.conf")) {
					// Opening the stream truncates the file. try-with-resources closes it even if
					// the write throws.
					try (FileOutputStream fos = new FileOutputStream(fileOut);) {
						org.apache.commons.io.IOUtils.write(xmlStr, fos);
					}
				}
				LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_update_xml_succeed"),"0", "1", "logmanagement.funcmodule_mine", 0);
				LogServiceFacade.noteDataAnalyseLog(logMessage);
			} catch (Throwable e) {
				LOGGER.error(e.getMessage(), e);
				map.put("status", false);
				map.put("msg", e.getMessage());
				LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_update_xml_failed"),"0", "0", "logmanagement.funcmodule_mine", 0);
				LogServiceFacade.noteDataAnalyseLog(logMessage);
			}
			return map;
		}
		map.put("status", false);
		return map;
	}

	/**
	 * Returns the parsed spark-defaults as Properties, which becomes the JSON body.
	 */
	@RequestMapping(value = "/parseSparkDefaults", method = RequestMethod.POST)
	@ResponseBody
	public Properties ParseSparkDefaults() {
		return MinePathConstantsUtils.parseSparkDefaults();
	}

	/**
	 * Returns the spark.yarn.jars value from spark-defaults, or null when the key is absent.
	 */
	@RequestMapping(value = "/getUploadJarPath", method = RequestMethod.POST)
	@ResponseBody
	public String getUploadJarPath() {
		Properties sparkPro = MinePathConstantsUtils.parseSparkDefaults();
		return sparkPro.getProperty("spark.yarn.jars");
	}

	/**
	 * Returns a whitelisted site file as one string with tabs and line feeds removed. For example
	 * "<a>\n\t<b/>\n</a>" becomes "<a><b/></a>". Carriage returns and spaces stay, and the file is
	 * decoded with the platform charset. A rejected name gets 403; a read failure returns null
	 * with a normal status.
	 */
	@RequestMapping(value = "/readAndParseSiteFile", method = RequestMethod.POST)
	@ResponseBody
	public String readAndParseSiteFile(@RequestParam Map<String, Object> param, HttpServletRequest request,
			HttpServletResponse response) {
		List<String> downLoadList = Arrays.asList(hadoopConfigFiles);
		String fileToDown = (String) param.get("fileName");
		if (!fileToDown.contains("/") && !fileToDown.contains("\\") && downLoadList.contains(fileToDown)) {
			String fileOut = MinePathConstantsUtils.getHadoopHomeConf() + File.separator + fileToDown;
			if (fileToDown.equals("hive-site.xml") || fileToDown.equals("hbase-site.xml")) {
				fileOut = MinePathConstantsUtils.getSparkHomeConf() + File.separator + fileToDown;
			}
			try (FileInputStream fis = new FileInputStream(fileOut);) {
				String rs = org.apache.commons.io.IOUtils.toString(fis);
				rs = rs.replace("\t", "").replace("\n", "");
				LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_parse_xml_succeed"),"0", "1", "logmanagement.funcmodule_mine", 0);
				LogServiceFacade.noteDataAnalyseLog(logMessage);
				return rs;
			} catch (Throwable e) {
				LOGGER.error(e.getMessage(), e);
				LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_parse_xml_failed"),"0", "0", "logmanagement.funcmodule_mine", 0);
				LogServiceFacade.noteDataAnalyseLog(logMessage);
				return null;
			}
		}
		response.setStatus(403);
		return null;
	}

	/**
	 * Sends a whitelisted site file as a text attachment and answers any other name with 403. Only
	 * the response stream carries output.
	 */
	@RequestMapping(value = "/downloadSiteFile", method = RequestMethod.POST)
	@ResponseBody
	public void downloadLog(@RequestParam Map<String, Object> param, HttpServletRequest request,
			HttpServletResponse response) {
		OutputStream os = null;
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			List<String> downLoadList = Arrays.asList(hadoopConfigFiles);
			os = response.getOutputStream();
			map.put("status", true);
			String fileToDown = param.get("fileToDown") == null ? request.getAttribute("fileToDown") == null ? ""
					: (String) request.getAttribute("fileToDown") : (String) param.get("fileToDown");
			if (!fileToDown.contains("/") && !fileToDown.contains("\\") && downLoadList.contains(fileToDown)) {
				// reset clears any headers and buffered content already on the response before the
				// attachment headers are set.
				response.reset();
				String attachement = IOUtils.encodeFileName(fileToDown, request);
				response.setHeader("Content-disposition", "attachment;" + attachement);
				response.setContentType("text/plain;charset=utf-8");

				String fileOut = MinePathConstantsUtils.getHadoopHomeConf() + File.separator + fileToDown;

				if (fileToDown.equals("hive-site.xml") || fileToDown.equals("hbase-site.xml")) {
					fileOut = MinePathConstantsUtils.getSparkHomeConf() + File.separator + fileToDown;
				}
				File file = new File(fileOut);
				// If a whitelisted file is absent, the client still gets the attachment headers
				// and an empty body, and the download is logged as a success.
				if (file.exists() && file.isFile()) {
					com.valdarex.tempo.mine.jobproxy.utils.FileUtils.writeFileToOs(os, file);
				}
				os.flush();
				LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_download_xml_succeed"),"0", "1", "logmanagement.funcmodule_mine", 0);
				LogServiceFacade.noteDataAnalyseLog(logMessage);
			} else {
				response.setStatus(403);
			}
		} catch (Throwable e) {
			LOGGER.error(e.getMessage(), e);
			map.put("status", false);
			map.put("msg", e.getMessage());
			LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_download_xml_failed"),"0", "0", "logmanagement.funcmodule_mine", 0);
			LogServiceFacade.noteDataAnalyseLog(logMessage);
		} finally {
			try {
				os.close();
			} catch (IOException e) {
				LOGGER.error(e.getMessage(), e);
				LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_download_xml_failed"),"0", "0", "logmanagement.funcmodule_mine", 0);
				LogServiceFacade.noteDataAnalyseLog(logMessage);
			}
		}

	}

	/**
	 * Loads the i18n entries of the "deployer" module for the index view.
	 */
	private Map<String, Object> loadi18nPlugins(HttpServletRequest request) {
		Map<String, Object> i18ns = I18nUtils.listI18n(request, new String[] { "deployer" });
		return i18ns;
	}

	/**
	 * Saves only the site file name parameters that are present and non-null, each under its own
	 * *_site_file_name key. An omitted parameter keeps its stored value.
	 */
	@RequestMapping(value = "/updateHadoopConfigFilesName", method = RequestMethod.POST)
	@ResponseBody
	public void updatehadoopConfigFiles(@RequestParam Map<String, Object> param, HttpServletRequest request) {	
		Map<String, String> mineParamConfig = new HashMap<String, String>();	

		if (param.get("coreSiteFileName") != null) {
			String coreSiteFileName = MapUtils.getString(param, "coreSiteFileName", null);
			mineParamConfig.put("tempo_mine_core_site_file_name", coreSiteFileName);
		}
		if (param.get("hdfsSiteFileName") != null) {
			String hdfsSiteFileName = MapUtils.getString(param, "hdfsSiteFileName", null);
			mineParamConfig.put("tempo_mine_hdfs_site_file_name", hdfsSiteFileName);
		}
		if (param.get("yarnSiteFileName") != null) {
			String yarnSiteFileName = MapUtils.getString(param, "yarnSiteFileName", null);
			mineParamConfig.put("tempo_mine_yarn_site_file_name", yarnSiteFileName);
		}
		if (param.get("hiveSiteFileName") != null) {
			String hiveSiteFileName = MapUtils.getString(param, "hiveSiteFileName", null);
			mineParamConfig.put("tempo_mine_hive_site_file_name", hiveSiteFileName);
		}
		if (param.get("hbaseSiteFileName") != null) {
			String hbaseSiteFileName = MapUtils.getString(param, "hbaseSiteFileName", null);
			mineParamConfig.put("tempo_mine_hbase_site_file_name", hbaseSiteFileName);
		}
		
		saveMineParamConfig(mineParamConfig);
	}

	/**
	 * Validates and saves platform parameters. Returns "" on success; a localized message plus
	 * "\n" for the first missing required field; or null when an HBase or Hive XML update throws.
	 * An early return comes before saveMineParamConfig, so no parameter from the request is
	 * persisted, although changes already made, such as setLocalIp or Spark config updates,
	 * remain.
	 */
	@RequestMapping(value = "/updatePlatformConfig", method = RequestMethod.POST)
	@ResponseBody
	public String updatePlatformConfig(@RequestParam Map<String, Object> param, HttpServletRequest request) {
		Map<String, String> mineParamConfig = new HashMap<String, String>();
		String info = "";	
		String masterType = MapUtils.getString(param, "masterType", null);
		mineParamConfig.put("tempo_mine_server_master_type", masterType);
		// merit-process skips every required-field check and saves a smaller set of keys, with no
		// Hadoop, Kerberos or TensorFlow keys.
		if (masterType.equals("merit-process")) {
			String localIp = MapUtils.getString(param, "localIp", null);
			mineParamConfig.put("tempo_mine_local_ip", localIp);
			// setLocalIp takes effect at once, before and independently of the save at the end.
			NetWorkUtils.setLocalIp(localIp);
			
			String driverCpu = MapUtils.getString(param, "driverCpu", null);			
			mineParamConfig.put("tempo_driver_cpu", driverCpu);
			String manageMemory = MapUtils.getString(param, "manageMemory", null);			
			mineParamConfig.put("tempo_manage_memory", manageMemory);
			
			String modelPath = MapUtils.getString(param, "modelPath", null);
			mineParamConfig.put("tempo_mine_hdfs_model_path", modelPath);
			
			String checkpointPath = MapUtils.getString(param, "checkpointPath", null);
			mineParamConfig.put("tempo_mine_checkpoint_cache_path", checkpointPath);
			
			String localcpuThreshold = MapUtils.getString(param, "localcpuThreshold", null);
			mineParamConfig.put("mine_local_cpu_threshold", localcpuThreshold);
			
			String localmemThreshold = MapUtils.getString(param, "localmemThreshold", null);
			mineParamConfig.put("mine_local_mem_threshold", localmemThreshold);
			
			String sparkContextMode = MapUtils.getString(param, "sparkContextMode", null);
			mineParamConfig.put("tempo_mine_sparkcontext_mode", sparkContextMode);
			
			String sparkUiPort = MapUtils.getString(param, "sparkUiPort", null);
			mineParamConfig.put("tempo_mine_spark_ui_port", sparkUiPort);

			String rServerPort = MapUtils.getString(param, "rServerPort", null);
			mineParamConfig.put("rServerPort", rServerPort);
			
		} else {
			String localIp = MapUtils.getString(param, "localIp", null);
			mineParamConfig.put("tempo_mine_local_ip", localIp);
			NetWorkUtils.setLocalIp(localIp);
			
			String hadoopUserName = MapUtils.getString(param, "hadoopUserName", null);
			// Required in this branch and checked in this order: Hadoop user name, then Hadoop
			// override mode, then Hive override mode.
			if(StringUtils.isBlank(hadoopUserName)){
				return info+I18nUtils.getMineI18nValue("deployer_param_hadoop_name")+"\n";
			}
			mineParamConfig.put("tempo_mine_hadoop_user_name", hadoopUserName);

			String bHadoopOverride = MapUtils.getString(param, "bHadoopOverride", null);
			if(StringUtils.isBlank(bHadoopOverride)){
				return info+I18nUtils.getMineI18nValue("deployer_param_hadoop_version")+"\n";
			}
			mineParamConfig.put("tempo_mine_hadoop_version_override_mode", bHadoopOverride);

			String bHiveOverride = MapUtils.getString(param, "bHiveOverride", null);
			if(StringUtils.isBlank(bHiveOverride)){
				return info+I18nUtils.getMineI18nValue("deployer_param_hive_version")+"\n";
			}
			mineParamConfig.put("tempo_mine_hive_version_override_mode", bHiveOverride);

			
			String hiveVersion = MapUtils.getString(param, "hiveVersion", null);
			mineParamConfig.put("tempo_mine_hive_version",hiveVersion);

			String hadoopVersion = MapUtils.getString(param, "hadoopVersion", null);
			mineParamConfig.put("tempo_mine_hadoop_version",hadoopVersion);


			// openTensorflow defaults to "0" here when missing. Only "1" adds the TensorFlow
			// checks, and each missing path returns at once with its own message.
			String openTensorflow = MapUtils.getString(param, "openTensorflow", "0");
			mineParamConfig.put("tempo_open_tensorflow", openTensorflow);
			
			if(openTensorflow.equals("1")) {
				//开启
				String tensorflowPredictPath = MapUtils.getString(param, "tensorflowPredictPath", null);
				if(StringUtils.isBlank(tensorflowPredictPath)){
					return info+I18nUtils.getMineI18nValue("deployer_param_tensorflow_predict_path")+"\n";
				}
				mineParamConfig.put("tempo_mine_tensorflow_predict_path", tensorflowPredictPath);
				
				String tensorboardPath = MapUtils.getString(param, "tensorboardPath", null);
				if(StringUtils.isBlank(tensorboardPath)){
					return info+I18nUtils.getMineI18nValue("deployer_param_tensorboard_path")+"\n";
				}
				mineParamConfig.put("tempo_mine_tensorboard_path", tensorboardPath);
				
				String tensorflowTraindataPath = MapUtils.getString(param, "tensorflowTraindataPath", null);
				if(StringUtils.isBlank(tensorflowTraindataPath)){
					return info+I18nUtils.getMineI18nValue("deployer_param_tensorflow_train_data_path")+"\n";
				}
				mineParamConfig.put("tempo_mine_tensorflow_traindata_path", tensorflowTraindataPath);
				
				String tensorflowCodePath = MapUtils.getString(param, "tensorflowCodePath", null);
				if(StringUtils.isBlank(tensorflowCodePath)){
					return info+I18nUtils.getMineI18nValue("deployer_param_tensorflow_custom_code_path")+"\n";
				}
				mineParamConfig.put("tempo_mine_tensorflow_code_path", tensorflowCodePath);
				
				String tensorflowShellSubmitPath = MapUtils.getString(param, "tensorflowShellSubmitPath", null);
				if(StringUtils.isBlank(tensorflowShellSubmitPath)){
					return info+I18nUtils.getMineI18nValue("deployer_param_tensorflow_local_jiaoben_path")+"\n";
				}
				mineParamConfig.put("tempo_mine_tensorflow_shell_submit_path", tensorflowShellSubmitPath);
				
				String tensorflowSparkFilePath = MapUtils.getString(param, "tensorflowSparkFilePath", null);
				if(StringUtils.isBlank(tensorflowSparkFilePath)){
					return info+I18nUtils.getMineI18nValue("deployer_param_tensorflow_code_path")+"\n";
				}
				mineParamConfig.put("tempo_mine_tensorflow_spark_file_path", tensorflowSparkFilePath);
				
				String tensorflowSparkLocalHomePath = MapUtils.getString(param, "tensorflowSparkLocalHomePath", null);
				if(StringUtils.isBlank(tensorflowSparkLocalHomePath)){
					return info+I18nUtils.getMineI18nValue("deployer_param_tensorflow_spark_home_path")+"\n";
				}
				mineParamConfig.put("tempo_mine_tensorflow_spark_local_home_path", tensorflowSparkLocalHomePath);
				
				String tensorflowSparkHdfsHomePath = MapUtils.getString(param, "tensorflowSparkHdfsHomePath", null);
				if(StringUtils.isBlank(tensorflowSparkHdfsHomePath)){
					return info+I18nUtils.getMineI18nValue("deployer_param_tensorflow_spark_yarn_path")+"\n";
				}
				mineParamConfig.put("tempo_mine_tensorflow_spark_hdfs_home_path", tensorflowSparkHdfsHomePath);
				
				String tensorflowShellSubmitHdfsPath = MapUtils.getString(param, "tensorflowShellSubmitHdfsPath", null);
				if(StringUtils.isBlank(tensorflowShellSubmitHdfsPath)){
					return info+I18nUtils.getMineI18nValue("deployer_param_tensorflow_yarn_jiaoben_path")+"\n";
				}
				mineParamConfig.put("tempo_mine_tensorflow_shell_submit_hdfs_path", tensorflowShellSubmitHdfsPath);
				
				String tensorflowPythonHdfsPath = MapUtils.getString(param, "tensorflowPythonHdfsPath", null);
				if(StringUtils.isBlank(tensorflowPythonHdfsPath)){
					return info+I18nUtils.getMineI18nValue("deployer_param_tensorflow_yarn_python_path")+"\n";
				}
				mineParamConfig.put("tempo_mine_tensorflow_python_hdfs_path", tensorflowPythonHdfsPath);
				
				String tensorflowQueueName = MapUtils.getString(param, "tensorflowQueueName", null);
				if(StringUtils.isBlank(tensorflowQueueName)){
					return info+I18nUtils.getMineI18nValue("deployer_param_tensorflow_renwu_queue_name")+"\n";
				}
				mineParamConfig.put("tempo_mine_tensorflow_queue_name", tensorflowQueueName);
				
				String tensorflowOverrideMode = MapUtils.getString(param, "tensorflowOverrideMode", null);
				if(StringUtils.isBlank(tensorflowOverrideMode)){
					return info+I18nUtils.getMineI18nValue("deployer_param_tensorflow_override_mode")+"\n";
				}
				mineParamConfig.put("tempo_mine_tensorflow_override_mode", tensorflowOverrideMode);
			}
			
			
			String jobQueueName = MapUtils.getString(param, "jobQueueName", null);
			mineParamConfig.put("tempo_mine_job_queue_name", jobQueueName);
			
			String kerberos = MapUtils.getString(param, "kerberos", "false");
			mineParamConfig.put("tempo_hadoop_kerberos_enabled", kerberos);
			
			// Boolean.valueOf is true only for "true", ignoring case, so any other value means
			// Kerberos is off. When Kerberos is off and the master type starts with "yarn", the
			// deployer's Spark Kerberos settings are disabled immediately.
			boolean useK = Boolean.valueOf(kerberos);
			if (!useK) {
				if (masterType.startsWith("yarn")) {
					cdl.disableSparkConfigKerberos();
				}
			}
			
			String hdfsRootPath = MapUtils.getString(param, "hdfsRootPath", null);
			mineParamConfig.put("tempo_mine_hdfs_path", hdfsRootPath);
			
			String driverCpu = MapUtils.getString(param, "driverCpu", null);			
			mineParamConfig.put("tempo_driver_cpu", driverCpu);
			String manageMemory = MapUtils.getString(param, "manageMemory", null);			
			mineParamConfig.put("tempo_manage_memory", manageMemory);
			String exeProcessNum = MapUtils.getString(param, "exeProcessNum", null);			
			mineParamConfig.put("tempo_exe_processnum", exeProcessNum);	
			
			String totalExecutorCores = MapUtils.getString(param, "totalExecutorCores", null);			
			mineParamConfig.put("tempo_total_executorcores", totalExecutorCores);
			String executorMemory = MapUtils.getString(param, "executorMemory", null);			
			mineParamConfig.put("tempo_executor_memory", executorMemory);
			String localcpuThreshold = MapUtils.getString(param, "localcpuThreshold", null);			
			mineParamConfig.put("mine_local_cpu_threshold", localcpuThreshold);	
			
			String localmemThreshold = MapUtils.getString(param, "localmemThreshold", null);			
			mineParamConfig.put("mine_local_mem_threshold", localmemThreshold);
			
			String flowxmlPath = MapUtils.getString(param, "flowxmlPath", null);			
			mineParamConfig.put("tempo_mine_yarn_hdfs_flow_xml_path", flowxmlPath);
			
			String databankfilePath = MapUtils.getString(param, "databankfilePath", null);			
			mineParamConfig.put("tempo_mine_yarn_hdfs_flow_databank_file_path", databankfilePath);
			
			String sparkContextMode = MapUtils.getString(param, "sparkContextMode", null);
			mineParamConfig.put("tempo_mine_sparkcontext_mode", sparkContextMode);
			
			String sparkUiPort = MapUtils.getString(param, "sparkUiPort", null);
			mineParamConfig.put("tempo_mine_spark_ui_port", sparkUiPort);

			String rServerPort = MapUtils.getString(param, "rServerPort", null);
			mineParamConfig.put("rServerPort", rServerPort);

			String checkpointPath = MapUtils.getString(param, "checkpointPath", null);			
			mineParamConfig.put("tempo_mine_checkpoint_cache_path", checkpointPath);
			
			String modelPath = MapUtils.getString(param, "modelPath", null);			
			mineParamConfig.put("tempo_mine_hdfs_model_path", modelPath);
			
			String hdfsPrincipal = MapUtils.getString(param, "hdfsPrincipal", null);			
			mineParamConfig.put("tempo_hadoop_kerberos_principal", hdfsPrincipal);
			// With Kerberos on and an HDFS principal given, spark.yarn.principal is updated.
			// spark.yarn.keytab is also updated when a keytab path is already loaded; that path
			// comes from properties already in LoadProperties, not from this request.
			if (StringUtils.isNotBlank(hdfsPrincipal) && useK) {
				Map params = new HashMap();	
				params.put("spark.yarn.principal", hdfsPrincipal);
				if (LoadProperties.getPro("tempo_hadoop_kerberos_keytab_file_path") != null) {
					params.put("spark.yarn.keytab", cdl.toPathByOS(LoadProperties.getPro("tempo_hadoop_kerberos_keytab_file_path")));
				}
				cdl.updateSparkConfig(params,"update yarn kerberos config");
			}
			
			String hivePrincipal = MapUtils.getString(param, "hivePrincipal", null);			
			mineParamConfig.put("tempo_hive_kerberos_principal", hivePrincipal);
			// The Hive and HBase principals both go through updateHbaseConfigXML, each in a
			// separate call with its own key. A DocumentException logs a failure and returns null
			// before anything is saved.
			if (StringUtils.isNotBlank(hivePrincipal)) {
				try {
					Map<String, String> p = new HashMap<>();
					p.put("tempo.hive.kerberos.principal", hivePrincipal);
					cdl.updateHbaseConfigXML(p);	
				} catch (DocumentException e) {
					e.printStackTrace();
					LogMessage logMessage = new LogMessage(
							I18nUtils.getMineI18nValue("log_deployer_save_mine_param_failed"), "0", "0",
							"logmanagement.funcmodule_mine", 0);
					LogServiceFacade.noteDataAnalyseLog(logMessage);
					return null;
				}
			}
			
			String yarnPrincipal = MapUtils.getString(param, "yarnPrincipal", null);			
			mineParamConfig.put("tempo_yarn_kerberos_principal", yarnPrincipal);
			
			String hbasePrincipal = MapUtils.getString(param, "hbasePrincipal", null);			
			mineParamConfig.put("tempo_hbase_kerberos_principal", hbasePrincipal);
			if (StringUtils.isNotBlank(hbasePrincipal)) {
				try {
					Map<String, String> p = new HashMap<>();
					p.put("tempo.hbase.kerberos.principal", hbasePrincipal);
					cdl.updateHbaseConfigXML(p);	
				} catch (DocumentException e) {
					e.printStackTrace();
					LogMessage logMessage = new LogMessage(
							I18nUtils.getMineI18nValue("log_deployer_save_mine_param_failed"), "0", "0",
							"logmanagement.funcmodule_mine", 0);
					LogServiceFacade.noteDataAnalyseLog(logMessage);
					return null;
				}
			}
		}
		// Parameters are persisted first, then the version info file is written, then the R server
		// port goes into the env script. The last two steps each handle their own IO errors.
		saveMineParamConfig(mineParamConfig);
		saveVersionInfo(request,mineParamConfig);
		saveRSeverPort(mineParamConfig);
		LogMessage logMessage = new LogMessage(I18nUtils.getMineI18nValue("log_deployer_save_mine_param_succeed"), "0", "1",
				"logmanagement.funcmodule_mine", 0);
		LogServiceFacade.noteDataAnalyseLog(logMessage);
		return info;
	}

	

	/**
	 * Rewrites the env_utils script in the bin/utils directory under the home path from
	 * MinePathConstantsUtils. Lines containing RSERVER_PORT are dropped and one assignment is
	 * appended at the end: "export" off Windows, "set" on Windows. For example, port "6311" gives
	 * "export RSERVER_PORT=6311". Nothing happens if the script is absent; IO errors are printed
	 * and ignored.
	 */
	private void saveRSeverPort(Map<String, String> param) {
		String tempoHome = MinePathConstantsUtils.getTempoHome();
		String envUtilsFilePath = tempoHome+ File.separator + "bin" + File.separator + "utils" + File.separator;
		if(OsUtils.isWindows()){
			envUtilsFilePath += "env_utils.bat";
		} else {
			envUtilsFilePath += "env_utils.sh";
		}
		File envUtilsFile = new File(envUtilsFilePath);
		if(envUtilsFile.exists()){
			String rServerPort = param.get("rServerPort");
			try {
				List<String> lines  = FileUtils.readLines(envUtilsFile);
				List<String> newLines  = new ArrayList<String>();
				for (String line : lines) {
					// The match is by substring, so any line that mentions RSERVER_PORT, such as a
					// comment or a line that uses the variable, is removed too.
					if (line.contains("RSERVER_PORT")) {
						continue;
					}
					newLines .add(line);
				}
				String newLine = "export RSERVER_PORT=" + rServerPort;
				if(OsUtils.isWindows()){
					newLine = "set RSERVER_PORT=" + rServerPort;
				}
				
				newLines.add(newLine);
				// writeLines ends each line with the platform line separator.
				FileUtils.writeLines(envUtilsFile, newLines);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes a properties file in the web app's classes directory holding the Hive and Hadoop
	 * versions and the override modes found in param. Opening the FileOutputStream truncates the
	 * file, so keys missing from this call disappear from it. Null values are skipped, and the
	 * store comment is the current date.
	 */
	private void saveVersionInfo(HttpServletRequest request, Map<String, String> param) {
		String versionPath = request.getSession().getServletContext().getRealPath("/WEB-INF/classes") + File.separator + "mine-bigdata-component-version.properties";
		File versionFile = new File(versionPath);
		if (!versionFile.exists()) {
			try {
				versionFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (versionFile.exists()) {
			Properties prop = new Properties();
			OutputStream fs = null;
			try {
				fs = new FileOutputStream(versionFile);
				if (param.get("tempo_mine_hive_version") != null) {
					prop.setProperty("tempo_mine_hive_version", param.get("tempo_mine_hive_version"));
				}
				if (param.get("tempo_mine_hadoop_version") != null) {
					prop.setProperty("tempo_mine_hadoop_version", param.get("tempo_mine_hadoop_version"));
				}
				if (param.get("tempo_mine_hive_version") != null) {
					prop.setProperty("tempo_mine_hive_version", param.get("tempo_mine_hive_version"));
				}
				if (param.get("tempo_mine_hadoop_version_override_mode") != null) {
					prop.setProperty("tempo_mine_hadoop_version_override_mode", param.get("tempo_mine_hadoop_version_override_mode"));
				}
				if (param.get("tempo_mine_hive_version_override_mode") != null) {
					prop.setProperty("tempo_mine_hive_version_override_mode", param.get("tempo_mine_hive_version_override_mode"));
				}
				prop.store(fs, new Date().toString());
				fs.flush();
				fs.close();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				org.apache.commons.io.IOUtils.closeQuietly(fs);
			}
		}
	}

	/**
	 * Saves each pair in two places: as a ConfigBean in the "mine" group through configService,
	 * and in LoadProperties, so later reads in this process, such as getParams, see the value at
	 * once. A null or empty map is ignored; null values are passed through unchanged.
	 */
	private void saveMineParamConfig(Map<String, String> mineParamConfig) {
		if(mineParamConfig != null && mineParamConfig.size() > 0){			
			Set<String> keySet = mineParamConfig.keySet();
			for (String key : keySet) {
				String value = mineParamConfig.get(key);
				ConfigBean config = new ConfigBean("mine", key, value);
				configService.saveOrUpdate(config);
				LoadProperties.setPro(key, value);			
			}
		}
	}

	@RequestMapping(value = "/getParams", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getParams(HttpServletRequest request) {
		// Builds the settings form from stored values in LoadProperties, with fixed defaults, plus
		// an IP list for the address selector. If listing local addresses fails, the error is
		// logged and the list stays empty.
		Map<String, Object> map = new HashMap<String, Object>();
		ArrayList<String> list = new ArrayList<String>();
		try {
			list = NetWorkUtils.findAllLocalInetAddress();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}
	
		Map<String,String> properties = LoadProperties.getProp();	
		String hadoopUserName = MapUtils.getString(properties, "tempo_mine_hadoop_user_name", MinePathConstantsUtils.getHadoop_user_name());
		String masterType = MapUtils.getString(properties, "tempo_mine_server_master_type", MinePathConstantsUtils.getExecute_way());
		// localIp falls back to NetWorkUtils.localIp() when no value is stored, and to the
		// TEMPO_LOCAL_IP environment variable when it is still blank.
		String localIp = MapUtils.getString(properties, "tempo_mine_local_ip", NetWorkUtils.localIp());
		//如果还是空，使用本地环境配置
		if(localIp == null || localIp.trim().equals("")){
			localIp = System.getenv("TEMPO_LOCAL_IP");
		}
		if(masterType != null && masterType.equals("merit-process")){
			if(localIp == null || localIp.trim().equals("") || localIp.equalsIgnoreCase("null") || list.contains(localIp)){
			}else{
				list.add(0, localIp);
			}
			String recycleIp = "127.0.0.1";
			if(list.contains(recycleIp)){
				list.remove(recycleIp);
				list.add(0,recycleIp);
			}else{
				list.add(0,recycleIp);
			}
		}else{
			//allip里没有本地ip（即使不在tempo所在机器），添加进去，放首个位置
			if(localIp == null || localIp.trim().equals("") || localIp.equalsIgnoreCase("null") || list.contains(localIp)){
				//allip里有，不操作
			}else{
				list.add(0, localIp);
			}
			//把本地ip放在最前面
			list.remove(localIp);
			// With the remove just above, this moves localIp to index 0 whether or not it was
			// already listed. A null localIp becomes a null entry at index 0, which the filter
			// below drops.
			list.add(0,localIp);
		}
		
		// Blank entries and the literal "null" are dropped; for example [null, A, "null"] becomes
		// [A].
		List<String> newIps = new ArrayList<String>();
		for(String ip : list){
			if(StringUtils.isNotBlank(ip) && !ip.equalsIgnoreCase("null")) {
				newIps.add(ip);
				
			}
		}
		for(String ip : newIps){
			System.out.println(ip);
		}
		// Each default below applies only when LoadProperties has no value for the key;
		// MapUtils.getString also returns the default for a null value.
		String hiveVersion = MapUtils.getString(properties, "tempo_mine_hive_version","hive1.1");
		String hadoopVersion = MapUtils.getString(properties, "tempo_mine_hadoop_version","hadoop2.6.0");
		String bHadoopOverride = MapUtils.getString(properties, "tempo_mine_hadoop_version_override_mode","true");
		String bHiveOverride = MapUtils.getString(properties, "tempo_mine_hive_version_override_mode","true");
		
		String jobQueueName = MapUtils.getString(properties, "tempo_mine_job_queue_name", "tempo-queue");
		String kerberos = MapUtils.getString(properties, "tempo_hadoop_kerberos_enabled", "false");

		String hdfsPrincipal = MapUtils.getString(properties, "tempo_hadoop_kerberos_principal", null);
		String hivePrincipal = MapUtils.getString(properties, "tempo_hive_kerberos_principal", null);
		String yarnPrincipal = MapUtils.getString(properties, "tempo_yarn_kerberos_principal", null);
		String hbasePrincipal = MapUtils.getString(properties, "tempo_hbase_kerberos_principal", null);
		
		String krb5Conf = MapUtils.getString(properties, "tempo_kerberos_krb5_file_path", null);
		// Only the part after the last '/' is shown, so "/conf/hdfs.keytab" becomes "hdfs.keytab".
		// A path that uses only backslashes is shown whole.
		if (StringUtils.isNotBlank(krb5Conf)) {
			krb5Conf = krb5Conf.substring(krb5Conf.lastIndexOf("/") + 1);
		}
		String hdfsKeytabPath = MapUtils.getString(properties, "tempo_hadoop_kerberos_keytab_file_path", null);
		if (StringUtils.isNotBlank(hdfsKeytabPath)) {
			hdfsKeytabPath = hdfsKeytabPath.substring(hdfsKeytabPath.lastIndexOf("/") + 1);
		}
		String hiveKeytabPath = MapUtils.getString(properties, "tempo_hive_kerberos_keytab_file_path", null);
		if (StringUtils.isNotBlank(hiveKeytabPath)) {
			hiveKeytabPath = hiveKeytabPath.substring(hiveKeytabPath.lastIndexOf("/") + 1);
		}
		String yarnKeytabPath = MapUtils.getString(properties, "tempo_yarn_kerberos_keytab_file_path", null);
		if (StringUtils.isNotBlank(yarnKeytabPath)) {
			yarnKeytabPath = yarnKeytabPath.substring(yarnKeytabPath.lastIndexOf("/") + 1);
		}
		String hbaseKeytabPath = MapUtils.getString(properties, "tempo_hbase_kerberos_keytab_file_path", null);
		if (StringUtils.isNotBlank(hbaseKeytabPath)) {
			hbaseKeytabPath = hbaseKeytabPath.substring(hbaseKeytabPath.lastIndexOf("/") + 1);
		}
		
		String hdfsRootPath = MapUtils.getString(properties, "tempo_mine_hdfs_path", "/user/hdfs");
		
		String modelPath = MapUtils.getString(properties, "tempo_mine_hdfs_model_path", "/user/valdarex/tempo/mine/models");
		String checkpointPath = MapUtils.getString(properties, "tempo_mine_checkpoint_cache_path", "/user/valdarex/tempo/mine/checkpointcache");
		
		String flowxmlPath = MapUtils.getString(properties, "tempo_mine_yarn_hdfs_flow_xml_path", "/user/valdarex/tempo/mine/flowXMLFiles");
		String databankfilePath = MapUtils.getString(properties, "tempo_mine_yarn_hdfs_flow_databank_file_path", "/user/valdarex/tempo/mine/databank");
		
		String driverCpu = MapUtils.getString(properties, "tempo_driver_cpu", "2");
		String manageMemory = MapUtils.getString(properties, "tempo_manage_memory", "2");
		String exeProcessNum = MapUtils.getString(properties, "tempo_exe_processnum", "1");
		String totalExecutorCores = MapUtils.getString(properties, "tempo_total_executorcores", "1");
		String executorMemory = MapUtils.getString(properties, "tempo_executor_memory", "1");
		String localcpuThreshold = MapUtils.getString(properties, "mine_local_cpu_threshold", "90");
		String localmemThreshold = MapUtils.getString(properties, "mine_local_mem_threshold", "90");
		
		String tensorflowPredictPath = MapUtils.getString(properties, "tempo_mine_tensorflow_predict_path", "hdfs:///user/valdarex/tempo/mine/tensorflowpredict");
		String tensorboardPath = MapUtils.getString(properties, "tempo_mine_tensorboard_path", "hdfs:///user/valdarex/tempo/mine/tensorboard");
		String tensorflowTraindataPath = MapUtils.getString(properties, "tempo_mine_tensorflow_traindata_path", "hdfs:///user/valdarex/tempo/mine/tensorflowtraindata");
		String tensorflowCodePath = MapUtils.getString(properties, "tempo_mine_tensorflow_code_path", "hdfs:///user/valdarex/tempo/mine/tensorflowcode");
		String tensorflowShellSubmitPath = MapUtils.getString(properties, "tempo_mine_tensorflow_shell_submit_path", "/home/hdfs/TF/tf_submit.sh");
		String tensorflowSparkFilePath = MapUtils.getString(properties, "tempo_mine_tensorflow_spark_file_path", "hdfs:///user/valdarex/tempo/mine/tensorflowsparkfile/tensorflowspark.py");
		String tensorflowSparkLocalHomePath = MapUtils.getString(properties, "tempo_mine_tensorflow_spark_local_home_path", "/home/hdfs/TF/spark-2.1.0-bin-hadoop2.6");
		String tensorflowSparkHdfsHomePath = MapUtils.getString(properties, "tempo_mine_tensorflow_spark_hdfs_home_path", "hdfs:///user/valdarex/tempo/mine/tensorflowsparkfile/spark-2.1.0-bin-hadoop2.6.zip");
		String tensorflowShellSubmitHdfsPath = MapUtils.getString(properties, "tempo_mine_tensorflow_shell_submit_hdfs_path", "hdfs:///user/valdarex/tempo/mine/tensorflowsparkfile/tf_submit.sh");
		String tensorflowPythonHdfsPath = MapUtils.getString(properties, "tempo_mine_tensorflow_python_hdfs_path", "hdfs:///user/valdarex/tempo/mine/tensorflowsparkfile/Python.zip");
		String tensorflowQueueName = MapUtils.getString(properties, "tempo_mine_tensorflow_queue_name", "default");
		String tensorflowOverrideMode = MapUtils.getString(properties, "tempo_mine_tensorflow_override_mode", "true");
		
		//获取sparkcontext模式，merit-process时默认为true
		String sparkContextModeDefault = "false";
		if(masterType != null && masterType.equals("merit-process")){
			sparkContextModeDefault = "true";
		}
		String sparkContextMode = MapUtils.getString(properties,"tempo_mine_sparkcontext_mode",sparkContextModeDefault);
		
		String coreSiteFileName = MapUtils.getString(properties, "tempo_mine_core_site_file_name", null);
		String hdfsSiteFileName = MapUtils.getString(properties, "tempo_mine_hdfs_site_file_name", null);
		String yarnSiteFileName = MapUtils.getString(properties, "tempo_mine_yarn_site_file_name", null);
		String hiveSiteFileName = MapUtils.getString(properties, "tempo_mine_hive_site_file_name", null);
		String hbaseSiteFileName = MapUtils.getString(properties, "tempo_mine_hbase_site_file_name", null);
		// Shows "1" when nothing is stored, while updatePlatformConfig treats a missing value as
		// "0".
		String openTensorflow = MapUtils.getString(properties, "tempo_open_tensorflow", "1");		
		String sparkUiPort = MapUtils.getString(properties, "tempo_mine_spark_ui_port", "4040");
		String rServerPort = MapUtils.getString(properties, "rServerPort", "6311");
	
		map.put("ips", newIps);
		map.put("hadoopUserName", hadoopUserName);
		map.put("masterType", masterType);
		map.put("localIp", localIp);
		map.put("hiveVersion", hiveVersion);
		map.put("hadoopVersion", hadoopVersion);
		map.put("jobQueueName", jobQueueName);
		map.put("kerberos", kerberos);
		map.put("hdfsPrincipal", hdfsPrincipal);
		map.put("hivePrincipal", hivePrincipal);
		map.put("yarnPrincipal", yarnPrincipal);
		map.put("hbasePrincipal", hbasePrincipal);
		
		map.put("krb5Conf", krb5Conf);
		map.put("hdfsKeytabPath", hdfsKeytabPath);
		map.put("hiveKeytabPath", hiveKeytabPath);
		map.put("yarnKeytabPath", yarnKeytabPath);
		map.put("hbaseKeytabPath", hbaseKeytabPath);
		
		map.put("hdfsRootPath", hdfsRootPath);
		map.put("driverCpu", driverCpu);
		map.put("manageMemory", manageMemory);
		map.put("exeProcessNum", exeProcessNum);
		map.put("totalExecutorCores", totalExecutorCores);
		map.put("executorMemory", executorMemory);
		map.put("tensorflowPredictPath", tensorflowPredictPath);
		map.put("tensorboardPath", tensorboardPath);
		map.put("tensorflowTraindataPath", tensorflowTraindataPath);
		map.put("tensorflowCodePath", tensorflowCodePath);
		map.put("tensorflowShellSubmitPath", tensorflowShellSubmitPath);
		map.put("tensorflowSparkFilePath", tensorflowSparkFilePath);
		map.put("tensorflowSparkLocalHomePath", tensorflowSparkLocalHomePath);
		map.put("tensorflowSparkHdfsHomePath", tensorflowSparkHdfsHomePath);
		map.put("tensorflowShellSubmitHdfsPath", tensorflowShellSubmitHdfsPath);
		map.put("tensorflowPythonHdfsPath", tensorflowPythonHdfsPath);
		map.put("tensorflowQueueName", tensorflowQueueName);
		map.put("tensorflowOverrideMode", tensorflowOverrideMode);
		
		map.put("modelPath", modelPath);		
		map.put("checkpointPath", checkpointPath);
		map.put("flowxmlPath", flowxmlPath);
		map.put("databankfilePath", databankfilePath);
		
		map.put("bHadoopOverride",bHadoopOverride);
		map.put("bHiveOverride",bHiveOverride);
		
		map.put("sparkContextMode", sparkContextMode);
		
		map.put("coreSiteFileName", coreSiteFileName);
		map.put("hdfsSiteFileName", hdfsSiteFileName);
		map.put("yarnSiteFileName", yarnSiteFileName);
		map.put("hiveSiteFileName", hiveSiteFileName);
		map.put("hbaseSiteFileName", hbaseSiteFileName);
		
		map.put("localcpuThreshold", localcpuThreshold);
		map.put("localmemThreshold", localmemThreshold);
		map.put("openTensorflow", openTensorflow);
		map.put("sparkUiPort", sparkUiPort);
		map.put("rServerPort", rServerPort);

		return map;
	}

	/**
	 * Adds the localized "deployer.casedata_name" entry as dsName to the request parameters, so
	 * buildMineSampleData receives it along with the client's other parameters. success is "true"
	 * or "false"; info carries the message on failure.
	 */
	@RequestMapping(value = "deployCaseData", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, String> deployCaseData(@RequestParam Map<String, Object> param, HttpServletRequest request) {
		Map<String, String> res = new HashMap<String, String>();

		Map<String, Object> i18ns = I18nUtils.listI18n(request, new String[] { "deployer" });

		param.put("dsName", i18ns.get("deployer.casedata_name"));
		try {
			DeployCaseData.buildMineSampleData(param);
			res.put("success", "true");
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			res.put("success", "false");
			res.put("info", e.getMessage());
		}

		return res;
	}

	/*
	 * 删除目录中以minePrefix开头且名称（版本号之前部分）包含于上传文件名中的jar
	 */
	private void compareUpdateVersion(String dir, final String minePrefix, final String oriFileName) throws IOException {
		// createFile creates something only when the path is absent. dir must therefore already
		// exist as a directory, as the createDir calls in the caller ensure, for listFiles to
		// return an array. The result of each delete is ignored.
		File[] deleJars = createFile(dir).listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(minePrefix) && oriFileName.contains(name.split("-")[0]);
			}
		});
		if (deleJars.length > 0) {
			for (File node : deleJars) {
				node.delete();
			}
		}
	}

	/**
	 * Creates an empty file at the path if nothing is there and returns it. An existing file or
	 * directory is returned unchanged. The parent directory must exist, or createNewFile throws
	 * IOException.
	 */
	private File createFile(String sparkTempoJarsDir) throws IOException {
		File f = new File(sparkTempoJarsDir);
		if (!f.exists()) {
			f.createNewFile();
		}
		return f;
	}

	/**
	 * Makes sure a directory exists. If mkdirs fails, for example because a regular file holds the
	 * path, that entry is deleted and mkdirs is tried once more; a file named jars under Spark
	 * home thus becomes an empty jars directory. The result of the second attempt is not checked.
	 */
	private File createDir(String dir) throws IOException {
		File f = new File(dir);
		if (!(f.exists() && f.isDirectory())) {
			if (!f.mkdirs()) {
				f.delete();
				f.mkdirs();
			}
		}
		return f;
	}

}

/*
 * Spring MVC endpoints for the script editor: validating user scripts by running them in debug
 * mode, and listing and reading example code and TensorFlow model code. validate maps the
 * requested language to a session dialect and loads the source lines, input metas and upload
 * parameters into it. It runs the dialect and turns any failure into a localized or
 * pattern-derived message, calling quit once the run ends. Endpoints that read example files build
 * paths under the home directory and use isInside to reject names that resolve outside their base
 * folder. Request parameter maps are returned with files or content added.
 */
package com.valdarex.tempo.mine.cloud.script.controller;

import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.exception.mine.algorithm.OtherException;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.base.utils.ZipFileUtil;
import com.valdarex.tempo.mine.cloud.script.CodeMap;
import com.valdarex.tempo.mine.cloud.script.IBaseScript;
import com.valdarex.tempo.mine.cloud.script.MetaProducer;
import com.valdarex.tempo.mine.cloud.script.ScriptSession;
import com.valdarex.tempo.mine.cloud.script.TensorflowConstant;
import com.valdarex.tempo.mine.operator.datameta.Meta;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IOUtils;
import com.valdarex.tempo.utils.MD5;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Scala, Python, R 脚本解析
 */
@Controller
@RequestMapping(value = "/mine/cloud/script")
public class ScriptController {
	private static Logger LOG = Logger.getLogger(ScriptController.class);

	@SuppressWarnings("unchecked")
	@RequestMapping(value = "/validate", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> validate(String lang, String content, String script, boolean tryrun,String tempUploadInfo) {
		// 输入端数据集元数据
		Map<String, Object> metas = MetaProducer.produce(content);
		List<String> inPorts = MetaProducer.getInPorts(metas);
		List<Object> inValues = MetaProducer.getInValues(metas, inPorts);
		// Splits only on \n, so a \r from Windows line endings stays at the end of each line.
		String[] lineScript = script.split("\n");
		final List<String> source = new ArrayList<>();
		for (String line : lineScript) {
			source.add(line);
		}
		// Only r, scala and java are renamed to their session dialect names; any other value, such
		// as ATTRIBUTE_GEN, goes to ScriptSession.build unchanged and is also what matchException
		// later receives.
		if ("r".equals(lang)) {
			// R
			lang = "r_serve";
		} else if ("scala".equals(lang)) {
			// Scala
			lang = "scala_cmd";
		} else if ("java".equals(lang)) {
			// Java
			lang = "java_cmd";
		}
		IBaseScript dialect = ScriptSession.build(lang).loadSource(source).setInValues(inPorts, inValues)
				.loadMetas(content);
		dialect.putParameter("tryrun", tryrun);
		ObjectMapper objectMapper = new ObjectMapper();
		// A missing or malformed tempUploadInfo is not an error: any parse failure registers null
		// upload parameters and validation continues.
		try {
			List<Map<String,Object>> uploadFileParameters =objectMapper.readValue(tempUploadInfo, List.class);
			dialect.putUploadFileParameters(uploadFileParameters);
		}catch (Exception e1){
			dialect.putUploadFileParameters(null);
		}

		Map<String, Object> result = new HashMap<>();
		result.put("status", true);
		try {
			dialect.runAsDebug();
			Map<String, Meta> outMetas = dialect.getOutMetas();
			result.put("outMetas", outMetas);
			result.put("parameter", dialect.getParameters());
		} catch (OtherException e) {
			String code = e.getCode();
			String message = "";
			if (StringUtils.isNotBlank(code)) {
				message = I18nUtils.getMineI18nValue(code);
			}
			result.put("status", false);
			result.put("message", message);
		} catch (MineException e) {
			String code = e.getCode();
			// Each custom message entry replaces its ${key} placeholder in the localized text,
			// e.g. entry col=age turns "column ${col} missing" into "column age missing"; a blank
			// code leaves the message empty.
			Set<Map.Entry<String, String>> errorMap = e.getCustomMessages().entrySet();
			String message = "";
			if (StringUtils.isNotBlank(code)) {
				message = I18nUtils.getMineI18nValue(code);
			}
			for (Map.Entry<String, String> entry : errorMap) {
				message = message.replace("${" + entry.getKey() + "}", entry.getValue());
			}
			result.put("status", false);
			result.put("message", message);
		} catch (Exception e) {
			LOG.error(e.getMessage(), e);
			String message = "";
			// Attribute_GEN运算符的报错规则
			if(lang.equals("ATTRIBUTE_GEN")){
				String msg = StringUtils.defaultString(e.getMessage());
				// 输入端输入异常
				if(msg.contains("cannot resolve") && msg.contains("given input columns")){
					// The third whitespace-separated token is taken as the column, e.g. "cannot
					// resolve 'age' given input columns: [...]" yields "'age'".
					String[] sarr = msg.split("\\s++");
					String colName = sarr[2];
					message += "输入的数据集不存在列" + colName;
				}else if(msg.contains("cannot resolve") && msg.contains("data type mismatch")){
					// 输出端函数异常
					String[] sarr = msg.split("\\s++");
					String fuse = sarr[2];
					message += "函数" + fuse + "传入的数据类型有误";
				}else if(msg.contains("Undefined function")){
					// 函数不存在
					String[] sarr = msg.split(":");
					String endStr = sarr[sarr.length-1];
					String[] arr = endStr.split("\\.");
					message += "函数" + arr[0] + "不支持";

				}else if(msg.contains("function")){
					// 函数参数输入有误
					String[] sarr = msg.split("function");
					String lastStr=sarr[sarr.length-1];
					String func=lastStr.split(";")[0];
					message += "函数" + func + "参数输入有误";

				}else if(msg.contains("表达式错误，可能是未传入参数，或者选择了不合适的列与表达式")){
					// 表达式错误
					message = msg;
				}else if(msg.contains("SqlUtil$$anonfun$registerUdf$16 cannot be cast to scala.Function2")){
					// 参数输入有误
					message += "参数输入有误";
				}else if(msg.contains("SqlUtil$$anonfun$registerUdf$8 cannot be cast to scala.Function0")){
					// 参数输入有误
					message += "参数输入有误";
				}else if(msg.contains("SqlUtil$$anonfun$registerUdf$16 cannot be cast to scala.Function0")){
					// 参数输入有误
					message += "参数输入有误";
				}else if(msg.contains("if_else is not support nesting")){
					// if_else不支持嵌套
					message += I18nUtils.getMineI18nValue("if_else_nesting");
				}
				message += "，具体异常信息：" + e.getClass().getName() + ": " + e.getMessage() + this.matchException(e, lang);
			}else {
				message = e.getClass().getName() + ": " + e.getMessage();
				message += this.matchException(e, lang);
			}
			result.put("status", false);
			result.put("message", message);
		} finally {
			// quit runs whether the run succeeded or failed; its own errors are only logged, so
			// the result map is still returned.
			try {
				dialect.quit();
			} catch (Exception e) {
				LOG.error(e.getMessage(), e);
			}
		}
		return result;
	}

	/**
	 * 错误信息捕获
	 * @param e 异常
	 * @param lang 脚本语言
	 * @return 附加的错误信息
	 */
	private String matchException(Exception e, String lang) {
		String message = "";
		StackTraceElement[] stack = e.getStackTrace();
		if ("scala".equalsIgnoreCase(lang) || "scala_cmd".equals(lang)) {
			for (int i=0; i<stack.length; i++) {
				StackTraceElement trace = stack[i];
				if (trace.getClassName().startsWith("SparkScriptUuid") &&
						trace.getMethodName().equals("custom")) {
					int line = trace.getLineNumber();
					message += "\n======================\nError Line Number: " + (line - 8);
					return message;
				}
			}
			// scala_cmd runs the code in a child JVM, whose frames come back in the message.
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("at SparkScriptUuid\\w*\\.custom\\(\\w+\\.scala:(\\d+)\\)")
					.matcher(StringUtils.defaultString(e.getMessage()));
			if (m.find()) {
				message += "\n======================\nError Line Number: " + (Integer.parseInt(m.group(1)) - 8);
			}
		} else if ("r_serve".equals(lang)) {
			String ms = e.getMessage();
			// Only a refused connection gets a hint; other R errors add nothing.
			if (ms.contains("Connection refused")) {
				message = ". R service is unavailable";
			}
		}
		return message;
	}

	/**
	 * 列出指定分析下的tensorflow模型文件
	 */
	@RequestMapping(value = "/listTensorflowModels", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String, Object>> listHdfsFiles(@RequestParam String analyseId) throws IOException {
		List<Map<String, Object>> res = new ArrayList<>();
		// Models are grouped per analysis id; if that folder does not exist the endpoint returns
		// an empty list instead of failing.
		String modelparentPath = TensorflowConstant.getTempoMineTensorFlowModelPath() + File.separator + analyseId;
		if (HdfsUtil.pathIsExist(modelparentPath)) {

			res=HdfsUtil.listTensorFlowModelFiles(modelparentPath,TensorflowConstant.getTempoMineTensorFlowCodePath(),false);
		}
		return res;
	}

	/**
	 * 根据训练模型名称读取对应的python代码
	 */
	@RequestMapping(value = "/getPyCodeByTrainModelName", method = RequestMethod.POST)
	@ResponseBody
	public String getPyCodeByTrainModelName(@RequestParam String modelName) throws IOException {
		String content = "";
		// The code folder is keyed by MD5.get of the model name rather than the name itself; a
		// missing file yields an empty string.
		String pyFilePath = TensorflowConstant.getTempoMineTensorFlowCodePath() + "/" + MD5.get(modelName) + "/" + "tensorflowscript.py";
		if (HdfsUtil.pathIsExist(pyFilePath)) {
			content = HdfsUtil.readContentChangeLine(pyFilePath, "UTF-8");
		}
		return content;
	}

	/**
	 * Returns the path of fileName under appdata/tensorflowdata in the home directory, or "" when
	 * the home is unset or the name resolves outside that folder, e.g. "../x.py" gives "".
	 */
	public String getTensorFlowExamplecodeFilePath(String fileName) {
		if (PluginsEnvUtils.getTempoHome() != null && !PluginsEnvUtils.getTempoHome().equals("")) {
			String baseDir = PluginsEnvUtils.getTempoHome() + File.separator + "appdata" + File.separator + "tensorflowdata";
			String filePath = baseDir + File.separator + fileName;
			if (isInside(new File(baseDir), new File(filePath))) {
				return filePath;
			}
		}
		return "";
	}

	/**
	 * Compares normalized absolute paths, so ".." segments are resolved before the prefix test,
	 * and Path.startsWith matches whole name elements, so /a/bc is not inside /a/b. The base
	 * itself counts as outside, which rejects an empty name.
	 */
	private static boolean isInside(File base, File file) {
		Path basePath = base.toPath().toAbsolutePath().normalize();
		Path filePath = file.toPath().toAbsolutePath().normalize();
		return filePath.startsWith(basePath) && !filePath.equals(basePath);
	}

	/**
	 * 新tensorflow下载实例代码
	 */
	@RequestMapping(value = "/downloadTensorflowExamplecode", method = RequestMethod.POST)
	@ResponseBody
	public void downloadTensorflowExamplecode(@RequestParam Map<String, Object> param, HttpServletRequest request,
											  HttpServletResponse response) {
		ServletOutputStream stream = null;
		Map<String, Object> map = new HashMap<String, Object>();
		try {
			stream = response.getOutputStream();
			String fileName = param.get("fileName").toString();
			response.reset();
			String attachement = IOUtils.encodeFileName(fileName, request);
			response.setHeader("Content-disposition", "attachment;" + attachement);
			response.setContentType("text/plain;charset=utf-8");
			// A rejected name gives "", and new File("") does not exist, so the response is then
			// an attachment with no body.
			String fileOut = getTensorFlowExamplecodeFilePath(fileName);
			File file = new File(fileOut);
			if (file != null && file.exists()) {
				if (file.isFile()) {
					ZipFileUtil.copy(fileOut, stream);
				}
			}
			stream.flush();
			map.put("status", true);
		} catch (Throwable e) {
			map.put("status", false);
			map.put("msg", e.getMessage());
		} finally {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 新的tensorflow返回代码列表
	 *
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "/loadTensorflowExamplecodeList", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> loadTensorflowExamplecodeList(@RequestParam Map<String, Object> param) {
		String type = (String) param.get("type");
		String TPath = PluginsEnvUtils.getTempoHome() + File.separator + "appdata" + File.separator + "tensorflowdata";
		File codeFile = new File(TPath);
		if (type != null && codeFile.exists()) {
			final String suffix = CodeMap.get(type);
			String[] names = codeFile.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					// Each name without the suffix is logged as an error, so a folder of mixed
					// files logs one line per other file.
					if (name.endsWith("." + suffix)) {
						return true;
					}
					LOG.error(name + " file's suffix is not " + suffix);
					return false;
				}
			});
			param.put("files", names);
		}
		return param;
	}

	/**
	 * 新Tensorflow获取文件代码
	 *
	 * @param param
	 * @return
	 */
	@RequestMapping(value = "/loadTensorflowExamplecode", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> loadTensorflowExamplecode(@RequestParam Map<String, Object> param) {
		String name = (String) param.get("name");
		String filePath = getTensorFlowExamplecodeFilePath(name);
		File sourceFile = new File(filePath);
		if (sourceFile.exists()) {
			String content = ScriptCommUtil.read(sourceFile.getAbsolutePath());
			param.put("content", content.trim());
		}
		return param;
	}

	@RequestMapping(value = "/listexamples", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> listExamples(@RequestParam Map<String, Object> param) {
		String type = (String) param.get("type");
		String tempoHome = MinePathConstantsUtils.getTempoHome();
		File appdata = new File(tempoHome, "appdata");
		File scriptcode = new File(appdata, "scriptcode");
		File codeFile = new File(scriptcode, type);
		// type is used as a folder name, so isInside is checked before listing; e.g. type "../x"
		// resolves outside scriptcode and no files are added.
		if (type != null && isInside(scriptcode, codeFile) && codeFile.exists()) {
			final String suffix = CodeMap.get(type);
			String[] names = codeFile.list(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.endsWith("." + suffix)) {
						return true;
					} else {
						LOG.error(name + " file's suffix is not " + suffix);
						return false;
					}
				}
			});
			// Each name's bytes in the platform default encoding are decoded as UTF-8; when the
			// default is already UTF-8 the names stay as they were.
			String encoding = System.getProperty("file.encoding");
			try {
				for (int i=0; i<names.length; i++) {
					names[i] = new String(names[i].getBytes(encoding), "utf-8");
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			param.put("files", names);
		}
		return param;
	}

	@RequestMapping(value = "/getcontent", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getContent(@RequestParam Map<String, Object> param) {
		String type = (String) param.get("type");
		String name = (String) param.get("name");
		String tempoHome = MinePathConstantsUtils.getTempoHome();
		File appdata = new File(tempoHome, "appdata");
		File scriptcode = new File(appdata, "scriptcode");
		File codeDir = new File(scriptcode, type);
		File sourceFile = new File(codeDir, name);
		// Both the type folder and the file are checked, so neither type nor name can step out of
		// scriptcode; a missing file leaves param without content.
		if (isInside(scriptcode, codeDir) && isInside(codeDir, sourceFile) && sourceFile.exists()) {
			String content = ScriptCommUtil.read(sourceFile.getAbsolutePath());
			param.put("content", content.trim());
		}
		return param;
	}

	@RequestMapping(value = "/getDemoContent", method = RequestMethod.POST)
	@ResponseBody
	public String detDemoContent() {
		BufferedWriter bw = null;
		String content = "";
		// Reads demo.txt from the classpath; an IOException leaves the empty default content.
		try (java.io.InputStream in = ScriptController.class.getResourceAsStream("/META-INF/resources/demo.txt")) {
			content = org.apache.commons.io.IOUtils.toString(in);
			System.out.println("demoContent2===>" + content.trim());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return content;
	}

}

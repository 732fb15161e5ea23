/*
 * Converts a JSON flow description into a dom4j "process" element, or its XML text, that carries
 * operators, connections and execution parameters. Every entry point funnels into jsonStr2Xml,
 * which turns children into operator elements, connections into connect elements, and
 * runTimeConfig and flowParams into parameter elements. It then appends service and storage path
 * parameters and identity attributes. An operator holding a "process" object recurses through
 * buildFlowElement with isSubProcess set, nesting a complete process element inside that operator.
 * buildFlowXMLWithProcess also copies readmodel files, adjusts writemodel settings, prunes
 * operators that do not lead to "END" and strips cache parameters.
 */
package com.valdarex.tempo.designer.mine.utils;

import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.base.utils.InsightInfoDeEnUtil;
import com.valdarex.tempo.mine.base.utils.MineBaseUtil;
import com.valdarex.tempo.mine.base.utils.OsUtils;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.mine.writemessage.util.ServiceUrlUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.springframework.stereotype.Component;

/**
 * build execute xml utils.
 */
@Component
public class ExecuteUtils {
	private static Logger LOG = Logger.getLogger(ExecuteUtils.class);
	/**
	 * JSON keys on an operator that dynamicCode turns into list elements of dynamic port counts
	 * instead of plain attributes.
	 */
	private static final String INSCOPENUM = "inScopeNum";
	private static final String OUTSCOPENUM = "outScopeNum";
	/**
	 * Keys of each flowParams entry; transFlowParams reads only paramName and paramValue.
	 */
	public static final String FLOW_PARAM_NAME = "paramName";
	public static final String FLOW_PARAM_VALUE = "paramValue";
	public static final String FLOW_PARAM_TYPE = "paramType";
	public static final String FLOW_PARAM_ID = "paramId";
	public static final String FLOW_PARAM_NODETYPE = "nodeType";
	/**
	 * trans json of flow to xml string
	 *
	 * @param flow
	 *            json of flow.
	 * @param flowId
	 *            flow id.
	 * @param analyseId
	 *            analyse id.
	 * @param projectId
	 *            project id.
	 * @param pojectName
	 *            project name.
	 * @param analyseName
	 *            analyse name.
	 * @param exid
	 *            execute id of flow.
	 * @param userName
	 *            user name.
	 * @param userCode
	 *            user id.
	 * @param isJob
	 *            whether the flow is run in a job.
	 * @param locale
	 *
	 * @return XML String.
	 */
	public static String buildFlowXML(String flow, String flowId, String analyseId, String projectId, String pojectName,
			String analyseName, String exid, String userName, String userCode, boolean isJob, String locale) {
		// flow of json to xml source code
		Element xml = buildFlowElement(flow, flowId, analyseId, projectId, pojectName, analyseName, exid, userName,
				userCode, isJob, false, locale);
		// Serializes the whole tree, including nested sub-process elements built for operators
		// that carry a "process" object.
		String genedXML = xml.asXML();
		return genedXML;
	}

    /**
     *  trans json of flow to xml string, run as a job
     * @param flow
     *            json of flow.
     * @param flowId
     *            flow id.
     * @param jobId
     * @param projectId
     *            project id.
     * @param pojectName
     * @param jobName
     * @param exid
     *            execute id of flow.
     * @param userName
     *            user name.
     * @param userId
     *            user id.
     * @param locale
     *            user locale.
     * @return xml String.
     */
    public static String buildFlowXML(String flow,
                                      String flowId,
                                      String jobId,
                                      String projectId,
                                      String pojectName,
                                      String jobName,
                                      String exid,
                                      String userName,
                                      String userId,
                                      String locale) {
        // flow of json to xml source code
        Element xml = buildFlowElement(flow, flowId, jobId, projectId, pojectName, jobName, exid, userName, userId, true,
                false, locale);
        // Same conversion as the other overload, except isJob is fixed to true, so job model paths
        // are used and the insight service is marked skip.
        String genedXML = xml.asXML();
        return genedXML;
    }

	/**
	 * Thin wrapper over jsonStr2Xml that adds a log line; isSubProcess is the only switch that
	 * suppresses the encoded flowInfo parameter.
	 */
	public static Element buildFlowElement(String flow, String flowId, String analyseId, String projectId,
			String projectName, String analyseName, String exid, String userName, String userId, boolean isJob,
			boolean isSubProcess, String locale) {
		Element xml = jsonStr2Xml(flow, flowId, analyseId, projectId, projectName, analyseName, exid, userName, userId,
				isJob, isSubProcess, locale);
		LOG.info("Flow id: " + flowId);
		return xml;
	}

	public static Element buildFlowElement(String flow, String flowId, String analyseId, String projectId, String pojectName, String analyseName, String exid,
                                          String userName, String userId, String locale) {
        // Neither job nor sub-process: top-level model paths are used and flowInfo is included.
        Element xml = jsonStr2Xml(flow, flowId, analyseId, projectId, pojectName, analyseName, exid, userName, userId, false, false, locale);
        LOG.info("Flow id: "+flowId);
        return xml;
    }

	/**
	 * trans json string to xml
	 *
	 * @param str
	 * @param flowId
	 * @param analyseId
	 * @param projectId
	 * @param projectName
	 * @param analyseName
	 * @param exid
	 * @param userName
	 * @param userCode
	 * @param isJob
	 * @param isSubProcess
	 * @param locale
	 *
	 * @return
	 */
	public static Element jsonStr2Xml(String str, String flowId, String analyseId, String projectId, String projectName,
			String analyseName, String exid, String userName, String userCode, boolean isJob, boolean isSubProcess,
			String locale) {
		// Root element; operators, connections, parameters and attributes are all attached to it
		// in the order of the steps below.
		Element pro = DocumentHelper.createElement("process");
		// getconfig disables json-lib's default key excludes, so keys the library would otherwise
		// drop are kept and can become attributes below.
		JSONObject json = JSONObject.fromObject(str, getconfig());
		if (json.has("children")) { // children 每个算子节点是一个对象
			transChildren(json.getJSONArray("children"), pro, flowId, analyseId, projectId, projectName, analyseName,
					exid, userName, userCode, isJob, locale);
		}
		if (json.has("connections")) {
			transConn(json.getJSONArray("connections"), pro);
		}
		if (json.has("runTimeConfig")) {
			transRunTimeConfigAttr(json.getJSONObject("runTimeConfig"), pro);
		}
		if (json.has("flowParams")) {
			transFlowParams(json.getJSONArray("flowParams"), pro);
		}
		// Every remaining top-level key becomes a process attribute via getString. For example
		// {"name":"f1","children":[...]} yields name="f1", which later feeds appName.
		for (Object key : json.keySet()) {
			if (!(key.equals("children") || key.equals("connections") || key.equals("scope") || key.equals("leftWall")
					|| key.equals("runTimeConfig") || key.equals("flowParams"))) {
				pro.addAttribute(key.toString(), json.getString(key.toString()));
			}
		}
		// fall back to the configured execute way when no masterType parameter is present
		Node serverType = pro.selectSingleNode("parameter[@key='masterType']");
		// runTimeConfig may already have added a masterType parameter, so the configured default
		// is added only when none exists. buildFlowXMLWithProcess depends on this parameter always
		// being present.
		if(serverType==null) {
			Element p = DocumentHelper.createElement("parameter");
			p.addAttribute("key", "masterType");
			p.addAttribute("value", MinePathConstantsUtils.getExecute_way());
			pro.add(p);
		}
		// A SocketException from building service parameters is rethrown unchecked with the flow
		// id, so callers never get a partial process element.
		try {
			addRequestInfo(pro, str, isJob, isSubProcess);
		} catch (SocketException e) {
			LOG.error(e.getMessage(), e);
			throw new IllegalStateException("Failed to build service parameters of flow: " + flowId, e);
		}
		// These run after the JSON keys are copied, and dom4j addAttribute replaces an existing
		// value. Caller-supplied identity therefore overrides same-named keys from the flow JSON.
		pro.addAttribute("exeId", exid);
		pro.addAttribute("pId", flowId);
		pro.addAttribute("analyseId", analyseId); 
		pro.addAttribute("projectId", projectId);
		pro.addAttribute("projectName", projectName);
		pro.addAttribute("analyseName", analyseName);
		pro.addAttribute("userCode", userCode);
		pro.addAttribute("userName", userName);
		// appName copies whatever "name" the flow JSON supplied.
		pro.addAttribute("appName", pro.attributeValue("name"));
		pro.addAttribute("locale", locale);
		return pro;
	}

	/**
	 * Each runTimeConfig entry becomes one parameter child. For example {"masterType":"yarn"}
	 * produces key=masterType value=yarn, which prevents the default masterType from being added.
	 */
	private static void transRunTimeConfigAttr(JSONObject jsonObject, Element pro) { 
		for(Object key:jsonObject.keySet()){
			Element p = DocumentHelper.createElement("parameter");
			p.addAttribute("key", key.toString());
			p.addAttribute("value",jsonObject.getString(key.toString()));
			pro.add(p);
		}
	}
	
	/**
	 * A null or empty array adds nothing. Otherwise one list key=flowParams is added, holding a
	 * parameter for each entry. json-lib getString throws if paramName or paramValue is absent
	 * from an entry.
	 */
	private static void transFlowParams(JSONArray jsonArray, Element pro) {
		if(jsonArray != null && jsonArray.size() > 0) {
			Element paramListEle = DocumentHelper.createElement("list");
			paramListEle.addAttribute("key", "flowParams");
			pro.add(paramListEle);
			for(int i=0; i<jsonArray.size(); i++) {
				JSONObject obj = jsonArray.getJSONObject(i);
				Element p = DocumentHelper.createElement("parameter");
				p.addAttribute("key", obj.getString(FLOW_PARAM_NAME));
				p.addAttribute("value", obj.getString(FLOW_PARAM_VALUE)); 
				paramListEle.add(p);
			}
		}
		
	}

	/**
	 * Variant for a top-level, non-job flow; here a SocketException is only printed instead of
	 * propagated.
	 */
	private static void addRequestInfo(Element pro, String str) {
		try {
			addRequestInfo(pro, str, false, false);
		} catch (SocketException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sub-processes skip flowInfo but still receive the full set of service and path parameters,
	 * in the same fixed order as their parent.
	 */
	private static void addRequestInfo(Element pro, String str, boolean isJob, boolean isSubProcess) throws SocketException {
		String baseUrl = ServiceUrlUtils.extractBaseUrl();
		if (!isSubProcess) {
			Element fi = DocumentHelper.createElement("parameter");
			fi.addAttribute("key", "flowInfo");
			Base64Encoder b64 = new Base64Encoder();
			try {
				// The complete original flow JSON is encoded into flowInfo. If encoding fails, the
				// error is logged and the parameter is still added without a value.
				String strEncoded = InsightInfoDeEnUtil.encode(str);
				fi.addAttribute("value", strEncoded);
			} catch (UnsupportedEncodingException e) {
				LOG.error(e.getMessage(), e);
			}
			pro.add(fi);
		}
		// Log, status, model, insight, DDL and resource services all derive from the same baseUrl,
		// which is looked up once per call.
		Element logService = ServiceUrlUtils.extractLogService(baseUrl);
		Element statusService = ServiceUrlUtils.extractStatusService(baseUrl);
		Element modelSaveService = exetactModelFileSavePath(isJob);
		Element checkpointSaveService = exetactCheckpointCacheSavePath();
		Element tensorflowmodelSaveService = exetactTensorflowModelSavePath();
		Element tensorflowpredictSaveService = exetactTensorflowPredictSavePath();
		Element tensorboardSaveService = exetactTensorboardSavePath();
		Element tensorflowtraindataSaveService = exetactTensorflowTrainDataSavePath();
		Element tensorflowcodeSaveService = exetactTensorflowCodeSavePath();
		Element tensorflowshellsubmitSaveService = exetactTensorflowShellSubmitSavePath();
		Element tensorflowsparkfileSaveService = exetactTensorflowSparkFileSavePath();
		Element tensorflowsparklocalhomeSaveService = exetactTensorflowSparkLocalHomeSavePath();
		Element tensorflowsparkhdfshomeSaveService = exetactTensorflowSparkHdfsHomeSavePath();
		Element tensorflowqueuenameService = exetactTensorflowQueueName();
		Element tensorflowshellsubmithdfsSaveService = exetactTensorflowShellSubmitHdfsPath();
		Element tensorflowspythonhdfsSaveService = exetactTensorflowPythonHdfsPath();
		Element tensorflowoverrideModelService = exetactTensorflowOverrideMode();
		Element nodecacheSaveService = exetactNodeCacheFileSavePath();
		Element modelService = ServiceUrlUtils.extractModelService(baseUrl);
		Element insightService = ServiceUrlUtils.extractInsightService(baseUrl);
		Element hiveDDLService = ServiceUrlUtils.extractHiveDDLService(baseUrl);
		Element resourceService = ServiceUrlUtils.extractResourceService(baseUrl);
		Element exetactHdfsServicePath = exetactHdfsServicePath();
		// Job runs keep the insight parameter but replace its value with "skip".
		if (isJob) {
			skipAttribute(insightService, "skip");
		}
		pro.add(logService);
		pro.add(statusService);
		pro.add(modelSaveService);
		pro.add(checkpointSaveService);
		pro.add(tensorflowmodelSaveService);
		pro.add(tensorflowpredictSaveService);
		pro.add(tensorboardSaveService);
		pro.add(tensorflowtraindataSaveService);
		pro.add(tensorflowcodeSaveService);
		pro.add(tensorflowshellsubmitSaveService);
		pro.add(tensorflowsparkfileSaveService);
		pro.add(tensorflowsparklocalhomeSaveService);
		// The python HDFS path is added ahead of the spark HDFS home, so document order differs
		// from the order in which the elements were built.
		pro.add(tensorflowspythonhdfsSaveService);
		pro.add(tensorflowsparkhdfshomeSaveService);
		pro.add(tensorflowqueuenameService);
		pro.add(tensorflowshellsubmithdfsSaveService);
		pro.add(tensorflowoverrideModelService);
		pro.add(nodecacheSaveService);
		pro.add(modelService);
		pro.add(insightService);
		pro.add(resourceService);
		pro.add(hiveDDLService);
		pro.add(exetactHdfsServicePath);
		// The string is parsed again, without getconfig. imitateNoLog is read as a string, and
		// only the exact text "true" sets the log service value to "skip".
		JSONObject jsonStr = JSONObject.fromObject(str);
		String imitateNoLog = (String) jsonStr.get("imitateNoLog");
		if(imitateNoLog != null && imitateNoLog.equals("true")){
			skipAttribute(logService,null);
		}
	}

	/**
	 * The element must already have a value attribute. A null value argument means the literal
	 * "skip".
	 */
	private static void skipAttribute(Element p,String value) {
		Attribute attr = p.attribute("value");
		attr.setValue(value == null ? "skip":value);
	}

	/**
	 * model save default path。
	 * @param isJob
	 * @return
	 */
	public static Element exetactModelFileSavePath(boolean isJob) {
		// isJob selects both the config key and the default directory. baseUrl is empty, so the
		// fallback is the bare path.
		return extractServiceElement("", isJob ? "tempo_mine_hdfs_job_model_path" : "tempo_mine_hdfs_model_path"
				, isJob ? "/user/examplecorp/tempo/mine/jobs/models" : "/user/examplecorp/tempo/mine/models", "model_save_rootpath");
	}

	/**
	 * checkpointcache save default path。
	 * 
	 * @return
	 */
	private static Element exetactCheckpointCacheSavePath() {
		// Configured value if set, otherwise the literal default path.
		return extractServiceElement("", "tempo_mine_checkpoint_cache_path", "/user/examplecorp/tempo/mine/checkpointcache", "checkpointcache_save_rootpath");
	}

	/**
	 * Each TensorFlow helper below follows one pattern: a non-blank platform config value wins,
	 * otherwise the literal default is used as is, because baseUrl is empty.
	 */
	private static Element exetactTensorflowModelSavePath() {
		return extractServiceElement("", "tempo_mine_tensorflow_model_path", "/user/examplecorp/tempo/mine/tensorflowmodel", "tensorflowmodel_save_rootpath");
	}

	private static Element exetactTensorflowPredictSavePath() {
		return extractServiceElement("", "tempo_mine_tensorflow_predict_path", "/user/examplecorp/tempo/mine/tensorflowpredict", "tensorflowpredict_save_rootpath");
	}

	private static Element exetactTensorboardSavePath() {
		return extractServiceElement("", "tempo_mine_tensorboard_path", "/user/examplecorp/tempo/mine/tensorboard", "tensorboard_save_rootpath");
	}

	private static Element exetactTensorflowTrainDataSavePath() {
		return extractServiceElement("", "tempo_mine_tensorflow_traindata_path", "/user/examplecorp/tempo/mine/tensorflowtraindata", "tensorflowtraindata_save_rootpath");
	}

	private static Element exetactTensorflowCodeSavePath() {
		return extractServiceElement("", "tempo_mine_tensorflow_code_path", "/user/examplecorp/tempo/mine/tensorflowcode", "tensorflowcode_save_rootpath");
	}

	private static Element exetactTensorflowShellSubmitSavePath() {
		// Unlike most defaults, this one points to a local shell script, not an HDFS-style user
		// directory.
		return extractServiceElement("", "tempo_mine_tensorflow_shell_submit_path", "/home/hdfs/TF/tf_submit.sh", "tensorflowshellsubmit_save_rootpath");
	}

	private static Element exetactTensorflowSparkFileSavePath() {
		return extractServiceElement("", "tempo_mine_tensorflow_spark_file_path", "/user/examplecorp/tempo/mine/tensorflowsparkfile/tensorflowspark.py", "tensorflowsparkfile_save_rootpath");
	}

	private static Element exetactTensorflowSparkLocalHomeSavePath() {
		return extractServiceElement("", "tempo_mine_tensorflow_spark_local_home_path", "/home/hdfs/TF/spark-2.1.0-bin-hadoop2.6", "tensorflow_spark_local_save_rootpath");
	}

	private static Element exetactTensorflowSparkHdfsHomeSavePath() {
		return extractServiceElement("", "tempo_mine_tensorflow_spark_hdfs_home_path", "/user/examplecorp/tempo/mine/tensorflowsparkfile/spark-2.1.0-bin-hadoop2.6.zip", "tensorflow_spark_hdfs_save_rootpath");
	}

	private static Element exetactTensorflowQueueName() {
		// Falls back to the queue named "default".
		return extractServiceElement("", "tempo_mine_tensorflow_queue_name", "default", "tensorflow_queue_name");
	}

	private static Element exetactTensorflowShellSubmitHdfsPath() {
		return extractServiceElement("", "tempo_mine_tensorflow_shell_submit_hdfs_path", "/user/examplecorp/tempo/mine/tensorflowsparkfile/tf_submit.sh", "tensorflow_shell_submit_hdfs_save_rootpath");
	}

	private static Element exetactTensorflowPythonHdfsPath() {
		return extractServiceElement("", "tempo_mine_tensorflow_python_hdfs_path", "/user/examplecorp/tempo/mine/tensorflowsparkfile/Python.zip", "tensorflow_python_hdfs_save_rootpath");
	}

	private static Element exetactTensorflowOverrideMode() {
		// Defaults to the text "true".
		return extractServiceElement("", "tempo_mine_tensorflow_override_mode", "true", "tensorflow_override_mode");
	}

	/**
	 * hdfs path for spark lib
	 * @return
	 */
	private static Element exetactHdfsServicePath() {
		// Bypasses extractServiceElement, so there is no platform config override and no default
		// here; the value comes straight from MinePathConstantsUtils.
		Element serviceEl = DocumentHelper.createElement("parameter");
		serviceEl.addAttribute("key", "tempo_mine_hdfs_path");
		serviceEl.addAttribute("value", MinePathConstantsUtils.getSparkYarnJars(true));
		return serviceEl;
	}

	private static Element exetactNodeCacheFileSavePath() {
		// The only path helper with a non-empty baseUrl. The fallback is the HDFS default FS plus
		// the path, while a configured value is used without that prefix.
		return extractServiceElement(HdfsUtil.getFsdefaultFS(), "tempo_mine_node_cache_path", "/user/examplecorp/tempo/mine/nodecache", "nodecache_save_rootpath");
	}

	/**
	 * Builds a parameter whose value is the configured path, or baseUrl + servicePath when none is configured.
	 * 
	 * @param baseUrl
	 * @param configKey
	 * @param servicePath
	 * @param attriName
	 * @return
	 */
	private static Element extractServiceElement(String baseUrl, String configKey, String servicePath, String attriName) {
		Element serviceEl = DocumentHelper.createElement("parameter");
		serviceEl.addAttribute("key", attriName);
		String serviceUrlInPlatform = Configuration.getConfigValue(configKey);
		// Blank or whitespace-only config counts as unset. For example, a config of "  " gives
		// baseUrl + servicePath, while "/data/x" is used verbatim.
		if(serviceUrlInPlatform != null && !"".equals(serviceUrlInPlatform.trim())) {
			serviceEl.addAttribute("value", serviceUrlInPlatform);
		} else {
			serviceEl.addAttribute("value", baseUrl + servicePath);
		}
		return serviceEl;
	}

	private static void transChildren(JSONArray children, Element parent, String flowid, String analyseId, String projectId,
			String pojectName, String analyseName, String exeId, String userName, String userId, boolean isJob,
			String locale) {
		// One operator element per child, appended in array order.
		for (int i = 0; i < children.size(); i++) {
			Element oper = DocumentHelper.createElement("operator"); // 算子节点
			JSONObject obj = children.getJSONObject(i);

			// 算子节点的imitatesub属性表示该节点来自模拟运行的子流程
			String imitatesub = (String) obj.get("imitatesub");
			// Only the exact string "true" triggers the rewrite. It must run before transOperator,
			// so that the hoisted "process" key leads to sub-process conversion.
			if(imitatesub != null && imitatesub.equals("true")){
				imitateSubProcess(obj);
			}

			transOperator(flowid, analyseId, projectId, pojectName, analyseName, exeId, userName, userId, oper, obj, isJob, locale);
			parent.add(oper);
		}
	}
	
	/**
	 * 将子流程模拟运行时子流程算子节点中的一个属性转换为跟Designer同样处理方式
	 * 
	 * @param obj
     */
	private static void imitateSubProcess(JSONObject obj) {
		// obj将被处理转换为同Designer一样的
		JSONObject par = (JSONObject)obj.get("parameters");
		// "parameters" must be present. The originals stay inside parameters, where transParams
		// drops object values other than metadata; only allOutModelPort is also converted there as
		// an array.
		JSONObject process = (JSONObject)par.get("process");
		JSONObject flowReadyData = (JSONObject)par.get("flowReadyData");
		JSONArray allOutModelPort = par.getJSONArray("allOutModelPort");
		// Adds copies at operator level, where transOperator handles "process" specially, drops
		// "flowReadyData" and turns "allOutModelPort" into an attribute.
		obj.put("process", process);
		obj.put("flowReadyData", flowReadyData);
		obj.put("allOutModelPort", allOutModelPort);
	}
	
	private static void transOperator(String flowid, String analyseId, String projectId, String pojectName,
			String analyseName, String exeId, String userName, String userId, Element oper, JSONObject obj,
			boolean isJob, String locale) {
		Iterator<String> it = obj.keys();
		String category = null;
		if (obj.has("category")){
			category = obj.getString("category");
		}
		while (it.hasNext()) {
			String key = it.next(); // key是对象属性
			// parameters become parameter and list children, the two scope-count keys become
			// lists, process becomes a nested process element, and the rest fall through to
			// attributes.
			if (key.equals("parameters")) {
				transParams(obj.getJSONObject(key), oper);
			} else if (key.equals(INSCOPENUM) || key.equals(OUTSCOPENUM)) {
				// 添加动态输入输出端口
				dynamicCode(key, obj.getJSONObject(key), oper);
			}  else if (key.equals("process")){

				transSubProcess(obj.getJSONObject(key), oper, flowid, analyseId, projectId, pojectName, analyseName, exeId, userName, userId, isJob, locale);
			} else if (!(key.startsWith("_") || key.equals("style") || key.equals("categoryId") || key.equals("scope")|| key.equals("leftWall") || key.equals("flowReadyData"))) {
				oper.addAttribute(key, obj.getString(key));
			}
		}
	}

	private static void transSubProcess(JSONObject jsonObject, Element oper, String flowid, String analyseId, String projectId,
			String pojectName, String analyseName, String exeId, String userName, String userId, boolean isJob, String locale) {
		// parentNodeId and flow are required, since getString throws when they are missing. The
		// sub-flow is a JSON string, built with isSubProcess true and the parent's identity
		// values, then linked through parentProcessId.
		String parentId = jsonObject.getString("parentNodeId");
		Element subProcess = buildFlowElement(jsonObject.getString("flow"), flowid, analyseId, projectId, pojectName, analyseName, exeId,
				userName, userId, isJob, true, locale);
		subProcess.addAttribute("parentProcessId", parentId);
		oper.add(subProcess);
	}

	private static void transScope(JSONObject jsonObject, Element parent) {
		// The scope element is added even when neither inScope nor outScope is present.
		Element scopesEle = DocumentHelper.createElement("scope");
		if(jsonObject.get("inScope") != null) {
			JSONArray inScopeJson = jsonObject.getJSONArray("inScope");
			transScopeByType(scopesEle, inScopeJson, "inScope"); 
		}
		if(jsonObject.get("outScope") != null) {
			JSONArray outScopeJson = jsonObject.getJSONArray("outScope");
			transScopeByType(scopesEle, outScopeJson, "outScope"); 
		}
		parent.add(scopesEle);
	}

	private static void transScopeByType(Element scopesEle, JSONArray inScopeJson, String type) {
		// Empty or null arrays add nothing. Otherwise each array item becomes a port carrying all
		// its keys except dynamic, scode and stype.
		if(inScopeJson != null && inScopeJson.size() > 0) {
			Element inscopeEle = DocumentHelper.createElement(type);
			for(int i=0; i<inScopeJson.size(); i++) {
				JSONObject scopeJson = inScopeJson.getJSONObject(i);
				Iterator<String> it = scopeJson.keys();
				Element scopeEle = DocumentHelper.createElement("port");
				while(it.hasNext()) {
					String key = it.next();
					// do not trans dynamic, scode, stype
					if(!(key.equals("dynamic")||key.equals("scode")||key.equals("stype"))) {
						scopeEle.addAttribute(key, scopeJson.getString(key));
					}
				}
				inscopeEle.add(scopeEle);
			}
			scopesEle.add(inscopeEle);
		} 
	}

	private static void dynamicCode(String key, JSONObject obj, Element parent) {
		Element list = DocumentHelper.createElement("list");
		list.addAttribute("key", key);
		// An empty object adds nothing. For example key inScopeNum with {"in1":"2"} yields list
		// key=inScopeNum holding parameter key=in1 value=2.
		if (obj.size() > 0) {
			Iterator<String> it = obj.keys();
			while (it.hasNext()) {
				Element p = DocumentHelper.createElement("parameter");
				String k = it.next();
				p.addAttribute("key", k);
				p.addAttribute("value", obj.getString(k));
				list.add(p);
			}
			parent.add(list);
		}
	}

	private static void transParams(JSONObject obj, Element parent) {
		// The element type depends on the value. Arrays of arrays become indexed lists, arrays of
		// objects become keyed lists, and scalar arrays become one joined parameter. Empty arrays
		// become empty lists, only the metadata object is converted, and scalars become escaped
		// parameters.
		Iterator<String> it = obj.keys();
		while (it.hasNext()) {
			String key = it.next();
			Object value = obj.get(key);
			if (value instanceof JSONArray) {
				JSONArray arr = obj.getJSONArray(key);
				if (arr.size() > 0) {
					// Only the first element decides the branch. For [["a","b"],["c"]] this yields
					// parameters key 0 and key 1 with escaped, separator-joined values; non-array
					// items give a parameter with no attributes.
					if (arr.get(0) instanceof JSONArray) {
						Element list = DocumentHelper.createElement("list");
						list.addAttribute("key", key);
						Element paramter;
						for (int i = 0; i < arr.size(); i++) {
							paramter = DocumentHelper.createElement("parameter");
							if (arr.get(i) instanceof JSONArray) {
								JSONArray a = arr.getJSONArray(i);
								paramter.addAttribute("key", i + "");
								Object[] atEscaped = escapeJSONArray(a);
								paramter.addAttribute("value", joinByVerticle(atEscaped));
							}
							list.add(paramter);
						}
						parent.add(list);
					} else if(arr.get(0) instanceof JSONObject){
						Element list = DocumentHelper.createElement("list");
						list.addAttribute("key", key);
						Element paramter;
						for (int i = 0; i < arr.size(); i++) {
							paramter = DocumentHelper.createElement("parameter");
							JSONObject a = arr.getJSONObject(i);
							if (a.isEmpty()) {
								LOG.error("JSONArray has a empty JSONObject, key: "+key+", value: "+arr);
							} else {
								Object k = a.keys().next();
								paramter.addAttribute("key", k.toString());
								Object val = a.get(k);
								if(val instanceof JSONArray){
									JSONArray art = a.getJSONArray(k.toString());
									Object[] escapedAray = escapeJSONArray(art);
									paramter.addAttribute("value", joinByVerticle(escapedAray));
								}else {
									paramter.addAttribute("value", escapeValue(val.toString()));
								}
	
								list.add(paramter);
							}
						}
						parent.add(list);
					} else {
						// A scalar array is flattened into one parameter. Label#value pairs and
						// other elements are escaped first, so a separator inside a value cannot
						// split it.
						Element paramter;
						paramter = DocumentHelper.createElement("parameter");
						paramter.addAttribute("key", key);
						String value1 = "";
						JSONArray jsArray = obj.getJSONArray(key);
						Object[] escapedArray = escapeJSONArray(jsArray);
						value1 = obj.has(key) ? joinByVerticle(escapedArray) : "";    //需要转义的情况： 1.values 是label, value对的情况，替换label#value 间隔 , label1#value1
						paramter.addAttribute("value", value1);
						parent.add(paramter);
					}
				} else {
					// An empty array still yields an empty list, so the key remains visible to the
					// consumer.
					Element list = DocumentHelper.createElement("list");
					list.addAttribute("key", key);
					parent.add(list);
				}
			} else if (obj.get(key) instanceof JSONObject) {
				Element list = DocumentHelper.createElement("list");
				list.addAttribute("key", key);
				JSONObject o = obj.getJSONObject(key);
				// only metadata objects are written out
				if ("metadata".equals(key)) {
					for (Object ke : o.keySet()) {
						Element paramter;
						paramter = DocumentHelper.createElement("parameter");
						paramter.addAttribute("key", ke.toString());
						Object val = o.get(ke);
						if (val instanceof JSONArray) {
							JSONArray jArray = o.getJSONArray(ke.toString());
							Object[] escapedArray = escapeJSONArray(jArray);
							paramter.addAttribute("value", joinByVerticle(escapedArray));
						} else {
							paramter.addAttribute("value", escapeValue(val.toString()));
						}
						list.add(paramter);
					}
					parent.add(list);
				}
			} else {
				Element paramter;
				paramter = DocumentHelper.createElement("parameter");
				paramter.addAttribute("key", key);
				String value1 = "";
				// Scalars are converted with getString and escaped so they match the joined array
				// format.
				value1 = obj.has(key) ? escapeValue(obj.getString(key)) : "";
				paramter.addAttribute("value", value1);
				parent.add(paramter);
			}
		}
	}
	private static Object[] escapeJSONArray(JSONArray jsonA) {
		// Each element is escaped before joining, so a separator inside an element is not taken as
		// a boundary.
		Object[] at = jsonA.toArray();
		return MineBaseUtil.escapeVerticalLineInArray(at);
	}

	private static String escapeValue(String value) {
		return MineBaseUtil.escapeVerticalLine(value);
	}

	private static String joinByVerticle(Object[] escapedArray) {
		// The separator comes from MineBaseUtil, the same source whose escaping escapeJSONArray
		// applies.
		return StringUtils.join(escapedArray, MineBaseUtil.TEMPO_MINE_VERTICAL_LINE());
	}

	/**
	 * Every key of a connection becomes an attribute of a connect element; clearNoUsedNode later
	 * reads from_op and to_op from these.
	 */
	private static void transConn(JSONArray cons, Element parent) {
		for (int i = 0; i < cons.size(); i++) {
			Element c = DocumentHelper.createElement("connect");
			JSONObject o = cons.getJSONObject(i);
			Iterator<String> it = o.keys();
			while (it.hasNext()) {
				String key = it.next();
				c.addAttribute(key, o.has(key) ? o.getString(key) : "");
			}
			parent.add(c);
		}
	}

	private static JsonConfig getconfig() {
		JsonConfig j = new JsonConfig();
		// Keeps keys that json-lib excludes by default, such as "class", when parsing the flow in
		// jsonStr2Xml.
		j.setIgnoreDefaultExcludes(true);
		return j;

	}

	/**
	 * JSON2XML with cycle
	 * @param flow
	 * @param flowId
	 * @param analyseId
	 * @param projectId
	 * @param projectName
	 * @param analyseName
	 * @param exid
	 * @param userName
	 * @param userId
	 * @param locale
	 * @return
	 */
	public static String buildFlowXMLWithProcess(String flow, String flowId, String analyseId, String projectId,
			String projectName, String analyseName, String exid, String userName, String userId, String locale) {
		// Returns null for blank input, an empty or null JSON object, or a JSON object without a
		// "flow" key.
		if (StringUtils.isBlank(flow)) {
			return null;
		}
		JSONObject json = JSONObject.fromObject(flow);
		if (json == null || json.isEmpty() || json.isNullObject()) {
			return null;
		}
		if(json.has("flow")){
			//单个节点不带模型文件。覆盖模型保存num为1. 如果没有模型修改节点，需要增加模型修改节点，并将num设为1.
			JSONObject flowJson = json.getJSONObject("flow");
			// Built as a job, so the model save root uses the job config key and the insight
			// service is marked skip.
			Element flowEle = buildFlowElement(flowJson.toString(),flowId,analyseId,projectId,projectName,analyseName,exid,userName,userId, true, false, locale);
			//拷贝模型文件相关
			//readmodel
			List<Element> eles = flowEle.selectNodes("operator[@nodeType='readmodel']/parameter[@key='modelSaveRootPath']");
			// Relies on jsonStr2Xml always adding masterType; when several exist, the first in
			// document order wins.
			Element masterEle = (Element) flowEle.selectNodes("parameter[@key='masterType']").get(0);
			String masterType = masterEle.attributeValue("value");
			if(eles != null && eles.size()>0){
				for(Element element : eles){
					String value = element.attributeValue("value");
					// The lookup repeats for each element. A blank config falls back to a local
					// file URI for "merit" masters or an HDFS default FS path for "yarn"; any
					// other master keeps the blank value.
					String serviceUrlInPlatform = Configuration.getConfigValue("tempo_mine_hdfs_job_model_path");
					if(StringUtils.isBlank(serviceUrlInPlatform) && masterType.startsWith("merit")) {
						File jobBase = new File("/user/examplecorp/tempo/mine/jobs/models");
						serviceUrlInPlatform = jobBase.toURI().toString();
						LOG.error("`TEMPO_MINE_HDFS_JOB_MODEL_PATH` key not found, use default: "+serviceUrlInPlatform);
					} else if(StringUtils.isBlank(serviceUrlInPlatform) && masterType.startsWith("yarn")) {
						serviceUrlInPlatform = HdfsUtil.getFsdefaultFS() + "/user/examplecorp/tempo/mine/jobs/models";
					}
					// Takes the last directory segment of the parent path, slash included. For
					// example "/m/models/abc/data" gives "/abc", so modelPath becomes root +
					// "/abc/" + a new UUID. The value must contain a slash.
					String tempPath = value.substring(0, value.lastIndexOf("/"));
					String modelDirId = tempPath.substring(tempPath.lastIndexOf("/"));
					String modelPath = serviceUrlInPlatform + modelDirId + "/" + IDGenerator.getUUID();
					try {
						if(masterType.startsWith("merit")) {
							String srcModelPath = value;
							// On Windows a slash-rooted path is prefixed with drive C so the local
							// file system can resolve it.
							if ( OsUtils.isWindows() && srcModelPath.startsWith("/")) {
								srcModelPath = "C:" + srcModelPath;
							}
							LOG.info("Actually model path: "+ srcModelPath);
							// For "merit" masters, every entry of the source directory is copied
							// through the local file system into the new directory, which is
							// created first if missing.
							FileSystem fs = FileSystem.getLocal(new org.apache.hadoop.conf.Configuration());
							Path p = new Path(srcModelPath);
							Path d = new Path(modelPath);
							if(!fs.exists(d)) {
								fs.mkdirs(d);
							}
							FileStatus[] files = fs.listStatus(p);
							for(FileStatus f : files) {
            				    LOG.info("Copy file from LocalFileSystem: " + f.getPath());
            				    fs.copyFromLocalFile(f.getPath(),d);
							}
						} else if(masterType.startsWith("yarn") && HdfsUtil.pathIsExist(value)) {
                             if(!HdfsUtil.pathIsExist(modelPath)) {
                                 HdfsUtil.createDirOnHdfs(modelPath);
                             }
                             HdfsUtil.copyFile(value, modelPath);
                        }
						// Reached for every master type after the branches above, so the parameter
						// is repointed to modelPath even when nothing was copied.
						element.attribute("value").setValue(modelPath);
						LOG.info("Copy model files from "+value);
						LOG.info("Copy model files to "+modelPath);
					} catch (IOException e) {
						e.printStackTrace();
						LOG.error("Copy Error on: "+value);
					}
				}
			}
			//write model
			List<Element> writemodelEles = flowEle.selectNodes("operator[@nodeType='writemodel']");
			// Each writemodel operator that has parameters gets modelSaveNum forced to "1" and a
			// fresh modelId if none exists. Operators without any parameter are left untouched.
			if(writemodelEles != null && writemodelEles.size()>0){
				for(Element element : writemodelEles){
					List<Element> ps = element.elements("parameter");
					if(ps != null && ps.size()>0){
						boolean hasModelIdAttr = false;
						for(Element p : ps){
							if("modelSaveNum".equals(p.attributeValue("key"))){
								p.attribute("value").setValue("1");
							}
							if("modelId".equals(p.attributeValue("key"))){
								hasModelIdAttr =  true;
							}
						}
						if(!hasModelIdAttr){
							Element modelIdEle = DocumentHelper.createElement("parameter");
							modelIdEle.addAttribute("key", "modelId");
							modelIdEle.addAttribute("value", IDGenerator.getUUID());
							element.add(modelIdEle);
						}
					}
				}
			}
			// Pruning runs after model handling, so removed operators may already have had files
			// copied.
			clearNoUsedNode(flowEle);
			List<?> nodes = flowEle.selectNodes("./operator");
			// Only the first iscachesucess and first cachestatus parameter of each top-level
			// operator are removed; operators inside nested processes keep theirs.
			for (Object o : nodes) {
				Element node = (Element)o;
				List<?> parameters = node.selectNodes("./parameter[@key='iscachesucess']");
				Element parameter;
				if (parameters.size() > 0) {
					parameter = (Element)parameters.get(0);
					node.remove(parameter);
				}
				parameters = node.selectNodes("./parameter[@key='cachestatus']");
				if (parameters.size() > 0) {
					if (parameters.size() > 0) {
						parameter = (Element)parameters.get(0);
						node.remove(parameter);
					}
				}
			}
			return flowEle.asXML();
		}
		return null;
	}

	/**
	 * Builds a reverse map from to_op to its from_op list and removes everything that reaches
	 * "END". Connected leftovers and operators absent from any connection are deleted with their
	 * incoming connections. Nested processes are pruned first, and a flow with no connections is
	 * left as is.
	 */
	private static void clearNoUsedNode(Element flowEle) {
		List<Element> connections = flowEle.selectNodes("connect");
		Set<String> connectedEles = new HashSet<>();
		if(connections != null && connections.size()>0) {
			Map<String,List<String>> map = new HashMap<>();
			Set<String> nodeIds = new HashSet<>();
			// find out nodes with no connection to "END"
			for(Element element : connections){
				String from = element.attributeValue("from_op");
				String to = element.attributeValue("to_op");
				nodeIds.add(from);
				connectedEles.add(from);
				nodeIds.add(to);
				connectedEles.add(to);
				List<String> l = map.get(to);
				if(l == null) {
					l = new ArrayList<String>();
				}
				l.add(from);
				map.put(to, l);
			}
			// Example: connections A→B, B→END and C→D start with {A,B,END,C,D}. Tracing back from
			// END removes END, B and A, so C and D are deleted along with the C→D connection.
			traceTree(map, nodeIds, "END");
			// remove these nodes
			List<Element> subProcess = flowEle.selectNodes("operator/process");
			if(subProcess != null && subProcess.size()>0){
				for(Element element : subProcess){
					clearNoUsedNode(element);
				}
			}
			List<Element> allEles = flowEle.selectNodes("operator");
			if(allEles != null && allEles.size()>0){
				for(Element element : allEles){
					String id = element.attributeValue("eid");
					// Operators whose eid never appears in any connection are marked for removal
					// as well.
					if(StringUtils.isNotBlank(id) && !connectedEles.contains(id)){
						nodeIds.add(id);
					}
				}
			}
			if(nodeIds.size()>0){
				for(String nid : nodeIds){
					List<Element> es = flowEle.selectNodes("connect[@to_op='"+nid+"']");
					if(es != null && es.size()>0){
						for(Element element : es){
							flowEle.remove(element);
						}
					}
					flowEle.remove(flowEle.selectSingleNode("operator[@eid='"+nid+"']"));
				}
			}
		}
	}

	private static void traceTree(Map<String, List<String>> map, Set<String> nodeIds, String targetId) {
		// Depth-first walk backwards along the to→from map. The target and each predecessor are
		// removed from nodeIds before the walk recurses from that predecessor.
		nodeIds.remove(targetId);
		List<String> end = map.get(targetId);
		if(end != null && end.size()>0) {
			for(String id : end) {
				nodeIds.remove(id);
				traceTree(map, nodeIds, id);
			}
		}
	}
}

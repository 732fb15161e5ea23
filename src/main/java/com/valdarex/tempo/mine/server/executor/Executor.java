/*
 * Turns flow XML into a ProcessImpl and runs it. Input text may hold several documents joined by a
 * separator character; each is parsed by parseFlowXML. genProcess reads the operator and connect
 * elements of the root and sorts operators into sources, sinks and inner nodes with
 * extactRelationFromXML. It then feeds them to a ProcessBuilder in a fixed order: the process node
 * with its start transitions, then inner nodes, then end nodes, then nodes that lead into end
 * nodes. The built process is registered in ProcessesManager under its exeId, run by
 * rProcessExecute, then removed.
 */
package com.valdarex.tempo.mine.server.executor;

import com.valdarex.tempo.mine.operator.Port;
import com.valdarex.tempo.mine.operator.ProcessBuilder;
import com.valdarex.tempo.mine.operator.behavior.EndBehavior;
import com.valdarex.tempo.mine.operator.impl.ProcessImpl;
import com.valdarex.tempo.mine.operator.utils.FileUtils;
import com.valdarex.tempo.mine.operator.utils.WriteMessageUtils;
import com.valdarex.tempo.mine.server.thrift.managers.ProcessesManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.spark.SparkConf;
import org.com.valdarex.tempo.mine.process.behavior.ProcessBehavior;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class Executor {
	private static Logger logger = Logger.getLogger(Executor.class);
	/**
	 * The ASCII unit separator; excute(String) splits its input on it, so one string can carry
	 * several flow documents that run one after another.
	 */
	public final static String FLOW_XML_SPLIT_SIGN = String.valueOf((char) 0x1f);
	public final static String ENTRY_CLASS_TAG = "entry";
	public final static String PARAMETER_TAG = "parameter";
	public final static String OPERATOR_TAG = "operator";
	public final static String SUBPROCESS_TAG = "subprocess";
	public final static String NODE_START_TAG = "START";
	public final static String LIST_TAG = "list";
	public final static String KEY_TAG = "key";
	public final static String VALUE_TAG = "value";
	public final static String SCOPE_TAG = "scope";
	public final static String SCOPE_CODE_TAG = "code";
	public final static String SCOPE_DYNAMIC_TAG = "dynamic";
	public final static String SCOPE_SCODE_TAG = "scode";
	public final static String SCOPE_TYPE_TAG = "type";
	public final static String SCOPE_STYPE_TAG = "stype";
	public final static String SCOPE_PORT_TAG = "port";
	public final static String INSCOPE_TAG = "inScope";
	public final static String OUTSCOPE_TAG = "outScope";
	public final static String CONNECT_TAG = "connect";
	public final static String FROM_OP_TAG = "from_op";
	public final static String TO_OP_TAG = "to_op";
	public final static String FROM_PORT_TAG = "from_port";
	public final static String FROM_PORT_LABEL_TAG = "from_port_label";
	public final static String TO_PORT_TAG = "to_port";
	public final static String TO_PORT_LABEL_TAG = "to_port_label";
	public final static String PROCESS_TAG = "process";
	public final static String NODETYPE_TAG = "type";
	public final static String NODECATEGORY_TAG = "category";
	public final static String NODECONFIGID_TAG = "nodeType";
	public final static String NODELABEL_TAG = "label";
	public final static String NODEALAIS_TAG = "alias";
	public final static String ELID_TAG = "eid";
	public final static String SYNC_TAG = "syncTag";
	public final static String CLONE_DATA = "cloneData";
	public final static String USER_NAME = "userName";
	public final static String PROCESS_SUB_INSIGHT = "subInsight";
	public final static String PROCESS_CYCLE_LABEL = "cycleLabel";
	/**
	 * Behavior class forced onto any operator whose eid is START, replacing whatever its entry
	 * attribute named.
	 */
	public final static String NODE_START_BEHAVIOR = "com.valdarex.tempo.mine.operator.behavior.StartBehavior";
	// 是否初始化中间数据
	public final static String INSITGHT_ISVIEW = "isview";

	// 任务ID name分析ID
	public final static String PROCESS_EXID_ATTR_TAG = "exeId";
	public final static String PROCESS_NAME_ATTR_TAG = "appName";
	public final static String ANALYSE_ID_ATTR_TAG = "analyseId";

	/**
	 * Set by every genProcess call from the root attributes and never reset, so they hold the
	 * values of the most recently built flow; being static, they are shared by all callers.
	 */
	public static String currentProcessName = null;
	public static String currentProcessExId = null;
	public static String currentProcessAnalyseId = null;

	/**
	 * Reads the whole stream as UTF-8 text and hands it to excute, so the stream may also carry
	 * several separator-delimited flows.
	 */
	public static void excuteFromInStream(InputStream inStream)
			throws DocumentException, Exception {
		StringBuilder sb = FileUtils.readInputStream(inStream, "UTF-8");
		Executor.excute(sb.toString());
	}

	/**
	 * Runs each separator-delimited document in order, with no input or output port maps; an
	 * exception from one part stops the rest. Example: two process documents joined by the
	 * separator give two parts, and the first is parsed and run before the second is touched.
	 */
	public static void excute(String flowXML) throws DocumentException,
			Exception {
		String[] flowXMLs = flowXML.split(FLOW_XML_SPLIT_SIGN);
		for (int i = 0; i < flowXMLs.length; i++) {
			Document doc = parseFlowXML(flowXMLs[i]);
			Element rootEl = doc.getRootElement();
			Executor.rProcessExecute(rootEl);
		}
	}

	/**
	 * Unlike the one-argument form, this parses the whole text as one document without splitting,
	 * and returns the execution's out-port map after the run.
	 */
	public static Map<String, Object> excute(String flowXML,
			Map<String, Object> inparam, Map<String, Object> outParam)
			throws DocumentException, Exception {
		Document doc = parseFlowXML(flowXML);
		Element rootEl = doc.getRootElement();
		return executeByRootEl(rootEl, inparam, outParam);
	}

	/**
	 * Turns off external general and parameter entities and external DTD loading before reading,
	 * so the parsed flow comes only from the given text; a reader that rejects one of these
	 * features surfaces as DocumentException.
	 */
	private static Document parseFlowXML(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new StringReader(text));
	}

	/**
	 * Returns whatever the execution holds as out-port values once the run has finished; when
	 * inparam is null, genProcess sets no port maps at all.
	 */
	public static Map<String, Object> executeByRootEl(Element rootEl,
			Map<String, Object> inparam, Map<String, Object> outParam)
			throws Exception {
		ProcessImpl process = rProcessExecute(rootEl, inparam, outParam);
		return process.getExecutionImpl().getOutPortValue();
	}

	public static ProcessImpl rProcessExecute(Element rootEl) throws Exception {
		return rProcessExecute(rootEl, null, null);
	}

	/**
	 * Registration in ProcessesManager happens inside genProcess; the removal here runs only after
	 * run returns normally, so the entry is present for the whole run.
	 */
	public static ProcessImpl rProcessExecute(Element rootEl,
			Map<String, Object> inParam, Map<String, Object> outParam)
			throws Exception {
		ProcessImpl process = genProcess(rootEl, inParam, outParam);
		process.run();
		// 从运行列表中移除
		ProcessesManager.remove(rootEl.attributeValue(PROCESS_EXID_ATTR_TAG));
		return process;
	}

	/**
	 * Builds, but does not run, the process for one root element. Root parameter elements are
	 * collected first, and the root attributes are put over them, so an attribute such as appName
	 * wins over a parameter with the same key. All of these become process variables.
	 */
	public static ProcessImpl genProcess(Element rootEl,
			Map<String, Object> inParam, Map<String, Object> outParam)
			throws Exception {
		// The connect iterator is taken first but is consumed only later, by
		// extactRelationFromXML.
		Iterator<Element> allConnectElements = rootEl
				.elementIterator(CONNECT_TAG);

		currentProcessExId = rootEl.attributeValue(PROCESS_EXID_ATTR_TAG);
		logger.info("exeId: " + rootEl.attributeValue(PROCESS_EXID_ATTR_TAG));
		logger.info("appName: " + rootEl.attributeValue(PROCESS_NAME_ATTR_TAG));
		// 分析ID
		String currentProcessId = rootEl.attributeValue("pId");
		String parentProcessId = rootEl.attributeValue("parentProcessId");
		String subIngisht = rootEl.attributeValue(PROCESS_SUB_INSIGHT);
		String cycleLabel = rootEl.attributeValue(PROCESS_CYCLE_LABEL);
		String userName = rootEl.attributeValue(USER_NAME);
		currentProcessAnalyseId = rootEl.attributeValue(ANALYSE_ID_ATTR_TAG);
		currentProcessName = rootEl.attributeValue(PROCESS_NAME_ATTR_TAG);

		logger.info("currentProcessExId: " + currentProcessExId);
		logger.info("currentProcessName: " + currentProcessName);
		logger.info("Porcess insight status: " + subIngisht);
		logger.info("Current user: " + userName);
		HashMap<String, OperatorBean> allOperators = extractAllOperFromdoc(rootEl);

		String syncTag = rootEl.attributeValue(SYNC_TAG);
		String cloneData = rootEl.attributeValue(CLONE_DATA);
		String flowIsView = rootEl.attributeValue("flowIsView");
		// 获取当前语言环境
		String locale = rootEl.attributeValue("locale");

		ExtactRelationFromXMLReturnDefine relationHolder = extactRelationFromXML(
				allConnectElements, allOperators);

		Map<String, Object> mapParams = extactParams(rootEl);
		mapParams.put(PROCESS_NAME_ATTR_TAG, currentProcessName);
		mapParams.put(PROCESS_EXID_ATTR_TAG, currentProcessExId);
		mapParams.put("pId", currentProcessId);
		mapParams.put("parentProcessId", parentProcessId);
		mapParams.put(ANALYSE_ID_ATTR_TAG, currentProcessAnalyseId);

		mapParams.put(PROCESS_SUB_INSIGHT, subIngisht);
		mapParams.put(PROCESS_CYCLE_LABEL, cycleLabel);
		mapParams.put(SYNC_TAG, syncTag);
		mapParams.put(CLONE_DATA, cloneData);
		mapParams.put("flowIsView", flowIsView);
		mapParams.put("locale", locale);

		// The pId attribute keys both the builder and the process node. That node gets initial()
		// and ProcessBehavior; buildAllNoInputRelations then hangs a transition to each source
		// operator off it and closes it with end().
		ProcessBuilder builder = new ProcessBuilder(currentProcessId);
		builder.createNode(currentProcessId, "PROCESS", "PROCESS",
				currentProcessName, "PROCESS", mapParams).initial()
				.behavior(ProcessBehavior.class);
		builder = buildAllNoInputRelations(relationHolder.allNoInputNode,
				builder);

		Iterator<Entry<OperatorBean, List<Element>>> allConnectIter = relationHolder.allNodeWithConnects
				.entrySet().iterator();
		// Inner operators are built at this step. Operators with any connect into a sink are
		// returned instead and are built only after the end nodes, in builNoOutOperRelations.
		BuildAllHasOutInOpersReturnDefine inOperRerturn = buildAllHasOutInOpers(
				relationHolder.allNoOutputNode, builder, allConnectIter);
		builder = inOperRerturn.builder;
		builder = builNoOutOperRelations(relationHolder.allNoOutputNode,
				builder, inOperRerturn.nodeWithNoOutputConnects);
		ProcessImpl process = (ProcessImpl) builder.buildProcess();

		for (Map.Entry<String, Object> en : mapParams.entrySet()) {
			process.addVariable(en.getKey(), en.getValue());
		}
		// Both port maps are set only when inParam is present, so an outParam passed alongside a
		// null inParam is ignored.
		if (inParam != null) {
			process.getExecutionImpl().setInputPortValue(inParam);
			process.getExecutionImpl().setOutPortValue(outParam);
		}
		// Added after the flow variables, so it replaces any isview parameter taken from the XML.
		process.addVariable(Executor.INSITGHT_ISVIEW, "true");
		process.setDeploymentId(currentProcessExId);
		// 放入运行列表
		ProcessesManager.put(currentProcessExId, process);
		return process;
	}

	/**
	 * Maps each operator element's eid to a new OperatorBean. A repeated eid replaces the earlier
	 * bean, and an element without eid is stored under the null key.
	 */
	private static HashMap<String, OperatorBean> extractAllOperFromdoc(
			Element rootEl) {
		HashMap<String, OperatorBean> allOperators = new HashMap<String, OperatorBean>();
		Iterator<Element> allOperatorEls = rootEl
				.elementIterator(OPERATOR_TAG);
		while (allOperatorEls.hasNext()) {
			// Element - operator
			Element el = allOperatorEls.next();

			OperatorBean oper = new OperatorBean();
			oper.setId(el.attributeValue(ELID_TAG));
			oper.setOperType(el.attributeValue(NODETYPE_TAG));
			oper.setOperCategory(el.attributeValue(NODECATEGORY_TAG));
			oper.setOperLabel(el.attributeValue(NODEALAIS_TAG));
			oper.setOperConfigId(el.attributeValue(NODECONFIGID_TAG));
			// The entry class name is trimmed because it is later passed to Class.forName; an
			// operator without an entry attribute keeps a null class unless its eid is START.
			if (el.attributeValue(ENTRY_CLASS_TAG) != null) {
				oper.setOperClass(el.attributeValue(ENTRY_CLASS_TAG).trim());
			}
			oper.setProperties(extactParams(el));
			// Checked after the entry attribute, so START gets the start behavior whatever its
			// entry value says.
			if (oper.getId() != null && oper.getId().equals(NODE_START_TAG)) {
				oper.setOperClass(NODE_START_BEHAVIOR);
			}
			// For the nine nodeType values listed, the nested process element is kept as
			// serialized XML in contentXML. Other operators, and these operators when they have no
			// nested process, get no contentXML set here.
			if ((oper.getOperConfigId() != null
					&& oper.getOperConfigId().equals("subprocess"))
					|| (oper.getOperConfigId() != null && oper
							.getOperConfigId().equals("bagging"))
					|| (oper.getOperConfigId() != null && oper
							.getOperConfigId().equals("regressionBagging"))
					|| (oper.getOperConfigId() != null && oper
							.getOperConfigId().equals("clacrossvalidation"))
					|| (oper.getOperConfigId() != null && oper
							.getOperConfigId().equals("regcrossvalidation"))
					|| (oper.getOperConfigId() != null && oper
							.getOperConfigId().equals("parameterselect"))
					|| (oper.getOperConfigId() != null && oper
							.getOperConfigId().equals("loopsampledata"))
					|| (oper.getOperConfigId() != null && oper
							.getOperConfigId().equals("votingclassify"))
					|| (oper.getOperConfigId() != null && oper
							.getOperConfigId().equals("votingreg"))) { // 子流程，集成型算子都是子流程模式
				Element subProcess = el.element(PROCESS_TAG);
				if (subProcess != null) {
					oper.setContentXML(subProcess.asXML());
				}
			}
			allOperators.put(oper.getId(), oper);
		}
		return allOperators;
	}

	@SuppressWarnings("unused")
	private static List<Port> extactScope(Element scopeEle, String inscopeTag) {
		if (scopeEle == null) {
			return null;
		}
		List<Port> ports = new ArrayList<Port>();
		Element typeScopeEle = scopeEle.element(inscopeTag);

		if (typeScopeEle == null) {
			return null;
		}

		List<Element> scopeEles = typeScopeEle.elements(SCOPE_PORT_TAG);

		Element ele = null;
		if (scopeEles != null && scopeEles.size() > 0) {
			for (Iterator<Element> iter = scopeEles.iterator(); iter.hasNext();) {
				ele = iter.next();
				Port port = new Port();
				port.setCode(ele.attributeValue(SCOPE_CODE_TAG));
				port.setType(ele.attributeValue(SCOPE_TYPE_TAG));
				ports.add(port);
			}
		}
		return ports;
	}

	/**
	 * Collects the direct parameter children as key-to-value strings, with later duplicates
	 * overwriting earlier ones. Each list child then becomes a nested map of its own parameter
	 * children, stored under the list's key. Example: parameter k=1 plus a list cols holding a=x
	 * gives {k=1, cols={a=x}}. A list whose key equals a parameter key replaces that parameter,
	 * and missing attributes give null keys or values, which HashMap accepts.
	 */
	public static Map<String, Object> extactParams(Element elNode) {
		Map<String, Object> params = new HashMap<String, Object>();

		List<Element> paramters = elNode.elements(PARAMETER_TAG);

		for (Iterator<Element> iter = paramters.iterator(); iter.hasNext();) {
			Element el = iter.next();
			String key = el.attributeValue(KEY_TAG);
			String value = el.attributeValue(VALUE_TAG);
			params.put(key, value);
		}

		for (Iterator<Element> iter = paramters.iterator(); iter.hasNext();) {
			Element el = iter.next();
			String key = el.attributeValue(KEY_TAG);
			String value = el.attributeValue(VALUE_TAG);
			params.put(key, value);
		}

		for (Iterator<Element> iter = paramters.iterator(); iter.hasNext();) {
			Element el = iter.next();
			String key = el.attributeValue(KEY_TAG);
			String value = el.attributeValue(VALUE_TAG);
			params.put(key, value);
		}

		List<Element> lists = elNode.elements(LIST_TAG);
		for (Iterator<Element> iter = lists.iterator(); iter.hasNext();) {
			Element elList = iter.next();
			String keyList = elList.attributeValue(KEY_TAG);
			Map<String, String> listMap = new HashMap<String, String>();
			List<Element> paramElList = elList.elements(PARAMETER_TAG);

			for (Iterator<Element> iterIn = paramElList.iterator(); iterIn
					.hasNext();) {
				Element el = iterIn.next();
				String key = el.attributeValue(KEY_TAG);
				String value = el.attributeValue(VALUE_TAG);
				listMap.put(key, value);
			}
			logger.debug("keyList:" + keyList);
			logger.debug("listMap:" + listMap.toString());
			params.put(keyList, listMap);
		}

		return params;
	}

	/**
	 * Creates the end nodes first through buildNoOutOpers. It then creates each held-back operator
	 * with every one of its transitions, including those into end nodes, and closes each with
	 * end().
	 */
	private static ProcessBuilder builNoOutOperRelations(
			Set<String> allNoOutputNode, ProcessBuilder builder,
			Map<OperatorBean, List<Element>> nodeWithNoOutputConnects)
			throws Exception {

		builder = buildNoOutOpers(allNoOutputNode, builder);

		Iterator<Entry<OperatorBean, List<Element>>> allConnWithNoOutput = nodeWithNoOutputConnects
				.entrySet().iterator();
		while (allConnWithNoOutput.hasNext()) {
			Map.Entry<OperatorBean, List<Element>> entry = allConnWithNoOutput
					.next();
			OperatorBean from = entry.getKey();
			List<Element> conns = entry.getValue();

			builder = builder.createNode(from.getId(), from.getOperType(),
					from.getOperCategory(), from.getOperLabel(),
					from.getOperConfigId(), from.getProperties(),
					from.getInScope(), from.getOutScope(),
					from.getContentXML()).behavior(
					getBehaviorClassName(from.getOperClass()));

			String to = null;
			String fromPort = null;
			String fromPortLabel = null;
			String toPort = null;
			String toPortLabel = null;
			for (Iterator<Element> iterConn = conns.iterator(); iterConn
					.hasNext();) {
				Element el = iterConn.next();
				to = el.attributeValue(TO_OP_TAG);
				fromPort = el.attributeValue(FROM_PORT_TAG);
				fromPortLabel = el.attributeValue(FROM_PORT_LABEL_TAG);
				toPort = el.attributeValue(TO_PORT_TAG);
				toPortLabel = el.attributeValue(TO_PORT_LABEL_TAG);
				builder = builder.transition(to, fromPort, fromPortLabel,
						toPort, toPortLabel);
			}
			builder = builder.end();

		}
		return builder;
	}

	/**
	 * Each sink id serves as id, type, category, label and config id alike, with EndBehavior, so
	 * any entry class or parameters on that operator element are not used for its node. Example:
	 * for connects A to B and B to C, C becomes an end node named C in all five fields.
	 */
	private static ProcessBuilder buildNoOutOpers(Set<String> allNoOutputNode,
			ProcessBuilder builder) throws Exception {

		for (Iterator<String> iterNoOut = allNoOutputNode.iterator(); iterNoOut
				.hasNext();) {
			String end = iterNoOut.next();
			builder = builder.createNode(end, end, end, end, end).behavior(
					EndBehavior.class);
			builder = builder.end();
		}
		return builder;
	}

	/**
	 * Splits source operators with isConnectToNoOutOper. Those with any connect into a sink go,
	 * unbuilt, into the returned map; the rest are created from their bean fields and behavior
	 * class, with one transition per connect element. Example: with A to B and B to C, sink C
	 * holds back B, while A is built now.
	 */
	private static BuildAllHasOutInOpersReturnDefine buildAllHasOutInOpers(
			Set<String> allNoOutputNode, ProcessBuilder builder,
			Iterator<Entry<OperatorBean, List<Element>>> allConnectIter)
			throws Exception {

		Map<OperatorBean, List<Element>> nodeWithNoOutputConnects = new HashMap<OperatorBean, List<Element>>();

		boolean isConnectedWithNoOutOper = false;
		while (allConnectIter.hasNext()) {

			Map.Entry<OperatorBean, List<Element>> entry = allConnectIter
					.next();
			OperatorBean from = entry.getKey();
			List<Element> conns = entry.getValue();

			isConnectedWithNoOutOper = isConnectToNoOutOper(allNoOutputNode,
					conns);
			if (isConnectedWithNoOutOper) {
				nodeWithNoOutputConnects.put(from, conns);
				continue;
			} else {
				builder = builder.createNode(from.getId(), from.getOperType(),
						from.getOperCategory(), from.getOperLabel(),
						from.getOperConfigId(), from.getProperties(),
						from.getInScope(), from.getOutScope(),
						from.getContentXML()).behavior(
						getBehaviorClassName(from.getOperClass()));

				String to = null;
				String fromPort = null;
				String fromPortLabel = null;
				String toPort = null;
				String toPortLabel = null;
				// One transition per connect element, so two connects to the same target through
				// different ports become two separate transitions.
				for (Iterator<Element> iterConn = conns.iterator(); iterConn
						.hasNext();) {
					Element el = iterConn.next();
					to = el.attributeValue(TO_OP_TAG);
					fromPort = el.attributeValue(FROM_PORT_TAG);
					fromPortLabel = el.attributeValue(FROM_PORT_LABEL_TAG);
					toPort = el.attributeValue(TO_PORT_TAG);
					toPortLabel = el.attributeValue(TO_PORT_LABEL_TAG);
					builder = builder.transition(to, fromPort, fromPortLabel,
							toPort, toPortLabel);
				}
				builder = builder.end();
			}
		}
		return new BuildAllHasOutInOpersReturnDefine(builder,
				nodeWithNoOutputConnects);
	}

	/**
	 * True as soon as one connect targets a sink id; an empty list gives false.
	 */
	private static Boolean isConnectToNoOutOper(Set<String> allNoOutputNode,
			List<Element> conns) {
		for (Iterator<Element> iterConn = conns.iterator(); iterConn.hasNext();) {
			Element el = iterConn.next();
			String to = el.attributeValue(TO_OP_TAG);
			if (allNoOutputNode.contains(to)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Even with no sources, end() is still called once, closing the process node without start
	 * transitions. A source is a from_op that is never a to_op, so connects forming only a cycle,
	 * such as A to B and B to A, yield no sources and no sinks.
	 */
	private static ProcessBuilder buildAllNoInputRelations(
			Set<String> allNoInputNode, ProcessBuilder builder)
			throws Exception {
		for (Iterator<String> allNoIn = allNoInputNode.iterator(); allNoIn
				.hasNext();) {
			String oper = allNoIn.next();
			builder = builder.transition(oper);
		}

		builder = builder.end();
		return builder;
	}

	/**
	 * Reads each connect once, recording its source and target, then derives sources and sinks by
	 * set difference. An operator that appears in no connect element lands in no set and gets no
	 * node. Example: A to B and B to C give sources {A}, sinks {C}, and connect lists for A and B.
	 */
	private static ExtactRelationFromXMLReturnDefine extactRelationFromXML(
			Iterator<Element> allConnectElements,
			Map<String, OperatorBean> allOperators) {

		Set<String> allNoInputNode = new HashSet<String>();
		Set<String> allNoOutputNode = new HashSet<String>();

		Map<OperatorBean, List<Element>> allNodeWithConnects = new HashMap<OperatorBean, List<Element>>();

		Set<String> allTo = new HashSet<String>();
		Set<String> allFrom = new HashSet<String>();

		while (allConnectElements.hasNext()) {
			Element elConn = allConnectElements.next();

			String from = elConn.attributeValue(FROM_OP_TAG);
			String to = elConn.attributeValue(TO_OP_TAG);
			allTo.add(to);
			allFrom.add(from);

			// Keyed by the bean looked up in allOperators; a from_op with no matching operator
			// element yields a null key, and all such connects share that single entry.
			extactIdToConn(allNodeWithConnects, elConn,
					allOperators.get(from));
		}

		for (Iterator<String> iterAllFrom = allFrom.iterator(); iterAllFrom
				.hasNext();) {
			String from = iterAllFrom.next();
			extactNoInputNodes(allTo, allNoInputNode, from);
		}

		for (Iterator<String> iterAllTo = allTo.iterator(); iterAllTo.hasNext();) {
			String to = iterAllTo.next();
			extactNoOutputNodes(allFrom, allNoOutputNode, to);
		}
		return new ExtactRelationFromXMLReturnDefine(allNoOutputNode,
				allNodeWithConnects, allNoInputNode);
	}

	/**
	 * A target counts as a sink only when it never appears as any connect's from_op.
	 */
	private static void extactNoOutputNodes(Set<String> allFrom,
			Set<String> allNoOutputNode, String to) {
		if (!allFrom.contains(to)) {
			allNoOutputNode.add(to);
		}
	}

	/**
	 * A source counts as input-free only when it never appears as any connect's to_op.
	 */
	private static void extactNoInputNodes(Set<String> allTo,
			Set<String> allNoInputNode, String from) {
		if (!allTo.contains(from)) {
			allNoInputNode.add(from);
		}
	}

	/**
	 * Groups connect elements by source bean, creating the list the first time a source is seen;
	 * list order follows the document order of the connects.
	 */
	private static void extactIdToConn(
			Map<OperatorBean, List<Element>> allNodeWithConnects,
			Element elConn, OperatorBean from) {
		List<Element> connToId = allNodeWithConnects.get(from);
		if (connToId == null) {
			connToId = new ArrayList<Element>();
			allNodeWithConnects.put(from, connToId);
		}
		connToId.add(elConn);
	}

	/**
	 * A null name, as for an operator with neither an entry attribute nor the START id, makes
	 * Class.forName throw NullPointerException. An unknown name throws ClassNotFoundException, and
	 * either one aborts genProcess.
	 */
	private static Class getBehaviorClassName(String className)
			throws ClassNotFoundException {
		logger.debug(className);
		return Class.forName(className);
	}

	/**
	 * main
	 *
	 * @param args
	 *            arguments
	 */
	public static void main(String[] args) {
		// args[0] is read before the try, so a call with no arguments fails with
		// ArrayIndexOutOfBoundsException instead of being logged.
		String hdfsPath = args[0];
		try {
			WriteMessageUtils.init();
			// Run by spark-submit the master is set; run as a plain program the flow runs in local mode.
			if (!new SparkConf().contains("spark.master")) {
				System.setProperty("spark.master", "local[*]");
			}
			logger.info("XML Path: " + hdfsPath);
			// The whole text at the given path, read as UTF-8, may hold several
			// separator-delimited flows, which excute runs in turn.
			String flowXMLStr = HdfsUtil.getAllContent(hdfsPath, "UTF-8");
			excute(flowXMLStr);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
		} catch (DocumentException e) {
			logger.error(e.getMessage(), e);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		} catch (Throwable e) {
			logger.error(e.getMessage(), e);
		}
	}
}

/*
 * Reads and edits flow definitions stored as XML, whose root holds operator, parameter and keyed
 * list elements. getGraphJson, getFlowXML and getFlowParams parse through parseText, while isSync,
 * findSyncMeta and isStream build a FlowDiagram. getFlowParams extracts the flow parameters plus
 * one datasource entry per input or output operator. modifyFlowExeidAndParamWithXMLStr takes such
 * a list back, replaces the flowParams list and refreshes the connection details of operators
 * whose datasource changed. isSync and isStream classify a flow by operator node types and report
 * problems as one joined error string.
 */
package com.valdarex.tempo.designer.mine.utils;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.mine.base.diagram.FlowDiagram;
import com.valdarex.tempo.mine.base.utils.InsightInfoDeEnUtil;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FlowXMLUtil {

	private static Document parseText(String text) throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			// External general and parameter entities and external DTD loading are switched off,
			// so the parser does not fetch resources named inside the flow text. A reader that
			// rejects a feature yields a DocumentException.
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e.getMessage(), e);
		}
		return reader.read(new InputSource(new StringReader(text)));
	}

	/**
	 * @param xml 流程XML内容
	 * @return
	 */
	public static String getGraphJson(String xml) {
		Document doc;
		try {
			doc = parseText(xml);
			Element process = doc.getRootElement();
			String baseJson = null;
			// Only parameter elements directly under the root are searched, and the first one
			// keyed flowInfo wins. Each one is expected to carry a key attribute, since equals is
			// called on it.
			List<Element> params = process.elements("parameter");
			if (params != null && params.size() > 0) {
				for (Element element : params) {
					if (element.attributeValue("key").equals("flowInfo")) {
						baseJson = element.attributeValue("value");
						break;
					}
				}
			}
			// A missing flowInfo parameter, a parse failure and a decoding failure all give null.
			if (baseJson == null) {
				return null;
			}
			try {
				return InsightInfoDeEnUtil.decode(baseJson);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		} catch (DocumentException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static Element getFlowXML(String xml){
		Document doc =null;
		try {
			doc = parseText(xml);
			// Returns the root element, or null if the text cannot be parsed.
			Element process = doc.getRootElement();
			return process;
		} catch (DocumentException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 根据流内容，返回处理后的流XML
	 * @param process 根据流内容获取的process XML
	 * @param exeid 执行ID
	 * @param pid  配置项目ID
	 * @param analyseid 创建流程ID
	 * @param flowsParams  结果参数列表
	 * @param temp
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static String modifyFlowExeidAndParamWithXMLStr(Element process,String exeid,String pid, String analyseid, List flowsParams, Map<String, String> temp){
		
		// These three attributes must already exist on the root, since their values are set in
		// place. The element passed in is edited directly and serialized at the end.
		process.attribute("exeId").setValue(exeid);
		process.attribute("pId").setValue(pid);
		process.attribute("analyseId").setValue(analyseid);
		
		//const parameter
		List<Element> flowParamsEle = process.elements("list");
		Element flowPEle = null;
		if(flowParamsEle != null && flowParamsEle.size()>0){
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			// The loop does not stop at a match, so when there are several flowParams lists the
			// last one is used.
			for (Element flowParamEle : flowParamsEle) {
				if(flowParamEle.attributeValue("key").equals("flowParams")){
					flowPEle = flowParamEle;
				}
			}
		}
		// Without a flowParams list a new list element is appended. Otherwise its old parameter
		// children are removed, so only the parameters given here remain.
		if(flowPEle == null){
			flowPEle = DocumentHelper.createElement("list");
			process.add(flowPEle);
		}else{
			//去除流中自带的参数
			List<Element> paramsEle = flowPEle.elements("parameter");
			if(paramsEle != null && paramsEle.size()>0){
				for (Element element : paramsEle) {
					flowPEle.remove(element);
				}
			}		
		}
		
		
		//grobal paramter
		//结果参数列表
		Map<String, String> datasourceParams = new HashMap<String,String>();
			
		// Each non-null entry must be a map. paramName becomes the key attribute, or an empty
		// string when missing, and paramValue becomes the value.
		if(flowsParams != null && flowsParams.size()>0){
			for (Object param : flowsParams) {
				if(null ==param){
					continue;
				}
				Map<String, Object> ps = (Map<String, Object>) param;
				String paramValue = ps.get("paramValue")== null ? null :ps.get("paramValue").toString();
				
				Element p = DocumentHelper.createElement("parameter");
				p.addAttribute("key",  ps.get("paramName") == null ? "":ps.get("paramName").toString());
				p.addAttribute("value", paramValue);
				
				String paramType =  ps.get("paramType")== null ? null:ps.get("paramType").toString();

				//如果是数据源类型的参数
				if("datasource".equals(paramType)){
					// Datasource entries are also indexed by operator eid. A repeated paramId
					// keeps the last value.
					String paramid = ps.get("paramId")== null ? null:ps.get("paramId").toString();
					datasourceParams.put(paramid, paramValue);
				}
				flowPEle.add(p);
			}
		}
		
		//根据数据源参数列表，匹配流里面的数据源信息，并修改
		if(datasourceParams.size()>0){
			// For each datasource entry, the data_input and data_output operators directly under
			// the root with that eid are updated when present. As getFlowParams builds the list,
			// paramId is the operator eid and paramValue its dataSourceCode.
			Set<String> keyset = datasourceParams.keySet();
			//读取数据库数据源
			IDataSourceService datasourceService = MupBeanUtils
					.getBean(IDataSourceService.class);
			
			for (String key : keyset) {
				String datasourceCode = datasourceParams.get(key);
				
				/*
				 * 读数据库
				 */
				Element readRdbmsEle = (Element)process.selectSingleNode("operator[@category='data_input' and @eid='"+key+"']");
				generateDatasourceElement(datasourceService, datasourceCode, readRdbmsEle);
				
				Element writeRdbmsEle = (Element) process.selectSingleNode("operator[@category='data_output' and @eid='"+key+"']");					
				generateDatasourceElement(datasourceService, datasourceCode, writeRdbmsEle);
			}	
		}
		
		// Serializes the edited root, with the new attributes and parameter list.
		return process.asXML();
	}

	/**
	 * @param datasourceService
	 * @param datasourceCode
	 * @param readRdbmsEle
	 */
	private static void generateDatasourceElement(IDataSourceService datasourceService, String datasourceCode,
			Element readRdbmsEle) {
		// A null operator, one without a dataSourceCode parameter, or one already using
		// datasourceCode is left unchanged. Otherwise the datasource is loaded by that code and
		// its details are copied into the operator's parameters.
		if(readRdbmsEle != null){
			
			Element dataSourceCodeEle = (Element)readRdbmsEle.selectSingleNode("parameter[@key='dataSourceCode']");
			if(dataSourceCodeEle != null){
				String code = dataSourceCodeEle.attributeValue("value");
				
				if(!code.equals(datasourceCode)){
					DataSourceModel dm = datasourceService.getDataSourceById(datasourceCode);
					String username = dm.getUserName();
					String password = dm.getPassword();
					String url = dm.getUrl();
					String type  = dm.getType();
					String name = dm.getName();
					
					//更改数据源代码
					dataSourceCodeEle.attribute("value").setValue(datasourceCode);
					// The username, password, url, type and datasourceName parameters must exist
					// on the operator, as each is set without a null check. Only encodeType is
					// optional.
					Element usernameEle =(Element)readRdbmsEle.selectSingleNode("parameter[@key='username']");
					usernameEle.attribute("value").setValue(username);
					Element passwordEle =(Element)readRdbmsEle.selectSingleNode("parameter[@key='password']");
					passwordEle.attribute("value").setValue(password);
					Element urlEle =(Element)readRdbmsEle.selectSingleNode("parameter[@key='url']");
					urlEle.attribute("value").setValue(url);
					Element typeEle =(Element)readRdbmsEle.selectSingleNode("parameter[@key='type']");
					typeEle.attribute("value").setValue(type);
					
					Element nameEle =(Element)readRdbmsEle.selectSingleNode("parameter[@key='datasourceName']");
					nameEle.attribute("value").setValue(name);
					
					Element encodeTypeEle =(Element)readRdbmsEle.selectSingleNode("parameter[@key='encodeType']");
					if(encodeTypeEle != null){
						//清空此属性，否则后续重新设置密码时，会有问题
						encodeTypeEle.attribute("value").setValue("");
					}
				}																					
			}								
		}							
	}

	/**
	 * 根据流内容，获取流参数信息并返回
	 * @param contentXML
	 * @return
	 */
	public static List<Map<String, Object>> getFlowParams(String contentXML) {
		Document doc;
		try {
			doc = parseText(contentXML);
			Element process = doc.getRootElement();
			// Unlike the writer above, every list keyed flowParams is read. Each of its parameters
			// becomes a map with paramName and paramValue.
			List<Element> flowParamsEle = process.elements("list");
			List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
			if(flowParamsEle != null && flowParamsEle.size()>0){
				
				for (Element flowParamEle : flowParamsEle) {
					if(flowParamEle.attributeValue("key").equals("flowParams")){
						List<Element> paramsEle = flowParamEle.elements("parameter");
						if(paramsEle != null && paramsEle.size()>0){
							for (Element element : paramsEle) {								 
								String paramKey = element.attributeValue("key");															
								String paramValue = element.attributeValue("value");
								Map<String, Object> param = new HashMap<String, Object>();
								param.put("paramName", paramKey);
								param.put("paramValue", paramValue);
								result.add(param);
							}
						}
					}
				}
			}
	
			
			
			/*
			 * 读数据库
			 */
			List<Element> readRdbmsEles = process.selectNodes("operator[@category='data_input']");
			// Datasource entries are appended after the flow parameters, inputs before outputs.
			readDatasourceInfo(result, readRdbmsEles);
			
			List<Element> writeRdbmsEles = process.selectNodes("operator[@category='data_output']");
			readDatasourceInfo(result, writeRdbmsEles);
			
			return result;
		} catch (DocumentException e) {
			e.printStackTrace();
			return null;
		}		

	}

	/**
	 * @param result
	 * @param readRdbmsEles
	 */
	private static void readDatasourceInfo(
			List<Map<String, Object>> result,
			List<Element> readRdbmsEles) {
		// Only operators with a dataSourceCode parameter produce an entry. paramName is the alias,
		// paramValue the code, paramId the eid and paramType datasource, which is the shape
		// modifyFlowExeidAndParamWithXMLStr matches on.
		if(readRdbmsEles != null && readRdbmsEles.size()>0){
			for (Element readRdbmsEle : readRdbmsEles) {
				String label = readRdbmsEle.attributeValue("alias");
				String eid = readRdbmsEle.attributeValue("eid");
				String nodeType = readRdbmsEle.attributeValue("nodeType");
				
				Element dataSourceCodeEle = (Element)readRdbmsEle.selectSingleNode("parameter[@key='dataSourceCode']");
				if(dataSourceCodeEle != null){																											
					String code = dataSourceCodeEle.attributeValue("value");
																						
					Map<String, Object> param = new HashMap<String, Object>();
					param.put("paramName", label);
					param.put("paramValue", code);
					param.put("paramType", "datasource");
					param.put("paramId", eid);		
					param.put("nodeType", nodeType);
					result.add(param);
				}								
			}
		}
	}
	
	/**
	 * 判断流是否为离线流
	 * @param contentXml
	 * @return
	 */
	public static Map<String, Object> isSync(String contentXml){
	
		Map<String,Object> map = new HashMap<String,Object>();
		FlowDiagram<String> diagram = new FlowDiagram<String>(contentXml);
		String error = null;
		List<String> errors = new  ArrayList<String>();
		Element root = diagram.getRootElement();
		// A second flow in the diagram is reported, but the remaining checks still run.
		int size = diagram.getFlowNum();
		if(size>1){
			errors.add(I18nUtils.getMineI18nValue("sync_only_one_flow"));
		}
		
		List<Element> nodes = root.selectNodes("./operator[@category='data_input']");
		int readsync = 0;
		// Each input other than readsync and readrdbms adds an error with its label. readsync
		// inputs are counted, and more than one is reported.
		for (Element e : nodes) {
			String nodeType = e.attributeValue("nodeType");
			if(!"readsync".equals(nodeType)&&!"readrdbms".equals(nodeType)&&error == null){
				errors.add(I18nUtils.getMineI18nValue("sync_not_has")+e.attributeValue("label"));
			}
			if("readsync".equals(nodeType)){
				readsync++;
			}
		}
		if(readsync>1){
			errors.add(I18nUtils.getMineI18nValue("sync_input_only_one"));
		}
		
		int syncoutput = 0;
		nodes = root.selectNodes("./operator[@category='data_output']");
		// Each output that is not syncoutput adds an error with its label. syncoutput outputs are
		// counted.
		for (Element e : nodes) {
			String nodeType = e.attributeValue("nodeType");
			//异步导出不需要判断为想要的节点， = null 阻断多余节点
			if(!"syncoutput".equals(nodeType) && error== null){
				errors.add(I18nUtils.getMineI18nValue("sync_not_has")+e.attributeValue("label"));
			}
			if("syncoutput".equals(nodeType)){
				syncoutput++;
			}
		}
		
		// The two counts must appear together. A syncoutput output with no readsync input reports
		// the input as missing, and the reverse reports the output as missing.
		if(error == null){
			if(syncoutput >0 && readsync ==0){
				errors.add(I18nUtils.getMineI18nValue("sync_input_miss"));
			}
		}
		if(error == null){
			if(readsync >0 && syncoutput ==0){
				errors.add(I18nUtils.getMineI18nValue("sync_output_miss"));
			}
		}
		
		boolean isSync = false;
		// The flow counts as offline once either count is positive, even when errors were found. A
		// lone readsync input, for example, gives isSync true plus an output-missing error.
		if(readsync > 0 || syncoutput > 0){
			isSync = true;
		}
		
		map.put("isSync", isSync);
		
		// The error key is present only when at least one check failed, with the messages joined
		// by semicolons.
		if(errors.size()>0){
			map.put("error", StringUtils.join(errors, ";"));
		}
		
		return map;
	}
	

	/**
	 * 找出离线节点
	 * @param contentXml
	 * @return
	 */
	public static Map<String, Object> findSyncMeta(String contentXml){
		
		FlowDiagram<Element> diagram = new FlowDiagram<Element>(contentXml);
		Element root = diagram.getRootElement();
		
		// Each readsync operator directly under the root must have a list keyed metadata, since
		// the first match is taken without a check.
		List<Element> nodes = root.selectNodes("./operator[@nodeType='readsync']");
		Map<String, Object> metaMap = new HashMap<String, Object>();
		for (Element n : nodes) {
			Element meta = (Element)n.selectNodes("./list[@key='metadata']").get(0);
			List<Element> ps = meta.elements("parameter");
			Map<String, String> pMap = new HashMap<String, String>();
			for (Element e : ps) {
				pMap.put(e.attributeValue("key"), e.attributeValue("value"));
			}
			// The same two keys are overwritten on each pass. With several readsync operators the
			// result describes the last one, and with none the map is empty.
			metaMap.put("metadata",pMap);
			metaMap.put("name", n.attributeValue("alias"));
		}
		
		return metaMap;
	}
	
	
	public static Map<String, Object> isStream(String contentXml){
		
		Map<String,Object> map = new HashMap<String,Object>();
		FlowDiagram<String> diagram = new FlowDiagram<String>(contentXml);
		
		List<String> errors = new  ArrayList<String>();
		Element root = diagram.getRootElement();
		
		int size = diagram.getFlowNum();
		if(size>1){
			errors.add(I18nUtils.getMineI18nValue("sync_only_one_flow"));
		}
		
		// Only readkafka inputs are counted. Other input types add no error here.
		List<Element> nodes = root.selectNodes("./operator[@category='data_input']");
		int readkafka = 0;
		for (Element e : nodes) {
			String nodeType = e.attributeValue("nodeType");
			if("readkafka".equals(nodeType)){
				readkafka++;
			}
		}
		if(readkafka > 1){
			errors.add(I18nUtils.getMineI18nValue("kafka_input_only_one"));
		}
		if(readkafka ==0){
			errors.add(I18nUtils.getMineI18nValue("kafka_input_miss"));
		}
		
		boolean isStream = false;
		// Exactly one readkafka input makes the flow a stream. A second flow in the diagram still
		// adds an error while isStream stays true.
		if(readkafka == 1){
			isStream = true;
		}
		
		map.put("isStream", isStream);
		
		if(errors.size()>0){
			map.put("error", StringUtils.join(errors, ";"));
		}
		
		return map;
	}
}

/*
 * Answers an XML KPI request with an XML reply string. The request is parsed into a
 * CorporationCode string and a list of api names. A lone user-roll request is written under a
 * LOGINUSER root. Any other request gets a return element holding a status and one Corporation
 * element per comma-separated code, each listing the requested apis with values fetched from the
 * KPI facade. Malformed or empty requests get a failure reply, and every reply passes through the
 * same pretty-printer before being returned.
 */
package com.valdarex.tempo.systemmetric.kpi.service.impl;

import com.valdarex.tempo.systemmetric.kpi.service.IKPIFacadeService;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

@Service
public class KPIService{
	private static final String KEY_CORPORATIONCODE = "CorporationCode";
	private static final String KEY_APIS = "apis";
	@Autowired
	private IKPIFacadeService kpiFacadeService;
	
	public KPIService(){
		
	}
	
	/**
	 * An empty parameter map, from a parse failure or from a request with neither CorporationCode
	 * nor api elements, gets the invalid-request reply. A request with a code but no api elements
	 * gets the no-indicator reply.
	 */
	public String getKPIValue(String arg0) {
		Map<String, Object> params = resolveXMLParam(arg0);
		List<String> apis = null;
		String corporationCode = null;
		Document result = DocumentHelper.createDocument();
		if(params!=null && params.size()>0){
			apis = (List<String>) params.get(KEY_APIS);
			if(apis==null){
				return noKPICall(result);
			}
			corporationCode = (String)params.get(KEY_CORPORATIONCODE);
			// The roll path is taken only when the single requested api is one of the two rolls. A
			// roll name mixed with other apis falls through to the general path, where it matches
			// no branch and produces an api element without a value.
			if((apis.contains("BusinessSystemLoginRoll") || apis.contains("BusinessSystemOnlineRoll")) && apis.size() == 1){
				specialInvoke(apis.get(0), corporationCode, result);
			}else{
				Element resultNode = result.addElement("return");
				Element status = resultNode.addElement("status");
				try{
					// If CorporationCode was absent, the split throws and the catch below turns
					// the reply into a failure carrying the exception message. For code "A,B" and
					// apis [ProjectNum, VisualSceneNum], this builds two Corporation elements with
					// two api children each. The facade calls take no corporation argument, so
					// both elements carry the same figures.
					String[] cs = corporationCode.split(",");
					// Status is set before the loop, so a later exception overwrites it with
					// failure. Any Corporation elements already added stay in the reply.
					status.setText("success");
					for(String c:cs){
						Element corporationNode = resultNode.addElement("Corporation");
						corporationNode.addAttribute("id", c);
						for(String api:apis){
							Element apiNode = corporationNode.addElement("api");
							apiNode.addAttribute("name", api);
							String value = null;
							//******************基础指标******************
							if(api.equals("BusinessUserRegNum")){
								value = kpiFacadeService.getBusinessUserRegNum()+"";
							}
							if(api.equals("BusinessSystemOnlineNum")){
								value = kpiFacadeService.getBusinessSystemOnlineNum()+"";
							}
							if(api.equals("BusinessDayLoginNum")){
								value = kpiFacadeService.getBusinessDayLoginNum()+"";
							}
							if(api.equals("BusinessVisitCount")){
								value = kpiFacadeService.getBusinessVisitCount()+"";
							}
							if(api.equals("BusinessSystemSessionNum")){
								value = kpiFacadeService.getBusinessSystemSessionNum()+"";
							}
							if(api.equals("BusinessSystemResponseTime")){
								value = kpiFacadeService.getBusinessSystemResponseTime()+"";
							}
							if(api.equals("BusinessSystemRunningTime")){
								value = kpiFacadeService.getBusinessSystemRunningTime()+"";
							}
							if(api.equals("BusinessDataTableSpace")){
								value = kpiFacadeService.getBusinessDataTableSpace()+"";
							}
							if(api.equals("BusinessSystemDBTime")){
								value = kpiFacadeService.getBusinessSystemDBTime()+"";
							}
							//******************项目统计******************
							if(api.equals("ProjectNum")){
								value = kpiFacadeService.getProjectNum()+"";
							}
							if(api.equals("VisualTopicsNum")){
								value = kpiFacadeService.getVisualTopicsNum()+"";
							}
							if(api.equals("VisualSceneNum")){
								value = kpiFacadeService.getVisualSceneNum()+"";
							}
							if(api.equals("DataMiningTopicsNum")){
								value = kpiFacadeService.getDataMiningTopicsNum()+"";
							}
							if(api.equals("DataMiningFlowNum")){
								value = kpiFacadeService.getDataMiningFlowNum()+"";
							}
							if(api.equals("PublishVisualSceneNum")){
								value = kpiFacadeService.getPublishVisualSceneNum()+"";
							}
							if(api.equals("PublishDataMiningFlowNum")){
								value = kpiFacadeService.getPublishDataMiningFlowNum()+"";
							}
							if(api.equals("VisulSceneVisitedNum")){
								value = kpiFacadeService.getVisulSceneVisitedNum()+"";
							}
							//******************流程与模型******************
							if(api.equals("DataMiningFlowRunningNum")){
								value = kpiFacadeService.getDataMiningFlowRunningNum()+"";
							}
							if(api.equals("VisualSceneVisitedCoverageRate")){
								value = kpiFacadeService.getVisualSceneVisitedCoverageRate()+"";
							}
							// An unrecognised api name leaves value null, which produces an empty
							// api element rather than an error.
							if(value!=null){
								Element valueNode = apiNode.addElement("value");
								valueNode.setText(value);
							}
						}
					}
				}catch(Exception e){
					status.setText("failure");
					Element message = resultNode.addElement("message");
					message.setText("获取指标出错");
					Element reason = resultNode.addElement("reason");
					reason.setText(e.getMessage());
				}
			}
			return formatXML(result);
		}else{
			return noParamCall(result);
		}
		
	}
	
	private String noParamCall(Document result){
		Element resultNode = result.addElement("return");
		Element status = resultNode.addElement("status");
		status.setText("failure");
		Element message = resultNode.addElement("message");
		message.setText("无效的请求");
		Element reason = resultNode.addElement("reason");
		reason.setText("请求参数解析失败，请检查参数是否合法");
		return formatXML(result);
	}
	private String noKPICall(Document result) {
		Element resultNode = result.addElement("return");
		Element status = resultNode.addElement("status");
		status.setText("failure");
		Element message = resultNode.addElement("message");
		message.setText("无效的请求");
		Element reason = resultNode.addElement("reason");
		reason.setText("请求中没有有效的指标");
		return formatXML(result);
	}
	/**
	 * Renders the document with indentation. Because output goes to a string, the encoding setting
	 * only changes the name given in the XML declaration. If writing fails, the compact asXML text
	 * taken first is returned instead.
	 */
	private String formatXML(Document doc){
		String xml = doc.asXML();
		StringWriter writer = new StringWriter();
		OutputFormat format = OutputFormat.createPrettyPrint();
		format.setExpandEmptyElements(true);// 空元素输出为成对标签
		format.setEncoding("gb2312");
		XMLWriter xmlWriter = new XMLWriter(writer, format);
		try {
			xmlWriter.write(doc);
			xml = writer.toString();
			writer.close(); // 记得关闭输出流
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return xml;
	}
	
	/**
	 * Writes one USERINFO element per user with seven fixed children, and any missing key becomes
	 * empty text. Maps built by KPIFacadeService for the online roll carry only id, code, name,
	 * deptname and orgname, so LDAPID, SUBCOMPANY, BUREAU and ISLDAPID come out empty for that
	 * roll. If the fetched list is empty, LOGINUSER is left with no children.
	 */
	private void specialInvoke(String api, String deptcodes,Document result){
		List<Map<String,Object>> users = new ArrayList<Map<String,Object>>();
		Element loginuserNode = result.addElement("LOGINUSER");
		if(api.equals("BusinessSystemOnlineRoll")){
			List<Map<String,Object>> onlineUsers = kpiFacadeService.getBusinessSystemOnlineRoll();
			users.addAll(onlineUsers);
		}
		if(api.equals("BusinessSystemLoginRoll")){
			List<Map<String,Object>> dayUsers = kpiFacadeService.getBusinessSystemLoginRoll();
			users.addAll(dayUsers);
		}
		if(users!=null && users.size()>0){
			for(Map<String,Object> map:users){
				Element userinfoNode = loginuserNode.addElement("USERINFO");
				Element ldapidNode = userinfoNode.addElement("LDAPID");
				ldapidNode.setText(map.get("LDAPID")==null?"":(String)map.get("LDAPID"));
				Element corporationNode = userinfoNode.addElement("CORPORATION");
				corporationNode.setText(map.get("orgname")==null?"":(String)map.get("orgname"));
				Element subcompanyNode = userinfoNode.addElement("SUBCOMPANY");
				subcompanyNode.setText(map.get("SUBCOMPANY")==null?"":(String)map.get("SUBCOMPANY"));
				Element bureauNode = userinfoNode.addElement("BUREAU");
				bureauNode.setText(map.get("BUREAU")==null?"":(String)map.get("BUREAU"));
				Element departmentNode = userinfoNode.addElement("DEPARTMENT");
				departmentNode.setText(map.get("deptname")==null?"":(String)map.get("deptname"));
				Element nameNode = userinfoNode.addElement("NAME");
				nameNode.setText(map.get("name")==null?"":(String)map.get("name"));
				Element isldapidNode = userinfoNode.addElement("ISLDAPID");
				isldapidNode.setText(map.get("ISLDAPID")==null?"":(String)map.get("ISLDAPID"));
			}
		}
	}
	
	/**
	 * Expects a root element named info with a CorporationCode child and api children whose name
	 * attribute gives the indicator, for example <info><CorporationCode>A,B</CorporationCode><api
	 * name="ProjectNum"/></info>. Parse and feature-setting errors are printed. Whatever was
	 * collected before the error is returned, which is normally an empty map.
	 */
	public Map<String, Object> resolveXMLParam(String xml){
		Map<String, Object> params = new HashMap<String, Object>();
		try {
			// 禁止DOCTYPE与外部实体，防止XXE
			SAXReader reader = new SAXReader();
			reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document doc = reader.read(new StringReader(xml));
			Node node = doc.selectSingleNode("info/CorporationCode");
			if(node!=null){
				params.put(KPIService.KEY_CORPORATIONCODE, node.getText());
			}
			@SuppressWarnings("unchecked")
			List<Element> apis = doc.selectNodes("info/api");
			if(apis!=null && apis.size()>0){
				List<String> apiNames = new ArrayList<String>();
				for(Element node2:apis){
					// An api element without a name attribute adds null to the list. That null
					// later makes the equals calls in getKPIValue throw, and the reply then
					// reports failure.
					apiNames.add(node2.attributeValue("name"));
				}
				params.put(KPIService.KEY_APIS, apiNames);
			}
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return params;
	}
	
}

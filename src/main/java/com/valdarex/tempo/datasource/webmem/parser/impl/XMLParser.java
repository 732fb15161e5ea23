/*
 * Loads an XML document from a script source, a local file URI, or an HTTP/HTTPS URL, and converts
 * its element names into a nested tree of maps with slash-separated paths. parse gets the document
 * from loadXMLFile, builds a level-1 node for the root element with buildRootNode, and lets
 * document2Tree add descendants recursively. Only element names shape the tree; text and
 * attributes are not read. A missing document or a root with no child elements gives a result map
 * with "flag" false.
 */
package com.valdarex.tempo.datasource.webmem.parser.impl;

import com.valdarex.tempo.datasource.webmem.model.TempoDataSourceWebMem;
import com.valdarex.tempo.datasource.webmem.parser.DataParser;
import com.valdarex.tempo.datasource.webmem.service.impl.WebMemService;

import java.io.File;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * @Description:(xml文件解析)
 */
public class XMLParser extends DataParser {
	public static Logger logger = Logger.getLogger(WebMemService.class);
	@Override
	public Map<String, Object> parse(TempoDataSourceWebMem dataSourceWebMem) {
		Map<String, Object> map = new HashMap<String, Object>();
		String url = dataSourceWebMem.getUrl();
		String userName = dataSourceWebMem.getUserName();
		String password = dataSourceWebMem.getUserPass();
		String requestType = dataSourceWebMem.getRequestType();
		String paramJson = dataSourceWebMem.getParams();
		String headerJson = dataSourceWebMem.getHeaders();
		Map<String, String> params = getParams(paramJson);
		Map<String, String> headers = getParams(headerJson);
		Document document = null;
		// Any load error is logged and its message kept in "moreInfo". The finally block then
		// returns the failure map, since the document is still null.
		try {
			document = loadXMLFile(url, params, headers, requestType, userName, password,dataSourceWebMem);
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			map.put("moreInfo",e.getMessage());
		}finally {
			if (document == null){
				map.put("flag", false);
				map.put("msg", "解析失败,返回文件错误,请检查地址或文件格式是否正确");
				return map;
			}
		}
		Element root = document.getRootElement();
		List<Element> rootElements = root.elements();
		// A root element with no child elements is reported as a data format failure, not as a
		// one-node tree.
		if (rootElements == null || rootElements.size() <= 0){
			map.put("flag", false);
			map.put("msg", "解析失败,数据格式错误");
			return map;
		}
		//根节点信息
		Map<String, Object> rootNode = buildRootNode(root);
		// The root node map is filled in place; its "children" list is added only when the root
		// has child elements.
		document2Tree(root,rootNode);
		List<Map<String, Object>> nodes = new ArrayList<Map<String, Object>>();
		nodes.add(rootNode);
		map.put("flag", true);
		map.put("dataType", dataSourceWebMem.getDataType());
		map.put("resultData", nodes);
		return map;
	}

	/*<p>构造根节点信息 </p>*/
	private Map<String, Object> buildRootNode(Element root) {
		// The root path is "/" plus the root name, for example "/orders". Every descendant path
		// extends this value.
		String rootName = root.getName();
		String rootPath = "/" + rootName;
		Map<String, Object> rootNode = new HashMap<String, Object>();
		rootNode.put("name", rootName);
		rootNode.put("title", rootName);
		rootNode.put("type", "string");
		rootNode.put("xpath", rootPath);
		rootNode.put("level", 1);
		return rootNode;
	}

	/*<p>生成xml节点树 </p>*/
	private void document2Tree(Element element, Map<String, Object> rootNode) {
		// Reads level and path from the parent's map, so each call depends on buildRootNode or a
		// previous call having set both.
		int level = (int) rootNode.get("level");
		String path = (String) rootNode.get("xpath");
		List<Element> elements = element.elements();
		if (elements == null || elements.size() < 0){
			return;
		}
		// Children sit one level below their parent. For example, a child of the level-1 root gets
		// level 2.
		level++;
		List<Map<String, Object>> childrens = new ArrayList<Map<String, Object>>();
		Map<String, Object> item = null;
		Set<String> names = new HashSet<String>();
		for (Element ele : elements) {
			item = new HashMap<String, Object>();
			String nodeName = ele.getName();
			String nodePath = path + "/" + nodeName;
			// Only the first element of each name among siblings is kept and expanded. With
			// <list><item><a/></item><item><b/></item></list>, the tree shows list/item/a, and b
			// never appears.
			if (names.contains(nodeName)) {
				continue;
			}
			item.put("name", nodeName);
			item.put("title", nodeName);
			item.put("type", "string");
			item.put("xpath", nodePath);
			item.put("level", level);
			names.add(nodeName);
			childrens.add(item);
			// "children" is set only once a child is added, so leaf elements have no "children"
			// key at all.
			rootNode.put("children", childrens);
			// Recursion goes into every kept child, so the depth of this walk follows the depth of
			// the document.
			document2Tree(ele, item);
		}

	}

	/**
	 * 加载xml文件.
	 *
	 * @param uriStr                xml文件地址/接口地址
	 * @param params                请求参数
	 * @param httpHeadParams        请求头信息
	 * @param httpMethod            请求
	 * @param userName              用户名
	 * @param password              密码
	 * @return Document 返回文件内容
	 * @throws Exception
	 */
	public Document loadXMLFile(String uriStr,Map<String, String> params, Map<String, String> httpHeadParams,String httpMethod,
									String userName, String password,TempoDataSourceWebMem tempoDSM) throws Exception {
		Document document = null;
		try {
			// External general and parameter entities and external DTD loading are switched off on
			// the reader before any input is parsed.
			SAXReader saxReader = new SAXReader();
			// 禁止加载外部实体
			saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			URI uri = new URI(uriStr);
			String strXML="";
			// Script sources skip the scheme checks, and their text goes through the same logging
			// and trimming as HTTP bodies.
			if (tempoDSM.getSelecttype() != null && !tempoDSM.getSelecttype().equals("http")) {
					strXML = getScriptTextData(params,tempoDSM);
			} else {
				if (uri.getScheme() == null || uri.getScheme().trim().equals("")) {
					throw new Exception("Illegal URI:" + uriStr);
				} else if (uri.getScheme().toLowerCase().equals("file")) {
					// A file URI is parsed straight from disk and returned at once, bypassing the
					// logging and the leading-text trim below.
					document = saxReader.read(new File(uri.getRawPath()));
					return document;
				} else if (uri.getScheme().toLowerCase().equals("http") || uri.getScheme().toLowerCase().equals("https")) {
						strXML = getHttpTextData(uriStr, params, httpHeadParams,
								httpMethod, userName, password,tempoDSM.getRequestDataType());
				}
			}
			if(strXML == null)
				logger.info("接口调用返回值：null");
			// Only the first 200 characters of the fetched text are logged.
			if(strXML.length()>200)
				logger.info("接口调用返回值："+strXML.substring(0,200));
			else
				logger.info("接口调用返回值："+strXML);
			// Anything before the first '<' is cut off. For example, "xyz<a/>" becomes "<a/>".
			// Text without any '<' makes substring throw, and the wrapped exception makes parse
			// report failure.
			int idex = strXML.indexOf("<");
			strXML = strXML.substring(idex);
			try {
				// A parse error is wrapped here and wrapped again by the outer catch, so callers
				// see an Exception whose cause is another Exception.
				document = saxReader.read(new StringReader(strXML));
			} catch (DocumentException ex) {
				throw new Exception(ex);
			}
			return document;
		} catch (Exception e) {
			throw new Exception(e);
		}
	}
}

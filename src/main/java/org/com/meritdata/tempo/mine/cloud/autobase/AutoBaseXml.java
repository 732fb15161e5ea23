package org.com.meritdata.tempo.mine.cloud.autobase;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Base of the controllers of the automatic operators (automatic classification, regression, time
 * series, voting): the algorithms an automatic operator of a type can try, with their parameters,
 * as the operator's settings page lists them. They are read from the classpath file
 * {@code autobase/<type>.xml}:
 * <pre>
 * &lt;auto&gt;
 *   &lt;algorithm id="0" name="ma" label="..."&gt;
 *     &lt;param name="n" label="..." type="int" default="3" min="1" max="12" step="1"/&gt;
 *   &lt;/algorithm&gt;
 * &lt;/auto&gt;
 * </pre>
 * The ids and names are what the operator receives as algIdList and algNameList, the parameter
 * names what its parameter sets name.
 */
public class AutoBaseXml {

	/**
	 * The algorithms of the type, in file order: id, name, label and params (the attributes of each
	 * param). An unknown type has none.
	 */
	public List<Map<String, Object>> tree(String type) {
		List<Map<String, Object>> tree = new ArrayList<Map<String, Object>>();
		for (Element algorithm : algorithms(type)) {
			Map<String, Object> node = attributes(algorithm);
			List<Map<String, Object>> params = new ArrayList<Map<String, Object>>();
			for (Object param : algorithm.elements("param")) {
				params.add(attributes((Element) param));
			}
			node.put("params", params);
			tree.add(node);
		}
		return tree;
	}

	/**
	 * The parameters of one algorithm: request parameters "type" and "id" or "name"; an empty
	 * list if there is no such algorithm.
	 */
	public Object parmeter(Map<String, Object> param) {
		String id = param.get("id") == null ? null : String.valueOf(param.get("id"));
		String name = param.get("name") == null ? null : String.valueOf(param.get("name"));
		for (Map<String, Object> algorithm : tree(param.get("type") == null ? null : String.valueOf(param.get("type")))) {
			if ((id != null && id.equals(algorithm.get("id"))) || (name != null && name.equals(algorithm.get("name")))) {
				return algorithm.get("params");
			}
		}
		return new ArrayList<Map<String, Object>>();
	}

	@SuppressWarnings("unchecked")
	private List<Element> algorithms(String type) {
		if (type == null || !type.matches("[A-Za-z0-9_]+")) {
			return new ArrayList<Element>();
		}
		try (InputStream in = AutoBaseXml.class.getClassLoader().getResourceAsStream("autobase/" + type + ".xml")) {
			if (in == null) {
				return new ArrayList<Element>();
			}
			Document document = new SAXReader().read(in);
			return document.getRootElement().elements("algorithm");
		} catch (Exception e) {
			throw new IllegalStateException("cannot read autobase/" + type + ".xml", e);
		}
	}

	private static Map<String, Object> attributes(Element element) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Object attribute : element.attributes()) {
			map.put(((Attribute) attribute).getName(), ((Attribute) attribute).getValue());
		}
		return map;
	}
}

package com.valdarex.tempo.mapdata.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 把 XML(如 map_plugin.xml)读成 Map: 元素名为键; 只有文本的元素取其文本, 否则为其属性与子元素组成的 Map,
 * 同名子元素重复时为 List.
 */
public class XMLUtils {

	public static Document string2Dom(String xml) {
		try {
			return DocumentHelper.parseText(xml);
		} catch (DocumentException e) {
			throw new IllegalArgumentException("不是合法的XML: " + e.getMessage(), e);
		}
	}

	public static Map<String, Object> dom2Map(Document document) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		Element root = document.getRootElement();
		map.put(root.getName(), element2Object(root));
		return map;
	}

	@SuppressWarnings("unchecked")
	private static Object element2Object(Element element) {
		if (element.attributeCount() == 0 && element.elements().isEmpty()) {
			return element.getTextTrim();
		}
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Iterator<Attribute> it = element.attributeIterator(); it.hasNext();) {
			Attribute attribute = it.next();
			map.put(attribute.getName(), attribute.getValue());
		}
		for (Iterator<Element> it = element.elementIterator(); it.hasNext();) {
			Element child = it.next();
			Object value = element2Object(child);
			Object old = map.get(child.getName());
			if (old == null) {
				map.put(child.getName(), value);
			} else if (old instanceof List) {
				((List<Object>) old).add(value);
			} else {
				List<Object> list = new ArrayList<Object>();
				list.add(old);
				list.add(value);
				map.put(child.getName(), list);
			}
		}
		return map;
	}
}

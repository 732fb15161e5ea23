package com.valdarex.tempo.impexp.imp.config;

import com.valdarex.tempo.impexp.imp.dataloader.RowDataLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * One import, read from the root element of a config.import.xml:
 * <pre>
 * &lt;import id="..." name="..." template="classpath:..." handler="bean name" loader="RowDataLoader class" startNum="1"&gt;
 *   &lt;column colNum="0" fieldName="code" fieldType="java.lang.String"&gt;&lt;checker type="..." value="..."/&gt;&lt;/column&gt;
 * &lt;/import&gt;
 * </pre>
 * startNum is the number of leading rows (headers) that are not data. The user parameters and the
 * file name are set per upload.
 */
public class ImpConfig {

	private String id;
	private String name;
	private String template;
	private String handler;
	private RowDataLoader loader;
	private List<Column> columns = new ArrayList<>();
	private Integer startNum = 0;
	private Map<String, Object> userParams;
	private String fileName;

	public ImpConfig() {
	}

	public ImpConfig(Element e) throws ReflectiveOperationException {
		id = e.attributeValue("id");
		name = e.attributeValue("name");
		template = e.attributeValue("template");
		handler = e.attributeValue("handler");
		String loaderClass = e.attributeValue("loader");
		if (loaderClass != null && !"".equals(loaderClass)) {
			loader = (RowDataLoader) Class.forName(loaderClass).getConstructor().newInstance();
		}
		String start = e.attributeValue("startNum");
		if (start != null && !"".equals(start)) {
			startNum = Integer.valueOf(start);
		}
		List<Element> cols = e.elements("column");
		for (int i = 0; i < cols.size(); i++) {
			columns.add(new Column(cols.get(i), i));
		}
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public String getHandler() {
		return handler;
	}

	public void setHandler(String handler) {
		this.handler = handler;
	}

	public RowDataLoader getLoader() {
		return loader;
	}

	public void setLoader(RowDataLoader loader) {
		this.loader = loader;
	}

	public List<Column> getColumns() {
		return columns;
	}

	public void setColumns(List<Column> columns) {
		this.columns = columns;
	}

	public Integer getStartNum() {
		return startNum;
	}

	public void setStartNum(Integer startNum) {
		this.startNum = startNum;
	}

	public Map<String, Object> getUserParams() {
		return userParams;
	}

	public void setUserParams(Map<String, Object> userParams) {
		this.userParams = userParams;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}

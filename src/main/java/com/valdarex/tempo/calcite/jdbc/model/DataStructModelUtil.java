/*
 * Reads one data struct model from a dom4j schema node. The name, title and structType come from
 * child elements of the same names, and xmlToColumn turns each column element under columns into a
 * DataStructColumn.
 */
package com.valdarex.tempo.calcite.jdbc.model;

import java.util.List;

import org.dom4j.Node;

public class DataStructModelUtil {
	public static DataStructModel paseFromXML(Node schema) throws Exception {
		DataStructModel dsm = new DataStructModel();
		String name = schema.selectSingleNode("name").getText();
		String title = schema.selectSingleNode("title").getText();
		String structType = schema.selectSingleNode("structType").getText();
		List<Node> nodes = schema.selectSingleNode("columns").selectNodes("column");
		for(Node node:nodes){
			DataStructColumn col = xmlToColumn(node);
			dsm.addColumn(col);
		}
		dsm.setName(name);
		dsm.setTitle(title);
		// This is set last, so an unsupported structType throws only after all columns have been
		// parsed.
		dsm.setStructType(structType);
		return dsm;
	}
	
	public static DataStructColumn xmlToColumn(Node columnEl) {
		DataStructColumn dsc = new DataStructColumn();
		// All four child elements must exist for each column.
		String name = columnEl.selectSingleNode("name").getText();
		String type = columnEl.selectSingleNode("type").getText();
		String pathExpr = columnEl.selectSingleNode("pathExpr").getText();
		String desc = columnEl.selectSingleNode("desc").getText();
		dsc.setName(name);
		dsc.setType(type);
		dsc.setPathExpr(pathExpr);
		dsc.setDesc(desc);
		return dsc;
	}
}

/*
 * Holds what Executor.extactRelationFromXML derives from connect elements: the ids only ever
 * targeted (sinks), the ids only ever used as sources, and each source operator's connect
 * elements. Executor reads these package-private fields directly.
 */
package com.valdarex.tempo.mine.server.executor;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

public class ExtactRelationFromXMLReturnDefine {
	public ExtactRelationFromXMLReturnDefine(Set<String> allNoOutputNode,
			Map<OperatorBean, List<Element>> allNodeWithConnects,
			Set<String> allNoInputNode) {
		super();
		this.allNoOutputNode = allNoOutputNode;
		this.allNodeWithConnects = allNodeWithConnects;
		this.allNoInputNode = allNoInputNode;
	}

	Set<String> allNoOutputNode = null;
	Map<OperatorBean, List<Element>> allNodeWithConnects = null;
	Set<String> allNoInputNode = null;
}

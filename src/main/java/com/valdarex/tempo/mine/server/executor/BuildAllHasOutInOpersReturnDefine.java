/*
 * Pairs the builder returned by Executor.buildAllHasOutInOpers with the operators it held back
 * because one of their connects leads into a sink, each with its connect elements. Executor reads
 * both package-private fields directly.
 */
package com.valdarex.tempo.mine.server.executor;

import com.valdarex.tempo.mine.operator.ProcessBuilder;

import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class BuildAllHasOutInOpersReturnDefine {
	public BuildAllHasOutInOpersReturnDefine(ProcessBuilder builder,
			Map<OperatorBean, List<Element>> nodeWithNoOutputConnects) {
		super();
		this.builder = builder;
		this.nodeWithNoOutputConnects = nodeWithNoOutputConnects;
	}

	ProcessBuilder builder = null;
	Map<OperatorBean, List<Element>> nodeWithNoOutputConnects = null;
}

package com.valdarex.tempo.mine.jobproxy.utils;

import org.dom4j.Element;

/**
 * 判断流程是否需要以客户端（yarn-client）方式运行：含R脚本节点的流程，R在提交任务的本机执行。
 */
public class ClientMode {

	public static final String R_NODE_TYPE = "rscript";

	/** Whether the flow, sub-processes included, has an R script node. */
	public static boolean is(Element process) {
		return !process.selectNodes(".//operator[@nodeType='" + R_NODE_TYPE + "']").isEmpty();
	}
}

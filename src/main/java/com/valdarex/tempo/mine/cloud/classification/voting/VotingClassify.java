/*
 * Spring MVC controller for the voting classifier: a request to votingclassify/tree returns, as
 * the response body, the node-tree list that the inherited tree method builds for this class's
 * auto type key.
 */
package com.valdarex.tempo.mine.cloud.classification.voting;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.com.meritdata.tempo.mine.cloud.autobase.AutoBaseXml;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 投票分类
*
 */
@Controller
@RequestMapping("votingclassify")
public class VotingClassify extends AutoBaseXml {
	private static final Logger LOGGER = Logger.getLogger(VotingClassify.class);
	/**
	 * Key handed to the inherited tree method; it equals the class-level request path, so both
	 * name the same classifier type.
	 */
	String AUTOTYPE="votingclassify";

	// 获取节点树
	@RequestMapping("/tree")
	@ResponseBody
	public List<Map<String, Object>> tree() {
		return super.tree(AUTOTYPE);
	}

}

/*
 * Spring MVC controller that answers requests under the autoclassification path. It adds no logic
 * of its own and hands both requests to the inherited AutoBaseXml methods. The tree request always
 * passes the fixed type "classification". The parameter request forwards the caller's parameters
 * unchanged.
 */
package com.valdarex.tempo.mine.cloud.evaluation.autoclassification;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.com.meritdata.tempo.mine.cloud.autobase.AutoBaseXml;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 模型评估-auto分析
 *
 */
@Controller
@RequestMapping("autoclassification")
public class AutoClassificationTree extends AutoBaseXml {
	private static final Logger LOGGER = Logger.getLogger(AutoClassificationTree.class);
	/**
	 * Package-private and not final, so code in the same package can change it; tree passes its
	 * current value on each call.
	 */
	String AUTOTYPE = "classification";//建模算法类型

	/**
	 * 获取模型树
	 */
	@RequestMapping("/tree")
	@ResponseBody
	public List<Map<String, Object>> tree( ) {
		return super.tree(AUTOTYPE);
	}
	/**
	 * 获取参数
	 */
	@Override
	@RequestMapping("/parmeter")
	@ResponseBody
	public Object parmeter(@RequestParam Map<String, Object> param) {
		// Spring collects every request parameter into this map as name-value pairs before the
		// call.
		return super.parmeter(param);
	}

}

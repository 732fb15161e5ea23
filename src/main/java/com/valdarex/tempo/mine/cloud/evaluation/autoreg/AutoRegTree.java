/*
 * Spring MVC controller under the "autoreg" path that hands both of its endpoints to the inherited
 * AutoBaseXml methods: /tree passes the fixed type "regression", and /parmeter forwards every
 * request parameter as a map unchanged.
 */
package com.valdarex.tempo.mine.cloud.evaluation.autoreg;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.com.meritdata.tempo.mine.cloud.autobase.AutoBaseXml;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "autoreg")
public class AutoRegTree extends AutoBaseXml {
	private static final Logger LOGGER = Logger.getLogger(AutoRegTree.class);
	/**
	 * Type argument sent to the inherited tree method on each /tree request.
	 */
	String AUTOTYPE = "regression";

	@RequestMapping("/tree")
	@ResponseBody
	public List<Map<String, Object>> tree() {
		return super.tree(AUTOTYPE);
	}

	@RequestMapping("/parmeter")
	@ResponseBody
	@Override
	public Object parmeter(@RequestParam Map<String, Object> param) {
		return super.parmeter(param);
	}

}

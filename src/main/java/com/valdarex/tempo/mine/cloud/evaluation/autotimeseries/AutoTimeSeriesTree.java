/*
 * Spring controller under "autotimeseries" that passes both of its requests to AutoBaseXml. The
 * tree request sends the type "timeseries". The other request sends on every request parameter as
 * a map, and each result is written to the response body.
 */
package com.valdarex.tempo.mine.cloud.evaluation.autotimeseries;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.com.meritdata.tempo.mine.cloud.autobase.AutoBaseXml;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("autotimeseries")
public class AutoTimeSeriesTree extends AutoBaseXml {
	private static final Logger LOGGER = Logger.getLogger(AutoTimeSeriesTree.class);

	/**
	 * tree() reads this non-final field, so changing it changes the type passed to super.tree.
	 */
	String AUTOTYPE = "timeseries";

	@RequestMapping("/tree")
	@ResponseBody
	public List<Map<String, Object>> tree() {
		return super.tree(AUTOTYPE);
	}

	@Override
	@RequestMapping("/parmeter")
	@ResponseBody
	public Object parmeter(@RequestParam Map<String, Object> param) {
		// The @RequestParam Map has no name, so Spring fills it with all request parameters.
		return super.parmeter(param);
	}

}

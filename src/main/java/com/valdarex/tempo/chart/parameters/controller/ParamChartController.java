/*
 * Handles POST requests to /paramChartController/updateParamColumn, binding three request
 * parameters and writing the returned ParamInfo as the response body.
 */
package com.valdarex.tempo.chart.parameters.controller;

import com.valdarex.tempo.designer.bicommon.parameter.model.ParamInfo;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The explicit bean name registers this controller as paramChartController in the Spring context.
 */
@Controller ("paramChartController")
@RequestMapping(value = "/paramChartController")
public class ParamChartController {

	// All three parameters are required by default, so Spring rejects a request lacking paramCode,
	// appId or status before this method runs.
	@RequestMapping(value = "/updateParamColumn", method = RequestMethod.POST)
	@ResponseBody
    public ParamInfo updateParamColumn(@RequestParam(value = "paramCode") String paramCode,
                                       @RequestParam(value = "appId") String appId, @RequestParam(value = "status") String status) {
        return null;
    }
}

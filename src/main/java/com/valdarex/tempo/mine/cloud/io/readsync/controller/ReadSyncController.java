/*
 * Validates a posted regular expression by asking Xeger to generate one sample string from it. The
 * reply reports success only if reading the parameter, parsing the pattern and generating the
 * sample all finish without an exception.
 */
package com.valdarex.tempo.mine.cloud.io.readsync.controller;

import java.util.HashMap;
import java.util.Map;

import nl.flotsam.xeger.Xeger;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("readSync")
public class ReadSyncController {
	/**
	 * 校验正则表达式
	 * @param params
	 * @return
	 */
	@RequestMapping(value="/validReg",method=RequestMethod.POST)
	@ResponseBody
	public Map<String, String> validReg(@RequestParam Map<String, Object> params) {
		Map<String, String> res = new HashMap<String, String>();
		// Preset to error, so any exception, including a missing reg parameter, leaves this status
		// in the reply.
		res.put("status", "error");
		try {
			String reg = params.get("reg").toString();
			
			Xeger generator = new Xeger(reg);
			String value =generator.generate();
			System.out.println("--"+value);
			res.put("status", "success");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return res;
	}
}

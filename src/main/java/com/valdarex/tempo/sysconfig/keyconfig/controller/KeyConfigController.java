/*
 * Handles a posted key string. AuthorityLoader parses it, and only when the result's "flag" reads
 * "true" is the same string published on SYSTEM_PF_SERIES_NUMBER_UPDATE_CHANNEL, where
 * KeyConfigListener parses it again. The parse result map becomes the JSON response either way.
 */
package com.valdarex.tempo.sysconfig.keyconfig.controller;

import com.valdarex.tempo.base.authority.AuthorityLoader;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import java.io.IOException;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="identifier")
public class KeyConfigController {
	@RequestMapping(value="/updatekey",method=RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> updateKey(HttpServletRequest request,HttpServletResponse response, String identifyKey) throws IOException{
		Map<String, Object> map = AuthorityLoader.parsePrivateKey(identifyKey);
		// String.valueOf accepts either a Boolean true or the text "true"; a missing flag or any
		// other value skips publishing.
		if(map.get("flag") != null && "true".equals(String.valueOf(map.get("flag")))){
			SysCacheServiceFacade.publish("SYSTEM_PF_SERIES_NUMBER_UPDATE_CHANNEL", identifyKey);
		}
		return map;
	}
}

/*
 * Accepts a POSTed user payload in "userInfo" and checks requestId against
 * "systemUserSyncRestfulApi". An invalid request gets a localized request-error text; otherwise
 * the reply is the string returned by the employee sync service.
 */
package com.valdarex.tempo.webapi.controller;

import com.valdarex.tempo.organization.sync.empsync.IEmpSyncService;
import com.valdarex.tempo.sysconfig.webapi.util.TempoApiUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/webapi/user")
public class SystemUserSyncController {

	@Autowired
	private IEmpSyncService empSyncService;

	@RequestMapping(value = "sync", method = RequestMethod.POST)
	@ResponseBody
	public String sync(@RequestParam Map<String, Object> param) {
		String requestId = (String) param.get("requestId");
		// The payload is not checked for null or blank here and is handed to the sync service as
		// received.
		String userInfo = (String) param.get("userInfo");

		if (!TempoApiUtil.validRequestId("systemUserSyncRestfulApi", requestId)) {
			return I18nUtils.getMineI18nValue("webapi_requestError");
		}
		return empSyncService.sync(userInfo);

	}
}

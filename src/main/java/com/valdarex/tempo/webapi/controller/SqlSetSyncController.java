/*
 * Receives a POSTed SQL dataset definition and checks its requestId against the API code
 * "dataPermessionSqlSetSyncRestfulApi". A valid request passes the whole parameter map to the
 * dataset service to save or update a SQL view. The reply is a map with "res" set to "ok" or
 * "fail", and a "msg" on failure.
 */
package com.valdarex.tempo.webapi.controller;

import com.valdarex.tempo.datasource.plugin.sqldataset.service.ISqlDatasetService;
import com.valdarex.tempo.sysconfig.webapi.util.TempoApiUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/webapi/sqlsetSync")
public class SqlSetSyncController {
	@Autowired
	private ISqlDatasetService sqlDatasetService;

	@ResponseBody
	@RequestMapping(value = "sync", method = RequestMethod.POST)
	public Map<String, String> syncSqlSet(HttpServletRequest request, @RequestParam Map<String, Object> param) {
		Map<String, String> res = new HashMap<>();
		try {
			String requestId = (String) param.get("requestId");

			if (TempoApiUtil.validRequestId("dataPermessionSqlSetSyncRestfulApi", requestId)) {

				Map<String, Object> map = sqlDatasetService.saveOrUpdateSqlView(param);
				// String.valueOf turns a missing flag into "null", which counts as success. Only a
				// flag whose text is exactly "false" is reported as a failure, with the service's
				// msg.
				if ("false".equals(String.valueOf(map.get("flag")))) {
					res.put("res", "fail");
					res.put("msg", String.valueOf(map.get("msg")));
				} else {
					res.put("res", "ok");
				}

			} else {
				res.put("res", "fail");
				res.put("msg", I18nUtils.getMineI18nValue("webapi_requestError"));
			}
		} catch (Exception e) {
			// Any exception from validation or the service becomes a "fail" reply carrying the
			// exception message, which may itself be null.
			e.printStackTrace();
			res.put("res", "fail");
			res.put("msg", e.getMessage());
		}

		return res;

	}

}

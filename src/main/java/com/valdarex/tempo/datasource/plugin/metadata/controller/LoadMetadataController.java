/*
 * Serves the "metadata/getDataSort" request. It reads the JSON request body as a list of strings,
 * passes it to the metadata service's getDataSortNumber, and returns that service's map directly
 * as the response body.
 */
package com.valdarex.tempo.datasource.plugin.metadata.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.datasource.plugin.metadata.service.ILoadMetadataService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value = "metadata")
public class LoadMetadataController {

	@Autowired
	private ILoadMetadataService metadataService;
	
	@RequestMapping(value = "getDataSort")
	@ResponseBody
	public Map<String, Object> getDataSort(@RequestJsonParam List<String> data) {
		return metadataService.getDataSortNumber(data);
	}
}

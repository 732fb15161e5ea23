/*
 * Serves a POST endpoint that asks the map data service for one element, by map type and optional
 * code path. It returns the element's fields plus the names of its ancestors as a JSON object, or
 * an empty object when the service returns null.
 */
package com.valdarex.tempo.mapdata.controller;

import com.valdarex.tempo.mapdata.model.MapElementModel;
import com.valdarex.tempo.mapdata.service.IMapDataService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/mapDataController")
public class MapDataController {

	@Autowired
	private IMapDataService mapDataService;
	

	@RequestMapping(value = "getMapDataByCode", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> getMapDataByCode(String mapType,@RequestParam(required = false) List<String> codePath){
		MapElementModel model= mapDataService.getMapData(mapType, codePath);
		Map<String, Object> result=new HashMap<String, Object>();

		List<String> namePath=new ArrayList<String>();
		MapElementModel tempModel=model;

		// Walks up parent links, inserting at the front, and stops at the node whose parent is
		// null, so the root's name is left out: root > Province > City yields [Province, City].
		while(tempModel!=null && tempModel.getParent()!=null){
			namePath.add(0, tempModel.getName());
			tempModel=tempModel.getParent();
		}
		if(model!=null){
			result.put("mapType", mapType);
			result.put("code", model.getId());
			result.put("name", model.getName());
			result.put("levelCode", model.getLevelCode());
			result.put("parentId", model.getParentId());
			result.put("mapData", model.getMapData());
			result.put("codePath", codePath);
			result.put("namePath", namePath);
		}
		return result;
	}

}

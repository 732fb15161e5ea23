/*
 * Exposes sysmenu/loadSystemMenus as a POST that returns JSON, handing the request and all request
 * parameters straight to ISysMenuService.getSysMenu.
 */
package com.valdarex.tempo.sysconfig.sysmenu.controller;

import com.valdarex.tempo.sysconfig.sysmenu.service.ISysMenuService;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="sysmenu")
public class SysMenuController {

	@Autowired
	private ISysMenuService sysMenuService;
	
	@RequestMapping(value="loadSystemMenus" ,method=RequestMethod.POST)
	@ResponseBody
	public List<Map<String, Object>> getMenu(HttpServletRequest request , @RequestParam Map<String , Object> param){
		return sysMenuService.getSysMenu(request , param);
	}
}

/*
 * Spring MVC controller under the resourceimpexp path. One handler returns a view named from the
 * URL; the other two pass all request parameters to IImpExpService and write the returned map to
 * the response body.
 */
package com.valdarex.tempo.achievemgt.impexp.controller;

import com.valdarex.tempo.achievemgt.impexp.service.IImpExpService;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("resourceimpexp")
public class ImpExpController {

	@Autowired
	private IImpExpService impExpService;
	
    @RequestMapping("view/{page}")  
    public ModelAndView view(HttpServletRequest request, @PathVariable String page)  { 
    	ModelAndView m = new ModelAndView();
    	// The path segment becomes the view name, e.g. view/list renders /impexp/view/list.
    	m.setViewName("/impexp/view/"+page);
        return m;  
    }
    
    @RequestMapping(value="getTables")
    @ResponseBody
    public Map<String, Object> getTable(@RequestParam Map<String, Object> param) {
    	// The whole parameter map is forwarded unchanged; keys such as code, start and searchWord
    	// are read by the service.
    	return impExpService.getTableInfo(param);
    }
    
    @RequestMapping(value="getColumns")
    @ResponseBody
    public Map<String, Object> getColumn(@RequestParam Map<String, Object> param) {
    	return impExpService.getColumnInfo(param);
    }
}

/*
 * A Spring MVC controller under "dschoose" that lists the data sources supplied by
 * IDsChooseService and saves a selection. The save request fills the bound DataSourceModel with
 * the session user's id as creator and the session tenancy id. It then puts the model into the
 * request parameter map and returns the service's result unchanged.
 */
package com.valdarex.tempo.datasource.controller;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDsChooseService;
import com.valdarex.tempo.organization.model.Tenancy;
import com.valdarex.tempo.organization.tenancy.util.TenancyUtil;
import com.valdarex.tempo.user.model.User;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("dschoose")
public class DsChooseController {
	
	 @Autowired
	 private IDsChooseService chooseService;
	
	/**
	 * 加载数据源
	 * @param request
	 * @return Map
	 */
	@RequestMapping(value = "list", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> loadDataSource(HttpServletRequest request) {	
         // The request argument is not used; the service alone supplies the returned map.
         Map<String, Object> map = chooseService.getDataSources();	      
		return map;
	}
	
	/**
	 * 保存
	 * @param param
	 * @param dataSourceModel
	 * @param request
	 * @return
	 */
	@RequestMapping(value = "save", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> save(@RequestParam Map<String,Object> param, DataSourceModel dataSourceModel,HttpServletRequest request) {			
		
		// 查询登陆用户信息
		User user = (User) request.getSession().getAttribute("userInfo");
		// The creator is set on every save when a user is in the session, without checking whether
		// the model already has an id.
		if (user != null) {
			dataSourceModel.setCreateUser(user.getId());
		}
		
		Tenancy te = TenancyUtil.getSessionTenancy(request);
		if(te != null){
			String tenantId = te.getId();
			dataSourceModel.setTenantId(tenantId);
		}
        // The model shares one map with the raw request parameters, so the service receives both
        // in one argument; a request parameter named dataSourceModel is overwritten.
        param.put("dataSourceModel", dataSourceModel);		
        Map<String,Object> map = chooseService.saveDataSources(param);		
        return map;
	}

}

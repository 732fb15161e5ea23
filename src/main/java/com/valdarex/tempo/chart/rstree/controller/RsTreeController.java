/*
 * Serves a POST endpoint that returns organizations for a tree chart. It maps the request's app id
 * to a cached root organization id, asks the tree service for the matching organizations under
 * that root, and wraps the list as the data of a ChartDataResult.
 */
package com.valdarex.tempo.chart.rstree.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.rstree.service.IRsTreeService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.utils.AppOrgIdCacheUtil;
import com.valdarex.tempo.organization.model.Organization;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("rstreeChartController")
public class RsTreeController {
	@Autowired
	private IRsTreeService rsTreeService;
	@RequestMapping(value="/loadData",method=RequestMethod.POST)
	@ResponseBody
	public ChartDataResult loadData(@RequestJsonParam ChartParams chartParams,@RequestJsonParam Object userParams,HttpServletRequest request){
		String appId = chartParams.getAppId();
		// A null root id is passed on as is; the service then falls back to the root organization
		// stored in the session.
		String rootOrgId = AppOrgIdCacheUtil.get(appId);
		List<Organization> orgs = rsTreeService.listAllOrgs(rootOrgId, chartParams.isCache());
		ChartDataResult result = new ChartDataResult();
		result.setData(orgs);
		return result;
	}
}

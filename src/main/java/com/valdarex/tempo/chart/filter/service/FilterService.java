/*
 * Runs the filter-control query: it may first rewrite the first column of the chart parameters so
 * a date default comes from the database, then queries a data frame under the limit and cuts rows
 * beyond it with a localized message that includes the limit. The rewrite mutates chartParams in
 * place, so its return value is not used.
 */
package com.valdarex.tempo.chart.filter.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 过滤控件查询服务
 **/
@Service
public class FilterService extends ChartBaseService{

	@Override
	public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
		// userParams must be a Map here or the cast throws ClassCastException.
		Map<String, Object> userParamsMap = (Map<String, Object>) userParams;
		this.buildDateFromDb(chartParams, userParamsMap);
		ChartDataResult result = super.queryDataFrame(chartParams, limit);
		this.cutIfOverLength(result,limit,super.fmtMsg(I18nUtils.getMessage("filter.showDataLimit"),limit));
		return result;
	}
	
	/**
	 * 默认值从数据库中获取
	 * @param chartParams:需要执行的查询参数
	 * @param userParamsMap:过滤控件部分设置的参数
	 */
	private ChartParams buildDateFromDb(ChartParams chartParams, Map<String, Object> userParamsMap) {
		// With source "db" the first column stays grouped but gets a descending order; with
		// "dbMax" it becomes an ungrouped measure named MAX(original name). Both set a date format
		// from dateType.
		if(userParamsMap != null && userParamsMap.size() > 0){
			String colType = (String)userParamsMap.get("colType");
			// In a non-empty map a missing or null flag throws NullPointerException on unboxing.
			boolean dateDefaultValueEnable = (boolean) userParamsMap.get("dateDefaultValueEnable");
			String dateDefaultValueFrom = (String)userParamsMap.get("dateDefaultValueFrom");
			if("DATE".equals(colType) && dateDefaultValueEnable && "db".equals(dateDefaultValueFrom)){
				String dateType = (String)userParamsMap.get("dateType");
				String format = getTypeFormat(dateType);
				List<SceneColumn> scList = chartParams.getColumns();
				if(scList != null && scList.size() > 0){
					SceneColumn sc = scList.get(0);
					Map<String,Object> exp = sc.getExpression();
					Map<String,Object> orderMap = new HashMap<String,Object>();
					orderMap.put("orderByType", "1");
					orderMap.put("type", "DESC");
					exp.put("order", orderMap);
					sc.setDateFormatter(format);
				}
			}else if("DATE".equals(colType) && dateDefaultValueEnable && "dbMax".equals(dateDefaultValueFrom)){
				String dateType = (String)userParamsMap.get("dateType");
				String format = getTypeFormat(dateType);
				List<SceneColumn> scList = chartParams.getColumns();
				if(scList != null && scList.size() > 0){
					SceneColumn sc = scList.get(0);
					Map<String,Object> exp = sc.getExpression();
					exp.put("isGroup", false);
					sc.setAreaType("measure");
					sc.setName("MAX("+sc.getName()+")");
					sc.setDateFormatter(format);
				}
			}
		}
		return chartParams;
	}

	/**
	 * Unknown types fall back to "yyyy"; e.g. "month" gives "yyyy-MM". A null dateType throws
	 * NullPointerException in the switch.
	 */
	private String getTypeFormat(String dateType) {
		String format = "yyyy";
		switch(dateType){
		case "year":
			format = "yyyy";
			break;
		case "quarter": 
			format = "yyyy-q";
			break;
		case "month":
			format = "yyyy-MM";
			break;
	    case "day":
	    	format = "yyyy-MM-dd";
	    	break;
	    case "datetime":
	    	format = "yyyy-MM-dd hh:mi:ss";
		default :
		}
		return format;
	}
}

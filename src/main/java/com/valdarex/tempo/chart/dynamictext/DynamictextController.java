/*
 * Serves the dynamic-text chart component. loadData queries each chart that has a measure, keeps
 * the first value of every column under a "panelCode.column" key, and then rewrites the request
 * text in a fixed order: expression blocks, session placeholders, filter values, whitespace inside
 * blocks, formatted measures and comment placeholders. When any <% %> block was found, the result
 * is rendered as a Beetl template. The comment lookup also backs the replaceTargetValue endpoint,
 * and loadTargets lists the enabled comments.
 */
package com.valdarex.tempo.chart.dynamictext;

import com.alibaba.fastjson.JSONObject;
import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.chart.dynamictext.comment.model.DynamictextComment;
import com.valdarex.tempo.chart.dynamictext.comment.service.IDynamictextCommentService;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.Dataset;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.DateUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("dynamictextController")
public class DynamictextController {
	
	/**
	 * Patterns for expression blocks. The single pattern matches "<%" up to the first "%>" with no
	 * "%" in between, so a block cannot contain a percent sign.
	 */
	private static List<Pattern> regExps = new ArrayList<Pattern>();
	/**
	 * Matches one brace-wrapped token with no %, <, >, braces or dots, e.g. "{abc123}" but not
	 * "{p1.SUM_x}". Because dataset keys always contain a dot, a match can only be a comment id.
	 */
	private static Pattern targetReg = Pattern.compile("\\{{1}([^%><\\{\\}\\.]+)\\}{1}");

	static {
		Pattern p1 = Pattern.compile("<%[^%]*%>");
		regExps.add(p1); // 匹配 <% ... %> 表达式块
	}

	@Autowired
	private IPermissionService permSerivce;
	
	@Autowired
	private IDynamictextCommentService dynamictextCommentService;
	
	@RequestMapping(value = "/loadData", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> loadData(
			@RequestJsonParam List<ChartParams> chartsParams,
			@RequestJsonParam Object userParams,
			@RequestParam String textData,
			@RequestParam String formatter,
			@RequestParam String filters){
		// Becomes the response: per-panel data frames, "sqlDataSetParams" (each chart overwrites
		// the previous one), optionally "processList", "type"/"msg", "targetIds" and "text".
		Map<String,Object> tdf = new HashMap<String,Object>();
		Map<String,Object> datas = new HashMap<String,Object>();
		List processList = new ArrayList();
		if(showExecuteProcess(userParams)) {
			tdf.put("processList", processList);
		}
		if(chartsParams!=null && chartsParams.size()>0){
			//循环获取图表数据集
			for(ChartParams chartParams:chartsParams){
				List<SceneColumn> list = chartParams.getColumns();
				//是否包含度量
				Boolean hasMeasure = false;
				//是否不执行聚合函数
				Boolean isNoneFunc = false;
				// A measure whose expression type is NONE asks for no aggregation. A
				// non-calculated STRING measure in that mode becomes an ungrouped dimension, so
				// its raw value is selected.
				for(SceneColumn c : list){
					if("measure".equals(c.getAreaType())){
						hasMeasure = true;
						if(c.getExpression()!=null && "NONE".equals(c.getExpression().get("type"))){
							isNoneFunc = true;
							if("STRING".equals(c.getType())&&!c.isCalculate()){
								c.setAreaType("dimension");
								c.getExpression().put("isGroup", false);
							}
						}
					}
				}
				// Charts without any measure are skipped, so none of their columns reach the text.
				if(hasMeasure){
					Dataset dt = chartParams.getDataset();
					DataSourceModel dataSource = permSerivce.getDataSourceByCode(dt.getDsId());
					if(isNoneFunc){
						Map<String,Integer> map = new HashMap<String,Integer>();
						map.put("start",1);map.put("end",1);	
						// With no aggregation, only the page from row 1 to row 1 is fetched, which
						// is enough because only the first row is used below.
						ChartDataResult chartDataResult = ChartDataUtil.buildDataFrameByPage(chartParams, dataSource, map);
						tdf.put(chartParams.getPanelCode(), (TempoDataFrame)chartDataResult.getData());
						tdf.put("sqlDataSetParams", chartDataResult.getSqlDataSetParams());
						if(!"normal".equals(chartDataResult.getType())) {
							tdf.put("type", chartDataResult.getType());
							tdf.put("msg", chartDataResult.getMsg());
						}
						processList.addAll(chartDataResult.getProcessList());
					}else{
						
						ChartDataResult chartDataResult = ChartDataUtil.buildDataFrame(chartParams, dataSource);
						tdf.put(chartParams.getPanelCode(), (TempoDataFrame)chartDataResult.getData());
						tdf.put("sqlDataSetParams", chartDataResult.getSqlDataSetParams());
						if(!"normal".equals(chartDataResult.getType())) {
							tdf.put("type", chartDataResult.getType());
							tdf.put("msg", chartDataResult.getMsg());
						}
						processList.addAll(chartDataResult.getProcessList());
						
					}
				}
			}
		}
		
		if(tdf!=null&&tdf.size()>0){
			//当sql有异常信息时，返回sql的错误信息
			if(tdf.get("type")!=null) {
				// Any non-normal query result returns here, before text processing, so the
				// response then carries no "text" key.
				return tdf;
			}
			Set<String> keySet = tdf.keySet();
			for(String key : keySet){
				if(!"sqlDataSetParams".equals(key)) {
					Object value = tdf.get(key);
					// The instanceof check skips "processList" and the other non-frame entries.
					if(value!= null&&(value instanceof TempoDataFrame)){
						TempoDataFrame df = (TempoDataFrame)value;
						Set<String> dfKeys = df.keySet();
						for(String dfKey : dfKeys){
							List dfValue = df.get(dfKey);
							// Keeps only each column's first value, or "" for a null or empty
							// column. For example, panel "p1" with column "SUM_x" = [1200, 50]
							// gives datas "p1.SUM_x" = 1200.
							datas.put(key+"."+dfKey, (dfValue!=null&&dfValue.size()>0)?dfValue.get(0):"");
						}
					}
				}
				
			}
		}
		boolean hasExp = false;
		Map<String, Object> sessionMap = getSessionMap();
		Map<String, String> fvs = new HashMap<String, String>();
		if (StringUtils.isNotBlank(filters)) {
			// Maps filter placeholder names to their current values.
			fvs = JSONObject.parseObject(filters, Map.class);
		}
		if (StringUtils.isNotBlank(textData)) {
			// Entities are unescaped with &amp; last, so "&amp;lt;" ends as the literal "&lt;" and
			// not "<".
			textData = textData.replaceAll("&lt;", "<");
			textData = textData.replaceAll("&gt;", ">"); 
			textData = textData.replaceAll("&amp;", "&");
			
			// Runs first so that placeholders inside blocks get raw or quoted values. The later
			// passes then fill the remaining placeholders outside blocks with display text.
			Map<String,Object>  exp = replaceExpValue(textData, datas, sessionMap, fvs);
			textData = MapUtils.getString(exp, "text");
			hasExp = MapUtils.getBooleanValue(exp, "exp",false);
			textData = replaceSessionValue(textData, sessionMap);
			textData = replaceFilterValue(textData, fvs);
			textData = replaceNBSP(textData);
			textData = replaceMeasureValue(textData, formatter, datas);
			textData = replaceTargetValue(textData,tdf);

		}
		// Only text that had at least one <% %> block goes through Beetl. Other text is returned
		// as plain text, even if it contains template-like characters.
		String text = hasExp ? BeetlUtils.render(textData, null) : textData;
		tdf.put("text", text);
		return tdf;
		
	}

	
	 /**加载动态文本批注内容
	 * @return List<DynamictextComment> 启用的批注列表
	*/
	@RequestMapping(value = "/loadTargets", method = RequestMethod.POST)
	@ResponseBody
	public List<DynamictextComment> loadDynamicTextTarget() {
		List<DynamictextComment> targetList = new ArrayList<DynamictextComment>();
		try {
			targetList = dynamictextCommentService.findAllEnable();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return targetList;
	}
	
	/** 将输入值中的批注占位符替换为批注内容
	 * @param param
	 * @return Map<String,Object>
	 * key: value      替换后的值
	 * key: targetIds  命中的批注id
	 */
	@RequestMapping(value = "/replaceTargetValue", method = RequestMethod.POST)
	@ResponseBody
	public Map<String,Object> replaceTargetValue(@RequestParam Map<String,Object> param){
		// A missing value gives an empty string and no "targetIds" key.
		Map<String,Object> res = new HashMap<String,Object>();
		if(param.get("value")==null){
			res.put("value", "");
			return res;
		}
		
		String value=replaceTargetValue(param.get("value").toString(),res);
		res.put("value", value);
		return res;
	}
	
	/**
	 * 判断是否需要返回菜单展示SQL执行过程
	 * @return
	 */
	protected boolean showExecuteProcess(Object userParams) {
		// userParams must be a Map. Tracing is on when its "_isSqlTrace" value or the cached
		// system flag prints as "true"; a null value prints as "null" and counts as off.
		Map userParamsMap = (Map)userParams;
		String key = "tempo_is_show_execute_process";
		Object before = SysCacheServiceFacade.get(key);
		return "true".equals(String.valueOf(userParamsMap.get("_isSqlTrace")))||"true".equals(String.valueOf(before));
	} 
	
	/**
	 * 处理度量替换
	 * @param textData
	 * @param formatter
	 * @param datas
	 * @return
	 */
	private String replaceMeasureValue(String textData,String  formatter, Map<String, Object> datas) {
		// Builds a per-key format config. Every datas key gets thousandsplitchar "false" unless
		// the request set it, and keys present only in formatter are still replaced, with "".
		Map<String, Map<String, String>> formatterData = null;
		Map<String, String> formatItem = null;
		
		if(formatter!=null && formatter.trim().length()>0){
			formatterData = JSONObject.parseObject(formatter, Map.class);
			if (formatterData == null)
				formatterData = new HashMap<String, Map<String,String>>();
			
			if(datas!=null && !datas.isEmpty()){
	    		for(Map.Entry<String, Object> c : datas.entrySet()){
	    			if(!formatterData.containsKey(c.getKey())){
	    				formatItem = new HashMap<String, String>();
	    				formatItem.put("thousandsplitchar", "false");
						formatterData.put(c.getKey(), formatItem);
					}else{
						if(formatterData.get(c.getKey()).get("thousandsplitchar")==null)
							formatterData.get(c.getKey()).put("thousandsplitchar", "false");
					}
	    			
	    		}
	    	}
		}else{
			// 矫正
			formatterData = new HashMap<String, Map<String, String>>();
			if(datas!=null && !datas.isEmpty()){
	    		for(Map.Entry<String, Object> c : datas.entrySet()){
    				formatItem = new HashMap<String, String>();
    				formatItem.put("thousandsplitchar", "false");
					formatterData.put(c.getKey(), formatItem);
	    		}
	    	}
		}

		if (formatterData != null && formatterData.size() > 0) {
			Set<String> items = formatterData.keySet();
			for (String item : items) {
				Map<String, String> config = formatterData.get(item);
				if (datas != null) { 
					Object value = datas.get(item);
					if(value==null)
						value = "";
					
					String fv = "&nbsp;";
					// Only Number values go through format. Anything else, including "" for a
					// missing key, is inserted through toString.
					if (value instanceof Number && !"<Blank>".equals(value.toString()) && !"<NULL>".equals(value.toString())) {
						fv = format(value.toString(), config);
					} else {
						fv = value.toString();
					}

					// Filter keys are left out here and handled by replaceFilterValue.
					if (StringUtils.isNotBlank(textData) && !item.startsWith("filter.") && !item.endsWith("_filter_")) {
						textData = textData.replace("{" + item + "}", fv);
					}
				}
			}
		}

		return textData;
	}

	/**
	 * 处理过滤条件替换
	 * @param textData
	 * @param fvs
	 * @return
	 */
	private String replaceFilterValue(String textData, Map<String, String> fvs) {
		if (fvs != null && fvs.size() > 0) {
			Set<String> items = fvs.keySet();
			for (String item : items) {
				String value = MapUtils.getString(fvs, item, "");
				// One fixed marker value is treated as an empty filter.
				if("1q2w3e4r5t6y7u8i9o0p".equals(value)){
					value = "";
				}
				textData = textData.replace("{" + item + "}", value);
			}
		}

		return textData;
	}
	
	/**
	 * 处理批注替换
	 * @param textData
	 * @param tdf 批注id集合
	 * @return
	 */
	private String replaceTargetValue(String textData, Map<String,Object> tdf){
		// Only when the text holds at least one dot-free brace token are all comments loaded. Each
		// "{id}" present is then replaced with the XML-escaped comment content, and the matched
		// ids are recorded. "targetIds" is always written, even when empty.
		List<String> targetIds = new ArrayList<String>();
		//通过正则表达式确定静态文本框中是否包含批注
		Matcher m = targetReg.matcher(textData);
		if(m.find()) {
			//加载原有批注组
			List<DynamictextComment> commentList = dynamictextCommentService.findAll();
			for(DynamictextComment target : commentList){
				String id = target.getId();
				String targetContent = target.getTargetContent();
				if(textData.indexOf("{"+id+"}")>-1) {
					targetIds.add(id);					
					textData = textData.replace("{" + id + "}", StringEscapeUtils.escapeXml(targetContent));
				}
			}
		}
		tdf.put("targetIds", targetIds);
		return textData;
	}
	
	
	/**
	 * 对字符串进行数字格式化处理
	 * 
	 * @param value
	 *            {String}默认值
	 * @param formatter
	 *            {Object}
	 * @return String value 返回格式化后的值
	 */
	private  String format(String value, Map<String, String> formatter){
		// Example with customFormat on and default scales "1000,1000,1000" and units "K,M,B":
		// 2500000 gives 2500 K, then 2.5 M, then stops because 0.0025 is not above 1. The pattern
		// "####.##" turns this into "2.5M".
		if (StringUtils.isBlank(value)) {
			return "";
		}
		
		String prefix = MapUtils.getString(formatter, "numberPrefix", "");
		String suffix = MapUtils.getString(formatter, "numberSuffix", "");
		
		boolean selfenable = MapUtils.getBoolean(formatter, "customFormat", false);
		String selfscale = MapUtils.getString(formatter, "customScale", "");
		String selfunit = MapUtils.getString(formatter, "customUnit", "");
		if(StringUtils.isBlank(selfscale) && StringUtils.isBlank(selfunit)){
			selfscale = "1000,1000,1000";
			selfunit = "K,M,B";
		}else if(StringUtils.isBlank(selfscale)){
			selfscale = "1";
		}else if(StringUtils.isBlank(selfunit)){
			selfunit = "";
		}
		
		int fixnumber = MapUtils.getInteger(formatter, "decimalDigits", 2);
		boolean fillzero = MapUtils.getBoolean(formatter, "fillzero", false);
		boolean thousandsplitchar = MapUtils.getBoolean( formatter, "thousandsplitchar", false);// 是否使用千分符
		
		// NumberUtils.isNumber accepts float suffixes such as "1f", so those are rejected here
		// too. Rejected values are returned HTML-escaped and not formatted.
		if (!NumberUtils.isNumber(value) || value.endsWith("f") || value.endsWith("F")) {
			return StringEscapeUtils.escapeHtml(value);
		}

		value = value.trim();
		double doubleVal = Double.parseDouble(value);
		String calUnit = "";

		// * 1、设置单位
		if (selfenable) {
			// Dividing by the first scale is unconditional. The loop then moves to the next unit
			// only while the quotient stays above 1 in absolute value, and it stops at the end of
			// the shorter of the two lists.
			String[] scales = selfscale.split(",");
			String[] units = selfunit.split(",");

			double d = doubleVal / Double.parseDouble(scales[0]);
			doubleVal = d;
			calUnit = units[0];
			for (int i = 1; i < scales.length; i++) {
				if (i >= units.length) {
					break;
				}
				
				d = doubleVal / Double.parseDouble(scales[i]);
				if (Math.abs(d) > 1) {
					doubleVal = d;
					calUnit = i >= units.length ? "" : units[i];
				}else{
					if(i==0){
						doubleVal = d;
						calUnit = i >= units.length ? "" : units[i];
					}
					
					break;
				}
			}
		}

		String pattern = "#" + (thousandsplitchar ? ",":"") + "##";
		// Values below 1, negatives included, get a "0" so a leading zero shows: 0.25 prints
		// "0.25" rather than ".25".
		if (doubleVal < 1) {
			pattern += ("0");
		} else {
			pattern += ("#");
		}
		
		if (fixnumber > 0)
			pattern += (".");
		
		// "0" forces trailing zeros and "#" drops them: with two digits, 2.5 prints "2.50" or
		// "2.5".
		for (int i = 0; i < fixnumber; i++) {
			if (fillzero)
				pattern += ("0");
			else
				pattern += ("#");
		}
		
		DecimalFormat df = new DecimalFormat(pattern);
		value = df.format(doubleVal);
		value = value + calUnit;
		value = prefix + value + suffix;

		return value;
	}

	

	
	/**
	 * 处理特殊字符
	 * @param str
	 * @return
	 */
	private String replaceNBSP(String str) {
		// Inside each <% %> block, runs of &nbsp; and whitespace collapse to one space so the
		// template code parses. Text outside blocks is copied unchanged, and text without blocks
		// is returned as given.
		StringBuffer sb = new StringBuffer();
		for (Pattern pattern : regExps) {
			Matcher m = pattern.matcher(str);
			int end = 0;
			while (m.find()) {
				String g = m.group(0);
				int start = m.start();
				sb.append(str.substring(end, start));
				end = m.end();
				String result = g.replaceAll("(&nbsp;|\\s)+", " ");
				// 得到转换后的内容：
				sb.append(result);
			}
			if (end > 0) {
				sb.append(str.substring(end));
			}
		}

		return sb.length() > 0 ? sb.toString() : str;
	}

	
	/**
	 * 处理EXP表达式
	 * @param str
	 * @param data
	 * @param sessionMap
	 * @param fvs
	 * @return
	 */
	private Map<String, Object> replaceExpValue(String str, Map data, Map<String, Object> sessionMap,
			Map<String, String> fvs) {
		// Inside each block, dataset keys get raw unformatted values without quotes, so numbers
		// can be compared, e.g. "{p1.SUM_x} > 3000" becomes "1200 > 3000". Session "#(KEY)#" and
		// filter "{name}" values become single-quoted literals.
		Map<String, Object> res = new HashMap<String, Object>();
		StringBuffer sb = new StringBuffer();
		boolean hasExp = false;
		for (Pattern pattern : regExps) {
			// 现在创建 matcher 对象
			Matcher m = pattern.matcher(str);
			int end = 0;
			while (m.find()) {
				hasExp = true;
				String g = m.group(0);
				sb.append(str.substring(end, m.start()));
				end = m.end();
				String result = g;
				if (data.size() > 0) {
					Set<String> keySet = data.keySet();
					for (String string : keySet) {
						String value = MapUtils.getString(data, string, "");
						result = result.replace("{" + string + "}", value);
					}
				}

				if (sessionMap.size() > 0) {
					Set<String> keySet = sessionMap.keySet();
					for (String string : keySet) {
						String value = MapUtils.getString(sessionMap, string, "");
						// Backslashes are escaped before quotes, so the backslashes added for
						// quotes are not doubled: O'Brien becomes 'O\'Brien'.
						result = result.replace("#(" + string + ")#", "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'");
					}
				}

				if (fvs.size() > 0) {
					Set<String> keySet = fvs.keySet();
					for (String string : keySet) {
						String value = MapUtils.getString(fvs, string, "");
						// Dataset keys are replaced first, so a filter sharing a dataset key's
						// name finds nothing left to replace.
						result = result.replace("{" + string + "}", "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'");
					}
				}

				// 得到转换后的内容：
				sb.append(result);
			}

			if (end > 0) {
				sb.append(str.substring(end));
				str = sb.toString();
			}
		}

		res.put("text", sb.length() > 0 ? sb.toString() : str);
		// True when any block was found, which decides whether loadData renders with Beetl.
		res.put("exp", hasExp);
		return res;
	}
	

	/**
	 * 处理session表达式
	 * @param str
	 * @param sessionMap
	 * @return
	 */
	private String replaceSessionValue(String str, Map<String, Object> sessionMap) {
		// Outside blocks the six session placeholders get plain, unquoted values. A missing entry
		// gives "".
		str = str.replace("#(LOGINNAME)#", MapUtils.getString(sessionMap, "LOGINNAME", ""));
		str = str.replace("#(USERNAME)#", MapUtils.getString(sessionMap, "USERNAME", ""));
		str = str.replace("#(ORGNAME)#", MapUtils.getString(sessionMap, "ORGNAME", ""));
		str = str.replace("#(DEPTNAME)#", MapUtils.getString(sessionMap, "DEPTNAME", ""));
		str = str.replace("#(SYSDATE)#", MapUtils.getString(sessionMap, "SYSDATE", ""));
		str = str.replace("#(SYSTIME)#", MapUtils.getString(sessionMap, "SYSTIME", ""));
		return str;
	}
	
	
	
	private Map<String, Object> getSessionMap(){
		Map<String, Object> result = new HashMap<String, Object>();
		// The user comes from the "userInfo" session attribute. Without it, the user fields stay
		// "" and only the two dates are filled.
		Session session = SecurityUtils.getSubject().getSession();
		User user = null;
		if (session != null) {
			user = (User) session.getAttribute("userInfo");
		}

		String loginName = "";
		String userName = "";
		String userCode = "";
		String userDeptCode = "";
		String userDeptName = "";
		String userOrgName = "";
		String userOrgCode = "";
		String rootOrgCode = "";
		String rootOrgName = "";
		if (user != null) {
			// LOGINNAME comes from the User object, while the other names come from separate
			// session attributes.
			loginName = user.getUserName();
			userName = (String) session.getAttribute("username");
			userCode = (String) session.getAttribute("usercode");
			userDeptCode = (String) session.getAttribute("deptcode");
			userDeptName = (String) session.getAttribute("deptname");
			userOrgName = (String) session.getAttribute("orgname");
			userOrgCode = (String) session.getAttribute("orgcode");
			Map<String, Object> rootOrg = (Map<String, Object>) session.getAttribute("rootorgnization");
			rootOrgCode = (String) rootOrg.get("code");
			rootOrgName = (String) rootOrg.get("name");
		}
		result.put("LOGINNAME", loginName);
		result.put("USERNAME", userName);
		result.put("ORGNAME", userOrgName);
		result.put("DEPTNAME", userDeptName);
		result.put("SYSDATE", DateUtils.format(new Date(), "yyyy-MM-dd"));
		result.put("SYSTIME", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
		
		return result;
	}
}

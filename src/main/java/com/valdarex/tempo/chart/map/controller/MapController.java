/*
 * Serves the map chart: loadData returns one response with the region rule tree, main query data,
 * shape data pivoted per position, and map geometry for the current drill path, while viewData and
 * the two download methods return the same queries as table frames or CSV. Queries go through the
 * base controller's getService(...).getData with the map limit. The column list from chartParams
 * is edited between queries: the shape dimension is taken out for the main query and put back,
 * without the colour measure, for the shape query. When hasDrill is set at the top level,
 * buildPositionLevel turns a single equals filter on a position level into a code path and swaps
 * the position column for the next level. findPathInfo supplies that code path by searching the
 * rule tree recursively.
 */
package com.valdarex.tempo.chart.map.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.controller.ChartBaseController;
import com.valdarex.tempo.chart.component.service.IChartBaseService;
import com.valdarex.tempo.chart.component.util.ChartsLimitConstants;
import com.valdarex.tempo.chart.map.model.MapConfig;
import com.valdarex.tempo.chart.map.model.PositionChartParams;
import com.valdarex.tempo.chart.map.service.IMapService;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.Dataset;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataColumn;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.datasource.model.Rule;
import com.valdarex.tempo.designer.bicommon.utils.DSUtil;
import com.valdarex.tempo.mapdata.model.MapElementModel;
import com.valdarex.tempo.mapdata.service.IMapDataService;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.util.DataUtil;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Reuses the base controller's getService, column title and alias helpers, commaHandle and
 * clearAllProcess; every data query here is built from chartParams' current column list, so the
 * order of list edits matters.
 */
@Controller
@RequestMapping(value = "mapController")
public class MapController extends ChartBaseController {

	private static Logger logger = Logger.getLogger(MapController.class);
	@Autowired
	private IPermissionService permSerivce;
	
	/**
	 * Used here only to format the shape-category overflow warning.
	 */
	@Autowired
	private IMapService mapSerivce;
	
	/**
	 * Supplies geometry for a map type and code path; loadData writes the returned element's id
	 * into the config as the map code.
	 */
	@Autowired
	private IMapDataService mapDataService;
	
	/**
	 * Cap on distinct shape-dimension values per response: a value first seen after 50 others is
	 * not stored, and a warning is added.
	 */
	private static final int MAX_CATEGORY_COUNT = 50;
	
	/**
	 * Stands in for null shape-dimension values as map keys and category entries; it is sent back
	 * as nullFlag so the client can recognise those entries.
	 */
	private static final String NULL_FLAG = "< _N%U$L&L_ >";

	/**
	 * 加载数据
	 * 
	 * @param chartParams
	 *            图形配置参数
	 * @return ChartDataResult 查询数据的结果
	 */
	@RequestMapping(value = "loadData", method = RequestMethod.POST)
	@ResponseBody
	public ChartDataResult loadData(@RequestJsonParam PositionChartParams chartParams, @RequestJsonParam Object userParams){
		// Assembles one response map: rule tree, main data, shape data aligned to positions,
		// geometry, and the position column's name and title. Errors and warnings from both
		// queries are gathered, and the first error, else the first warning, sets the result type.
		// userParams, when given, must be a Map.
		Map<String, Object> userParam = new HashMap<String, Object>(); 
		if(userParams != null){
			userParam = (Map<String, Object>)userParams;
		}

		ChartDataResult dataResult = new ChartDataResult();
		MapConfig config = chartParams.getMapConfig();
		// Without a map config the endpoint returns null rather than a result object.
		if (config == null) {
			logger.error("未找到地图钻取层级配置");
			return null;
		}
		Map<String, Object> result = new HashMap<>();
		List<String> warnList = new ArrayList<>();
		List<String> errorList = new ArrayList<>();
		// 查询图表数据（主数据）
		Dataset dt = chartParams.getDataset();
		//根据之前选择的图形id,查询到对应的地图
		Rule mapRule = null;
		DataTable newTable = null;
		if (dt != null) {
			List<DataTable> tables = dt.getTables();
			// Only the dataset's first table is used; it is reloaded through DSUtil with the chart
			// status, app id and datasource id to read its rules.
			DataTable table = tables.get(0);
			newTable = DSUtil.getTable(chartParams.getStatus(), dt.getAppId(), dt.getDsId(), table.getName());
			if(null != newTable){
				List<Rule> rules = newTable.getRules();
				// The rule whose id equals the config's ruleId supplies the region tree; no match
				// ends the request with an error result that carries no data.
				for (Rule rule : rules) {
					if (rule.getId().equals(config.getRuleId())) {
						mapRule = rule;
						break;
					}
				}
				if(null == mapRule){
					dataResult.setType("error");
					dataResult.setMsg("无效的地理层级");
					return dataResult;
				}
				//将地图层级传到前端
				result.put("ruleConfigData", mapRule.getConfig().get("data"));
			}
			List<String> path = new ArrayList<>();
			String pcodes = config.getPcodes();
			//如果没有钻取参数，表示为第一层{"value":"中国", "oper":"="}
			if(StringUtils.isBlank(pcodes) && MapUtils.getBooleanValue(userParam, "hasDrill", false)){
				// Runs before path is assembled because it may set the config's codePath from a
				// single equals filter, and that codePath is appended to path just below.
				buildPositionLevel(chartParams, result, newTable);
			}
			if(StringUtils.isNotBlank(pcodes)){
				// pcodes is a '-' separated chain, e.g. "A-A1" gives path [A, A1]; codePath
				// entries follow it.
				path.addAll(Arrays.asList(pcodes.split("-")));
			}
			if(null != config.getCodePath() && config.getCodePath().size() > 0){
				path.addAll(config.getCodePath());
			}
			
			List<SceneColumn> list = chartParams.getColumns();
			
			SceneColumn shapeMeasure = null;// 形状-测量
			SceneColumn shapeDimension = null;// 形状-维度
			SceneColumn colorMeasure = null;// 颜色赋值-测量
			SceneColumn searchDimension = null;
			
			// Classifies columns by area code; if several share a code, the last one is kept.
			for(int i = 0;i < list.size();i++){
				SceneColumn column = list.get(i);
					if("shapeMeasure".equals(column.getAreaCode())){
						shapeMeasure = column;
					}else if("shapeDimension".equals(column.getAreaCode())){
						shapeDimension = column;
					}else if("measureColor".equals(column.getAreaCode())){
						colorMeasure = column;
					}else if("position".equals(column.getAreaCode())){
						searchDimension = column;
					}
			}
			if(shapeDimension != null){
				// Taking the shape dimension out first means the main query does not group by it;
				// it is added back before the shape query.
				list.remove(shapeDimension);
			}
			
			// Process entries from each query are merged into the response, and each query's
			// message goes to the error or warning list.
			ChartDataResult rst = getService(chartParams).getData(chartParams, userParams,getLimit());
			dataResult.getProcessList().addAll(rst.getProcessList());
			if(rst.isError()){
				errorList.add(rst.getMsg());
			}else if(rst.isWarning()){
				warnList.add(rst.getMsg());
			}
			if(rst.getData() != null){
				TempoDataFrame df = (TempoDataFrame) rst.getData();
				Map<Object, Object> resultData = new HashMap<>();
				// Copies the main frame's columns into a plain map so the pivoted shape column can
				// be added under the shape dimension's alias.
				resultData.putAll(df);
				if(shapeMeasure != null && shapeDimension != null){// 存在形状维度、形状测量配置
					list.add(shapeDimension);
					if(colorMeasure != null){
						// 形状数据查询不包含颜色赋值
						list.remove(colorMeasure);
					}
					// Second query over the same columns plus the shape dimension and minus the
					// colour measure, giving position, shape category and shape measure per row.
					ChartDataResult shapeResult  = getService(chartParams).getData(chartParams, userParams, getLimit());
					dataResult.getProcessList().addAll(shapeResult.getProcessList());
					if(shapeResult.isError()){
						errorList.add(shapeResult.getMsg());
					}else if(shapeResult.isWarning()){
						warnList.add(shapeResult.getMsg());
					}
					
					if(shapeResult.getData() != null){
						TempoDataFrame shapeData = (TempoDataFrame) shapeResult.getData();
						List searchNewData = shapeData.get(searchDimension.getAliasName());
						List dimNewData = shapeData.get(shapeDimension.getAliasName());
						List measNewData = shapeData.get(shapeMeasure.getAliasName());
						
						Map<Object, Map> shapeMap = new HashMap<>();
						List<Object> categoryValues = new ArrayList<>();
						
						// Pivots rows into position -> (category -> measure). Example: rows
						// (A,x,1),(A,y,2),(B,x,3) give {A:{x:1,y:2},B:{x:3}} and categories [x,y].
						// categoryValues keeps first-seen order, and a pair is stored only when
						// its category's index is below MAX_CATEGORY_COUNT.
						for(int i = 0;i < searchNewData.size(); i++){
							Object searchValue = searchNewData.get(i);
							Map<Object, Object> newMap = shapeMap.get(searchValue);
							
							// A position gets an entry even if all its categories fall beyond the
							// cap, in which case its map stays empty.
							if(newMap == null){
								newMap = new HashMap<>();
								shapeMap.put(searchValue, newMap);
							}
							
							Object dimValue = dimNewData.get(i);
							// Null categories become NULL_FLAG so they are counted and stored like
							// any other value.
							if(dimValue == null){
								dimValue = NULL_FLAG;
							}
							Object measValue = measNewData.get(i);
							
							if(!categoryValues.contains(dimValue)){
								categoryValues.add(dimValue);
							}
							
							if(categoryValues.indexOf(dimValue) < MAX_CATEGORY_COUNT){
								newMap.put(dimValue, measValue);
							}
						}
						
						// Only the category list sent to the client is trimmed here; shapeMap
						// already holds no categories beyond the cap.
						if(categoryValues.size() > MAX_CATEGORY_COUNT){
							warnList.add(mapSerivce.fmtMsg(I18nUtils.getMessage("map.showMaxShape"), new ChartLimitBean(MAX_CATEGORY_COUNT)));
							categoryValues = categoryValues.subList(0, MAX_CATEGORY_COUNT);
						}
						
						List searchGroupData = df.get(searchDimension.getAliasName());
						List shapeNewData = new ArrayList<>();
						// Aligns the shape maps to the main frame's row order by position value;
						// continuing the example, main positions [B,A,C] give
						// [{x:3},{x:1,y:2},null], null where a position had no shape rows.
						for(int i = 0;i < searchGroupData.size();i++){
							Object searchValue = searchGroupData.get(i);
							shapeNewData.add(shapeMap.get(searchValue));
						}
						resultData.put(shapeDimension.getAliasName(), shapeNewData);
						result.put("shapeCategoryValues", categoryValues);
					}
				}
				
				result.put("data", resultData);
			}
			// nullFlag is sent even when there is no data.
			result.put("nullFlag", NULL_FLAG);
			
			// Geometry is fetched with the combined pcodes and codePath; the config returned to
			// the client carries the resulting map code.
			MapElementModel mapData =  mapDataService.getMapData(config.getMapType(), path);
			config.setMapCode(mapData.getId());
			result.put("mapConfig", config);
			//地图详情维度字段名称
			String dimensionColumnName = null;
			String dimensionColumnTitle = null;
			// Takes the first position column, which is the added next-level column when
			// buildPositionLevel replaced the original.
			for(int i = 0;i < chartParams.getColumns().size();i++){
				SceneColumn sc = chartParams.getColumns().get(i);
				if("position".equals(sc.getAreaCode())){
					dimensionColumnName = sc.getAliasName();
					dimensionColumnTitle = sc.getTitle();
					break;
				}
			}
			result.put("dimensionColumnTitle", dimensionColumnTitle);
			result.put("dimensionColumnName", dimensionColumnName);
			result.put("mapData", mapData.getMapData());
			dataResult.setSqlDataSetParams(rst.getSqlDataSetParams());
		} else {
			errorList.add("Cannot find database");
		}
		dataResult.setData(result);
		// An error outranks any warning, and only the first message of the winning list is
		// reported.
		if (!errorList.isEmpty()) {
			dataResult.setType("error");
			dataResult.setMsg(errorList.get(0));
		} else if (!warnList.isEmpty()) {
			dataResult.setType("warning");
			dataResult.setMsg(warnList.get(0));
		} else{
			dataResult.setType("normal");
		}
		clearAllProcess(dataResult,userParams);
		return dataResult;
	}


	/**
	 * 将位置字段和筛选条件结合处理
	 * @className MapController.java
	 * @methodName buildPositionLevel
	 * @param chartParams
	 * @param result 组装了rule.config
	 * @param newTable
	 */
	private void buildPositionLevel(PositionChartParams chartParams,Map<String, Object> result , DataTable newTable){
			// When the chart has exactly one filter on a position level and its operator is '=',
			// narrows the drill to that value: the config gets the code and name path down to it
			// and the level names up to it, and the position column is replaced by a dimension on
			// the next level. result must already hold ruleConfigData. Example: levels [L0,L1,L2]
			// and one filter L1 = v give codePath [c0,c1], columnNames [L0,L1] and a new position
			// column on L2.
			MapConfig config = chartParams.getMapConfig();
			List<String> positionColNames = config.getRuleColumns();
			List<SceneColumn> scs = chartParams.getColumns();
			//筛选字段
			List<SceneColumn> filterColumns = new ArrayList<SceneColumn>();
			// 位置字段
			List<Object> drillColumns = new ArrayList<Object>();
			// 筛选字段与位置字段匹配
			Map<String, Object> positionLevelMap = new HashMap<String,Object>();
			if(null != scs && scs.size() > 0){
				for(SceneColumn sceneColumn : scs){
					if(sceneColumn.getAreaType().equals("filter")){
						filterColumns.add(sceneColumn);
					}
				}
			}
			//筛选问题，1.位置字段外筛选，2，筛选字段与位置字段联合查询
			//位置字段
			Map<String,DataColumn> positionCols = new HashMap<>();
			if(null == newTable){
				return;
			}
			// Maps each rule level name to the table column of the same name; levels without such
			// a column are absent from positionCols.
			for(String pcname : positionColNames){
				Map<String, DataColumn> cs = newTable.getColumn();
				Set<String> keyset = cs.keySet();
				for(String key : keyset){
					DataColumn col = cs.get(key);
					String cname = col.getName();
					if(pcname.equals(cname)){
						positionCols.put(pcname, col);
						drillColumns.add(col);
					}
				}
			}
			//位置字段每一层存在筛选条件
			if(filterColumns.size() > 0){
				// Filters are matched to table columns by alias and grouped under the column name,
				// the same keys as the rule level names.
				for(SceneColumn sceneColumn : filterColumns){
					String name = sceneColumn.getName();
					Map<String, DataColumn> cs = newTable.getColumn();
					Set<String> keyset = cs.keySet();
					for(String key : keyset){
						DataColumn col = cs.get(key);
						String cname = col.getName();
						String alias = col.getAlias();
						if(name.equals(alias)){
							List<SceneColumn> temp = (List<SceneColumn>) positionLevelMap.get(cname);
							if(null == temp){
								temp = new ArrayList<>();
							}
							temp.add(sceneColumn);
							positionLevelMap.put(cname, temp);
						}
					}
				}
			}
			//处理只有一个位置字段
			//{"城市":[{"name":"城市","alias":"city","title":"城市","areaType":"filter","calculated":false,"tableDataType":"string"},{"name":"城市","alias":"city","title":"城市","areaType":"filter","calculated":false,"tableDataType":"string"}],"县区":[{"name":"县区","alias":"district","title":"县区","areaType":"filter","calculated":false,"tableDataType":"string"},{"name":"县区","alias":"district","title":"县区","areaType":"filter","calculated":false,"tableDataType":"string"}]}
			Map<String,String> pathInfo = new HashMap<String,String>();
			if(positionLevelMap.size() > 0){
				// Walks from the deepest level up; the first level with exactly one filter is
				// handled and the loop stops there whatever its operator, so levels with two or
				// more filters are passed over.
				for(int i=positionColNames.size() -1;i >= 0;i--){
					String pcn = positionColNames.get(i);
					//获取单个构件
					List<SceneColumn> levelCols = (List<SceneColumn>) positionLevelMap.get(pcn);
					if(null != levelCols && levelCols.size() != 0 && levelCols.size() <= 1){
						SceneColumn sc = levelCols.get(0);
						Map<String, Object> exp = sc.getExpression();
						Map<String, String> options = (Map)exp.get("options");
						// The filter expression must carry an options map with value and oper;
						// String.valueOf turns a missing value into the text "null".
						String val = String.valueOf(options.get("value"));
						String oper =options.get("oper");
						if("=".equals(oper)){
								// findPathInfo returns null when val is not at level i;
								// MapUtils.getString on a null map then yields the empty default
								// and nothing is changed.
								pathInfo = findPathInfo(val, i, 0, result.get("ruleConfigData"),pathInfo);
								String codePath1 = MapUtils.getString(pathInfo, "codePath", "");
								String namePath1 = MapUtils.getString(pathInfo, "namePath", "");
								// Paths are built with a leading '-', e.g. "-c0-c1" becomes
								// "c0-c1".
								if(codePath1.startsWith("-")){
									codePath1 = codePath1.substring(1);
								}
								if(namePath1.startsWith("-")){
									namePath1 = namePath1.substring(1);
								}
								if(StringUtils.isNotBlank(codePath1)){
									//修改原先f_code-child查询条件，修改为最后一级
									for(int j = 0;j < scs.size();j++){
										SceneColumn column = scs.get(j);
										// Rewrites only when a deeper level exists; a filter on
										// the last level leaves columns and config as they are.
										if("position".equals(column.getAreaCode()) && positionColNames.size() > i+1){
											config.setCodePath(Arrays.asList(codePath1.split("-")));
											config.setNamePath(Arrays.asList(namePath1.split("-")));
											config.setColumnNames(positionColNames.subList(0, i+1));
											scs.remove(j);
											DataColumn pc = positionCols.get(positionColNames.get(i+1));
											if(null != pc){
												// The new position dimension sits on level i+1,
												// named by that column's alias and copying dataset
												// and table from the replaced column.
												SceneColumn newColumn = new SceneColumn();
												newColumn.setAreaType("dimension");
												newColumn.setAreaCode("position");
												newColumn.setAliasName(pc.getAlias() + "__search_");
												newColumn.setDatasetId(column.getDatasetId());
												newColumn.setName(pc.getAlias());
												newColumn.setTableName(column.getTableName());
												scs.add(newColumn);
												break;
											}
										}
									}
								}
						}
						break;
					}
				}
				
			}
	}
	
	/**
	 * 递归查找值在指定层级上的编码路径与名称路径
	 * @className MapController.java
	 * @methodName findPathInfo
	 * @param val
	 * @param positionlevel
	 * @param index
	 * @param data
	 * @param pathInfo
	 * @return
	 */
	private Map<String,String> findPathInfo(String val,int positionlevel,int index,Object data,Map<String,String> pathInfo ){
		
		// Depth-first search of the rule tree, where each key is a region name and each value
		// holds code and children. Above the target level it extends the code and name paths into
		// a fresh map per branch, so siblings never share a prefix; at the target level it
		// compares keys with val and, on a match, appends to the map it was given and returns it.
		// Returns null when no branch holds val there; the first match in iteration order wins.
		if(null != data){
			Map<String, Object> ruleConfigData = (Map<String, Object>)data;
			Set<String> keySet = ruleConfigData.keySet();
			String pathcode;
			String pathname;
			Map<String, String> temp;
			Map<String,String> result;
			for(String key : keySet){
				Map<String, Object> item = (Map<String, Object>) ruleConfigData.get(key);
				if(item != null){
					pathcode = MapUtils.getString(pathInfo, "codePath", "");
					pathname = MapUtils.getString(pathInfo, "namePath", "");
					if(positionlevel == index){
						if(key.equals(val)){
							pathInfo.put("codePath", pathcode +"-"+ item.get("code"));
							pathInfo.put("namePath", pathname +"-"+ key);
							return pathInfo;
						}
						continue;
					}else {
						pathcode = pathcode +"-"+ item.get("code");
						pathname = pathname +"-"+ key;
						temp = new HashMap<>();
						temp.put("codePath", pathcode);
						temp.put("namePath", pathname);
						Map<String, Object> children = (Map<String, Object>) item.get("children");
						if(null != children && children.size() > 0){
							result = findPathInfo(val,positionlevel, index + 1,children,temp);
							if(result !=null ){
								return result; 
							}
						}
					}
				}
			}
		}
		return null;
	}


	@Override
	@RequestMapping(value = "loadDataUnuse", method = RequestMethod.POST)
	@ResponseBody
	public ChartDataResult loadData(ChartParams chartParams, Object userParams,HttpServletRequest request){
		return super.loadData(chartParams,userParams, request);
	}

	@RequestMapping(value = "getMapData", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> getMapData(@RequestJsonParam String mapType, @RequestJsonParam List<String> codePath) {
		return null;
	}

	
	/**
	 * 获取图表分页限制对象
	 * @return 图表分页限制对象
	 */
	public ChartLimitBean getLimit() {
		// Every query in this class, main and shape alike, uses this limit.
		int limit = ChartsLimitConstants.MAP_CHART_QUERY_RESULT_SET_MAX_LIMIT;
		return new ChartLimitBean(limit);
	}
	
	/**
	 * Builds table frames for view and download. tabIndex null returns the main and shape frames,
	 * 0 only the main frame, 1 only the shape frame; the main query runs in every case and its
	 * error is returned as is. On success the data is a list of buildDataFrame maps.
	 */
	private ChartDataResult buildData(PositionChartParams chartParams, Object userParams, Integer tabIndex) {
		List<Object> dataList = new ArrayList<>();
		
		Map<String, Object> userParam = new HashMap<String, Object>(); 
		if(userParams != null){
			userParam = (Map<String, Object>)userParams;
		}
		
		boolean putBaseData = tabIndex == null || tabIndex == 0;
		boolean putShapeData = tabIndex == null || tabIndex == 1;
		
		List<SceneColumn> list = chartParams.getColumns();
		
		SceneColumn shapeMeasure = null;// 形状-测量
		SceneColumn shapeDimension = null;// 形状-维度
		SceneColumn colorMeasure = null;// 颜色赋值-测量
		
		// Here drilling only rewrites the columns and config; the rule tree is not returned to the
		// client.
		if(MapUtils.getBooleanValue(userParam, "hasDrill", false)){
			buildPositionLevel(chartParams);
		}
		
		for(int i = 0;i < list.size();i++){
			SceneColumn column = list.get(i);
				if("shapeMeasure".equals(column.getAreaCode())){
					shapeMeasure = column;
				}else if("shapeDimension".equals(column.getAreaCode())){
					shapeDimension = column;
				}else if("measureColor".equals(column.getAreaCode())){
					colorMeasure = column;
				}
		}
		if(shapeDimension != null){
			list.remove(shapeDimension);
		}
		
		ChartDataResult rst = getService(chartParams).getData(chartParams, userParams,getLimit());
		if(putBaseData){
			// Frame names and titles are read from the columns at this point, so the main frame
			// excludes the shape dimension.
			dataList.add(buildDataFrame(chartParams, rst, "地图数据"));
		}
		
		ChartDataResult shapeResult = null;
		if(rst.isError()){
			return rst;
		}
		
		if(putShapeData){
			TempoDataFrame df = (TempoDataFrame) rst.getData();
			Map<Object, Object> resultData = new HashMap<>();
			resultData.putAll(df);
			if(shapeMeasure != null && shapeDimension != null){// 存在形状维度、形状测量配置
				list.add(shapeDimension);
				if(colorMeasure != null){
					// 形状数据查询不包含颜色赋值
					list.remove(colorMeasure);
				}
				shapeResult  = getService(chartParams).getData(chartParams, userParams, getLimit());
				if(shapeResult.isError()){
					return shapeResult;
				}
				// This frame's columns include the shape dimension and exclude the colour measure.
				dataList.add(buildDataFrame(chartParams, shapeResult, "形状数据"));
			}
		}
			
		ChartDataResult result = new ChartDataResult(); 
		result.setData(dataList);
		
		return result;
	}

	
	/**
	 * Resolves the map rule as loadData does, then applies the single-filter drill only when the
	 * config has blank pcodes and an empty codePath. A missing config, dataset or rule leaves the
	 * columns unchanged, and a null table makes the three-argument form return at once.
	 */
	private void buildPositionLevel(PositionChartParams chartParams) {
		MapConfig config = chartParams.getMapConfig();
		if (config == null) {
			logger.error("未找到地图钻取层级配置");
			return;
		}
		Map<String, Object> result = new HashMap<>();
		List<String> warnList = new ArrayList<>();
		List<String> errorList = new ArrayList<>();
		Dataset dt = chartParams.getDataset();
		//根据之前选择的图形id,查询到对应的地图
		Rule mapRule = null;
		DataTable newTable = null;
		if (dt != null) {
			List<DataTable> tables = dt.getTables();
			DataTable table = tables.get(0);
			newTable = DSUtil.getTable(chartParams.getStatus(), dt.getAppId(), dt.getDsId(), table.getName());
			if(null != newTable){
				List<Rule> rules = newTable.getRules();
				for (Rule rule : rules) {
					if (rule.getId().equals(config.getRuleId())) {
						mapRule = rule;
						break;
					}
				}
				if(null == mapRule){
					return;
				}
				result.put("ruleConfigData", mapRule.getConfig().get("data"));
			}
			List<String> path = new ArrayList<>();
			String pcodes = config.getPcodes();
			//如果没有钻取参数，表示为第一层{"value":"中国", "oper":"="}
			if(StringUtils.isBlank(pcodes) && config.getCodePath().size() == 0){
				buildPositionLevel(chartParams,result, newTable);
			}
		}
	}
	
	/**
	 * Packs one result into column aliases, column titles, a display title and rows converted by
	 * DataUtil; the download methods later read that data as a TempoDataGrid.
	 */
	private Map<String,Object> buildDataFrame(ChartParams chartParams, ChartDataResult result, String title){
		List<String> names = getColumnAliasName(chartParams);
		List<String> titles = getColumnTitle(chartParams);
		Map<String,Object> table = new HashMap<>();
		table.put("names", names);
		table.put("titles", titles);
		table.put("title", title);
		table.put("data", DataUtil.transformTempoDataFrame((TempoDataFrame)result.getData()));
		return table;
	}
	
	/**
	 * 查看数据
	 * 
	 * @param chartParams
	 *            样式配置参数
	 * @return ChartDataResult 查询数据的的结果
	 */
	@RequestMapping(value = "viewData", method = RequestMethod.POST)
	@ResponseBody
	public ChartDataResult viewData(@RequestJsonParam PositionChartParams chartParams, @RequestJsonParam Object userParams){
		// Returns the main frame first, then the shape frame when shape columns are configured.
		return buildData(chartParams, userParams, null);
	}

	@Override
	@RequestMapping(value = "viewDataNouse", method = RequestMethod.POST)
	@ResponseBody
	public ChartDataResult viewData(@RequestJsonParam ChartParams chartParams, @RequestJsonParam Object userParams,HttpServletRequest request){
		return super.viewData(chartParams,userParams, null);
	}
	
	/**
	 * 下载联机数据数据
	 * @param chartParams
	 * @param userParams
	 * @param request
	 * @param response
	 */
	public void downloadData(@RequestJsonParam PositionChartParams chartParams,
			@RequestJsonParam Object userParams, HttpServletRequest request, HttpServletResponse response) {

		// Writes one frame as a GBK-encoded CSV attachment. maptabindex picks the frame (0 main, 1
		// shape, default 0), and index 0 of the data is read because buildData returns only that
		// frame for a set tab. userParams must be a Map.
		Map<String, Object> paramsMap = (Map<String, Object>) userParams;
		String indexStr = paramsMap.get("maptabindex") == null ? null : String.valueOf(paramsMap.get("maptabindex"));
		ChartDataResult result = buildData(chartParams, userParams,
				indexStr == null ? 0 : Integer.valueOf(indexStr));
		Map<String, Object> tableData = result.isError() ? null : (Map<String, Object>) ((List) result.getData()).get(0);
		TempoDataGrid tempoDataGrid = tableData == null ? null : (TempoDataGrid) tableData.get("data");

		BufferedWriter bw = null;
		try {
			response.setContentType("text/csv");
			response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode("viewdata.csv", "GBK"));
			response.setCharacterEncoding("GBK");
			bw = new BufferedWriter(new OutputStreamWriter(response.getOutputStream(), "GBK")); 
			// On an error result the response has headers but no body text; titles and aliases are
			// read after buildData has changed the columns.
			if (!result.isError()) {
				if (tempoDataGrid.getRowNum() > 0) {
					Object[] titles = commaHandle(this.getColumnTitle(chartParams).toArray());
					bw.write(StringUtils.join(titles, ","));
					bw.newLine();
					List<String> names = this.getColumnAliasName(chartParams);
					// Cells are taken by column alias in the same order as the header titles.
					for (TreeMap<String, Object> map : tempoDataGrid) {
						List<Object> lineData = new ArrayList<Object>();
						for (String name : names) {
							lineData.add(map.get(name));
						}
						bw.write(StringUtils.join(commaHandle(lineData.toArray()), ","));
						bw.newLine();
					}
				} else {
					bw.write("");
				}
			} 
		} catch (Exception e) {
			// Failures are only printed; the response status is left unchanged.
			e.printStackTrace();
		} finally {
			if (bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * 下载csv，存储离线文件信息
	 */
	@RequestMapping("/downloadDataOffLine")
	public void downloadDataOffLine(@RequestParam Map<String,Object> data,HttpServletRequest request, HttpServletResponse response) {
		// Produces the same CSV as downloadData but into a file named by a random UUID under the
		// tempo home's offlinedownload folder, then records it as an offline file for the session
		// user. The request map must hold chartParams and userParams as JSON, and fileName.
		PositionChartParams chartParams = (PositionChartParams) JSONUtils.json2JavaBean(data.get("chartParams").toString(),PositionChartParams.class);
		Map<String,Object> userParams = (Map<String,Object>) JSONUtils.json2JavaBean(data.get("userParams").toString(), HashMap.class);
		//获取用户输入文件名
		String fileName=data.get("fileName").toString();
		//获取地图数据存入csv文件
		String indexStr = userParams.get("maptabindex") == null ? null : String.valueOf(userParams.get("maptabindex"));
		ChartDataResult result = buildData(chartParams,userParams, indexStr == null ? 0 : Integer.valueOf(indexStr));	
		Map<String,Object> tableData=result.isError() ? null : (Map<String,Object>) ((List)result.getData()).get(0);
		TempoDataGrid tempoDataGrid=tableData == null ? null : (TempoDataGrid)tableData.get("data");
		BufferedWriter bw = null;
		File tempFile = null;
		boolean saved = false;
		try {
			IChartBaseService service = this.getService(chartParams);
			String fileId = UUID.randomUUID().toString();
			//存储目录
			String tempPath = PluginsEnvUtils.getTempoHome() + File.separator + "offlinedownload";
			File parentFolder = new File(tempPath);
			if (!parentFolder.exists()) {
				parentFolder.mkdirs();
			}
			//存储文件名称
			tempFile = new File(tempPath + File.separator + fileId);
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "GBK"));
			if (!result.isError()) {
				if (tempoDataGrid.getRowNum() > 0) {
					Object[] titles = commaHandle(this.getColumnTitle(chartParams).toArray());
					bw.write(StringUtils.join(titles, ","));
					bw.newLine();
					List<String> names = this.getColumnAliasName(chartParams);
					for (TreeMap<String, Object> map : tempoDataGrid) {
						List<Object> lineData = new ArrayList<Object>();
						for (String name : names) {
							lineData.add(map.get(name));
						}
						bw.write(StringUtils.join(commaHandle(lineData.toArray()), ","));
						bw.newLine();
					}
				} else {
					bw.write("");
				}
			} else {
				// Throwing sends the error message to the catch, which sets status 500 so the file
				// is later deleted.
				throw new RuntimeException(result.getMsg());
			}
			
			//离线文件信息存储
			List<DataTable> tableList = chartParams.getDataset().getTables();
			List<String> tableTitles = new ArrayList<String>();
			// Titles of every dataset table, comma-joined, become the recorded table name.
			for (int i = 0; i < tableList.size(); i++) {
				DataTable dataTable = tableList.get(i);
				tableTitles.add(dataTable.getTitle());
			}
			OffLineFileBean fileInfo = new OffLineFileBean();
			fileInfo.setId(fileId);
			//文件名称
			fileInfo.setFileName(fileName);
			//用户Id
			HttpSession session = request.getSession();
	        // Requires a session whose userInfo attribute is a User.
	        Object obj = session.getAttribute("userInfo");
	        User userInfo=(User)obj;
			String userId=userInfo.getId();
			fileInfo.setUserId(userId);
			//文件后缀 
			fileInfo.setType(".csv");
			//主题Id
			fileInfo.setThemeId(chartParams.getAppId());
			//数据源名称
			fileInfo.setTableName(StringUtils.join(tableTitles.toArray(), ","));
			service.saveOffLineFileInfo(fileInfo);
			// Set only once the metadata is stored; otherwise the finally block deletes the file.
			saved = true;
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			if (bw != null) {
				try {
					bw.flush();
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Deletion follows closing the writer and covers any failure from writing through
			// saving the record.
			if (!saved && tempFile != null) {
				tempFile.delete();
			}
		}
	}
	
}

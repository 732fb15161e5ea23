/*
 * Builds the data for a scatter or bubble chart. getData runs the query. When the chart has only
 * numeric X and Y columns, it first asks for the point count and the X/Y bounds, and above a
 * browser-dependent threshold it re-queries through the "sparse" algorithm on a 100 by 100 grid.
 * getClusterData and transData can add a synthetic "tempo_cluster" category from
 * ScatterClustering.fit. transData then groups rows into bubble lists by timeline and category
 * through one of six getScatterData builders. It also attaches the bubble-size range, the distinct
 * axis values and the legend.
 */
package com.valdarex.tempo.chart.scatter.service.impl;

import com.valdarex.tempo.algorithm.AlgorithmInfo;
import com.valdarex.tempo.chart.component.algorithm.clustering.ScatterClustering;
import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.plugin.permission.service.IPermissionService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.BrowserUtil;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class ScatterService extends ChartBaseService {
	
	@Autowired
	private IPermissionService permSerivce;
	
	/**
	 * Area codes that are compared with SceneColumn.getAreaCode() to work out which chart slot
	 * each column fills.
	 */
	private static final String COLUMN_TYPE_XAXIS="xAxis";//X轴
	private static final String COLUMN_TYPE_YAXIS="yAxis";//Y轴
	private static final String COLUMN_TYPE_BIGORSMALL="bigOrsmall";//大小
	private static final String COLUMN_TYPE_IDENTIFIER="identifier";//标识
	private static final String COLUMN_TYPE_COLOR="color";//类别
	private static final String COLUMN_TYPE_TIMELINE="timeline";//时间轴
	
	/**
	 * 散点图执行方法
	 * @param chartParams
	 * @param userParams
	 * @param limit
	 * @return ChartDataResult
	 */
	@SuppressWarnings("unchecked")
	public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
		// Reads the current servlet request from the thread-bound request context, so this must
		// run on a request thread.
		HttpServletRequest req = ((ServletRequestAttributes)RequestContextHolder.getRequestAttributes()).getRequest();
		// Point threshold for switching to sparse mode. It drops to 299 for IE8, so 300 points
		// already trigger sparsing there, while other browsers need 10000 or more.
		int maxLimit=9999;
        if (BrowserUtil.getBrowser(req).isIE8()) {
        	maxLimit=299;
        }
		ChartDataResult result = null;
		Map<String, Object> info=null;
		boolean isSparse=false;
		List<SceneColumn> columns = chartParams.getColumns();
		// The pre-query only runs when isSparse allows it, which needs no size, identifier, color
		// or timeline column, no AGG axis and no dimension axis.
		if(isSparse(columns)) {
			// Temporarily swaps the chart columns for the aggregate columns built by buildColumns.
			// The query therefore returns a single row holding the X max and min, the Y max and
			// min, and the point count.
			chartParams.setColumns(buildColumns(columns));
			result = super.queryDataGrid(chartParams, limit);
			if(!result.isError()) {
                TempoDataGrid dataGrid=(TempoDataGrid)result.getData();
                info= getSparseInfo(dataGrid,chartParams.getColumns());
                // For example, a COUNT of 15000 exceeds 9999 and turns sparse mode on, while 5000
                // does not. If the pre-query errors, isSparse stays false and the normal path
                // runs.
                if(Integer.parseInt(info.get("COUNT").toString())>maxLimit) {
            		isSparse=true;
                }
            }
		}
		// Restores the original columns on every path, because the aggregate swap above mutated
		// the shared chartParams.
		chartParams.setColumns(columns);
		// info is non-null here, because isSparse only becomes true after getSparseInfo has filled
		// it.
		if(isSparse) {
			Map<String, Object> compress=new HashMap<String, Object>();
			compress.put("xMin", Double.parseDouble(info.get("XMIN").toString()));
			compress.put("xMax", Double.parseDouble(info.get("XMAX").toString()));
			compress.put("yMin", Double.parseDouble(info.get("YMIN").toString()));
			compress.put("yMax", Double.parseDouble(info.get("YMAX").toString()));
			// Grid resolution handed to the sparse algorithm, together with the data bounds read
			// from the pre-query.
			compress.put("xSize", 100);
			compress.put("ySize", 100);
			AlgorithmInfo algorithm=new AlgorithmInfo("sparse",compress);
			// The sparse query passes no row limit, and the result is marked as a warning so the
			// client can show that the chart was reduced.
			result = super.queryDataGrid(chartParams, null,algorithm);
			result.setType("warning");
			result.setMsg("数据点数超过10000，图形已自动进行优化！");
		}else {
			result = super.queryDataGrid(chartParams, limit);
			// On the normal path the result is trimmed to the limit, with the localized
			// "scatter.showMaxData" message filled with that limit.
			super.cutIfOverLength(result, limit, super.fmtMsg(I18nUtils.getMessage("scatter.showMaxData"), limit));
		}
		return result;
	}
	
	/**
	 * 获取稀疏化所需的信息数据
	 * @param dataGrid
	 * @param columns
	 * @return Map<String,Object>
	 */
	@SuppressWarnings("unchecked")
	private Map<String,Object> getSparseInfo(TempoDataGrid dataGrid, List<SceneColumn> columns) {
		// Maps the aggregate pre-query row into the keys XMAX, XMIN, YMAX, YMIN and COUNT by
		// matching each column's area code and alias suffix.
		Map<String,Object> info=new HashMap<String, Object>();
		// Only the first row is read, since the aggregate query yields one row.
		TreeMap<String,Object> data=dataGrid.get(0);
		for(SceneColumn sceneColumn:columns) {
			String areaCode=sceneColumn.getAreaCode();
			String aliasName=sceneColumn.getAliasName();
			Object value=data.get(aliasName);
			if(COLUMN_TYPE_XAXIS.equals(areaCode)) {
				// Aliases come from buildColumn as title_AGG. For example, an X column titled
				// "Sales" gives "Sales_MAX" and "Sales_MIN", and any X alias not ending in MAX is
				// treated as the minimum.
				if(aliasName.endsWith("MAX")) {
					info.put("XMAX", value);
				}else {
					info.put("XMIN", value);
				}
			}else if(COLUMN_TYPE_YAXIS.equals(areaCode)) {
				if(aliasName.endsWith("MAX")) {
					info.put("YMAX", value);
				}else if(aliasName.endsWith("MIN")){
					info.put("YMIN", value);
				}else {
					// The remaining Y aggregate is the one built with "COUNT", so its value is the
					// number of points.
					info.put("COUNT", value);
				}
			}
		}
		return info;
	}
	
	/**
	 * 创建查询散点图数据点的数量，最大/最小X,Y坐标列,过滤列
	 * @param columns
	 * @return List<SceneColumn>
	 */
	private List<SceneColumn> buildColumns(List<SceneColumn> columns) {
		// Builds the column list for the aggregate pre-query: five derived X/Y columns followed by
		// every filter column, so the count and bounds respect the same filters.
		List<SceneColumn> sceneColumns=new ArrayList<SceneColumn>();
		SceneColumn xColumn=null;
		SceneColumn yColumn=null;
		List<SceneColumn> filterColumn=new ArrayList<SceneColumn>();
		for(SceneColumn column:columns) {
			if(COLUMN_TYPE_XAXIS.equals(column.getAreaCode())) {
				xColumn=column;
			}else if(COLUMN_TYPE_YAXIS.equals(column.getAreaCode())) {
				yColumn=column;
			}else if("filter".equals(column.getAreaType())) {
				filterColumn.add(column);
			}
		}
		// Order here does not matter to getSparseInfo, which matches on area code and alias
		// suffix. If no X or Y column was found, buildColumn receives null.
		sceneColumns.add(buildColumn(xColumn,"MAX"));
		sceneColumns.add(buildColumn(xColumn,"MIN"));
		sceneColumns.add(buildColumn(yColumn,"MAX"));
		sceneColumns.add(buildColumn(yColumn,"MIN"));
		sceneColumns.add(buildColumn(yColumn,"COUNT"));
		sceneColumns.addAll(filterColumn);
		return sceneColumns;
	}


	/**
	 * Copies the identifying fields of an axis column and gives it an alias of title plus "_" plus
	 * the aggregate name. It also gives it an AGG expression with that aggregate, for example
	 * {type:"AGG", options:{agg:"MIN"}}.
	 */
	private SceneColumn buildColumn(SceneColumn column, String agg) {
		SceneColumn sceneColumn=new SceneColumn();
		sceneColumn.setAliasName(column.getTitle()+"_"+agg);
		sceneColumn.setTitle(column.getTitle());
		sceneColumn.setAreaType(column.getAreaType());
		sceneColumn.setName(column.getName());
		sceneColumn.setIndex(column.getIndex());
		sceneColumn.setAreaCode(column.getAreaCode());
		sceneColumn.setExpression(getExpression("AGG",agg));
		return sceneColumn;
	}
	
	/**
	 * Produces the nested expression map in the shape that isSparse reads back through
	 * expression.get("type").
	 */
	private Map<String,Object> getExpression(String type, String agg) {
		Map<String,Object> expression=new HashMap<String, Object>();
		Map<String,Object> options=new HashMap<String, Object>();
		expression.put("type", type);
		options.put("agg", agg);
		expression.put("options", options);
		return expression;
	}
	
	/**
	 * 判断是否进行稀疏化
	 * @param columns
	 * @return boolean
	 */
	private boolean isSparse(List<SceneColumn> columns) {
		// Returns false as soon as any column disqualifies sparsing. Otherwise the loop records
		// whether either axis is a dimension and decides after it.
		Boolean xAxisIsDim=false;
		Boolean yAxisIsDim=false;
		for(SceneColumn sceneColumn:columns) {
			String areaCode=sceneColumn.getAreaCode();
			// Size, identifier, color and timeline columns give each point extra meaning that a
			// gridded reduction would lose, so any one of them disables sparsing.
			if(COLUMN_TYPE_BIGORSMALL.equals(areaCode) || COLUMN_TYPE_IDENTIFIER.equals(areaCode) || COLUMN_TYPE_COLOR.equals(areaCode) || COLUMN_TYPE_TIMELINE.equals(areaCode)) {
				return false;
			}else if(COLUMN_TYPE_XAXIS.equals(areaCode) || COLUMN_TYPE_YAXIS.equals(areaCode)) {
				// An axis that already carries an AGG expression disables sparsing. The expression
				// map is read directly, so axis columns are expected to have one.
				Map<String, Object> expression = sceneColumn.getExpression();
				String type = (String) expression.get("type");
				if("AGG".equals(type)) {
					return false;
				}
			}
			if(COLUMN_TYPE_XAXIS.equals(areaCode) && sceneColumn.getAreaType().equals("dimension")) {
				xAxisIsDim=true;
			}
			if(COLUMN_TYPE_YAXIS.equals(areaCode) && sceneColumn.getAreaType().equals("dimension")) {
				yAxisIsDim=true;
			}
		}
		// A dimension on either axis also disables sparsing, so only measure-versus-measure charts
		// qualify.
		if(xAxisIsDim || yAxisIsDim) {
			return false;
		}
		return true;
	}


	/**
	 * Returns a map holding "dataGrid" and, when clustering applies, the synthetic column name
	 * "tempo_cluster" under "name" and the configured clusterName under "title". The grid's rows
	 * are modified in place when clustering runs.
	 */
	@SuppressWarnings("unchecked")
	public Map<String,Object> getClusterData(ChartParams chartParams, Object userParams, TempoDataGrid dataGrid) {
		Map<String,Object> result=new HashMap<String, Object>();
		
		SceneColumn xAxis = null;
		SceneColumn yAxis = null;
		String bigOrsmall = null;
		String color = null;
		
		Boolean xAxisIsDimension=false;
		Boolean yAxisIsDimension=false;

		List<SceneColumn> columns = chartParams.getColumns();
			for(SceneColumn sceneColumn:columns) {
				if(COLUMN_TYPE_XAXIS.equals(sceneColumn.getAreaCode())) {
					xAxis = sceneColumn;
					if(sceneColumn.getAreaType().equals("dimension")){
						xAxisIsDimension=true;
					}
				}else if(COLUMN_TYPE_YAXIS.equals(sceneColumn.getAreaCode())) {
					yAxis = sceneColumn;
					if(sceneColumn.getAreaType().equals("dimension")){
						yAxisIsDimension=true;
					}
				}else if(COLUMN_TYPE_BIGORSMALL.equals(sceneColumn.getAreaCode())) {
					bigOrsmall = sceneColumn.getAliasName();
				}else if(COLUMN_TYPE_COLOR.equals(sceneColumn.getAreaCode())) {
					color = sceneColumn.getAliasName();
				}
			}
			// userParams must be a Map. Its "tempoCluster" entry is a list of cluster settings, of
			// which only a single entry is acted on.
			Map<String, Object> userParamMap = (Map<String,Object>)userParams;
			List<Map<String, Object>> tempoCluster = (List<Map<String, Object>>) userParamMap.get("tempoCluster");
			
			// Clustering runs only with exactly one cluster setting and no user color column. At
			// least one numeric feature must exist: clustering is skipped when both axes are
			// dimensions and there is no size column, because the feature vectors would be empty.
			if(tempoCluster!=null&&tempoCluster.size()==1&&color==null
				&&
					!(
							xAxisIsDimension&&yAxisIsDimension&&bigOrsmall==null
					)
			) {
				Map<String, Object> clusterConfig = tempoCluster.get(0);
				// The cluster label is written into each row under this key, so it then behaves
				// like a dimension color column.
				color="tempo_cluster";
				Map<String, Object> columnConfig=new HashMap<String, Object>();
				columnConfig.put("xAxis", xAxis);
				columnConfig.put("yAxis", yAxis);
				columnConfig.put("bigOrsmall", bigOrsmall);
				columnConfig.put("color", color);
				columnConfig.put("xAxisIsDimension", xAxisIsDimension);
				columnConfig.put("yAxisIsDimension", yAxisIsDimension);
				dataGrid=clusterHandle(dataGrid,clusterConfig,columnConfig);
				result.put("name", color);
				result.put("title", clusterConfig.get("clusterName"));
			}
			result.put("dataGrid", dataGrid);
		return result;
	}
	
	/**
	 * 根据图形类型来进行数据转换
	 * @param chartParams
	 * @param userParams
	 * @param result
	 * @return ChartDataResult
	 */
	@SuppressWarnings("unchecked")
	public ChartDataResult transData(ChartParams chartParams, Object userParams,
			ChartDataResult result) {
		
		// Classifies the columns, applies the same clustering rule as getClusterData, then picks a
		// builder by whether there is a timeline and a color. A measure color gets the ColorNum
		// variant, which keeps a numeric color range instead of grouping by color.
		Map<String, Object> scatterData=new HashMap<String, Object>();
		List<SceneColumn> columns = chartParams.getColumns();
		TempoDataGrid dataGrid = (TempoDataGrid)result.getData();
		SceneColumn xAxis = null;
		SceneColumn yAxis = null;
		String bigOrsmall = null;
		String color = null;
		String timeline = null;
		String identifier = null;
		
		Boolean xAxisIsDimension=false;
		Boolean yAxisIsDimension=false;
		Boolean colorIsMeasure=false;
		
		//按区域识别各字段
		for(SceneColumn sceneColumn:columns) {
			if(COLUMN_TYPE_XAXIS.equals(sceneColumn.getAreaCode())) {
				xAxis = sceneColumn;
				if(sceneColumn.getAreaType().equals("dimension")){
					xAxisIsDimension=true;
				}
			}else if(COLUMN_TYPE_YAXIS.equals(sceneColumn.getAreaCode())) {
				yAxis = sceneColumn;
				if(sceneColumn.getAreaType().equals("dimension")){
					yAxisIsDimension=true;
				}
			}else if(COLUMN_TYPE_BIGORSMALL.equals(sceneColumn.getAreaCode())) {
				bigOrsmall = sceneColumn.getAliasName();
			}else if(COLUMN_TYPE_COLOR.equals(sceneColumn.getAreaCode())) {
				color = sceneColumn.getAliasName();
				if(sceneColumn.getAreaType().equals("measure")) {
					colorIsMeasure=true;
				}
			}else if(COLUMN_TYPE_TIMELINE.equals(sceneColumn.getAreaCode())) {
				timeline = sceneColumn.getAliasName();
			}else if(COLUMN_TYPE_IDENTIFIER.equals(sceneColumn.getAreaCode())) {
				identifier = sceneColumn.getAliasName();
			}
		}
		Map<String, Object> userParamMap = (Map<String,Object>)userParams;
		List<Map<String, Object>> tempoCluster = (List<Map<String, Object>>) userParamMap.get("tempoCluster");
		
		String clusterName=null;
		// When clustering runs here, color changes from null to "tempo_cluster". The branch below
		// therefore takes the color path with colorIsMeasure false, grouping by cluster label.
		if(tempoCluster!=null&&tempoCluster.size()==1&&color==null
			&&
				!(
						xAxisIsDimension&&yAxisIsDimension&&bigOrsmall==null
				)
		) {
			Map<String, Object> clusterConfig = tempoCluster.get(0);
			color="tempo_cluster";
			Map<String, Object> columnConfig=new HashMap<String, Object>();
			columnConfig.put("xAxis", xAxis);
			columnConfig.put("yAxis", yAxis);
			columnConfig.put("bigOrsmall", bigOrsmall);
			columnConfig.put("color", color);
			columnConfig.put("xAxisIsDimension", xAxisIsDimension);
			columnConfig.put("yAxisIsDimension", yAxisIsDimension);
			dataGrid=clusterHandle(dataGrid,clusterConfig,columnConfig);
			clusterName=(String)clusterConfig.get("clusterName");
		}
		// Each branch tags the result with its own type string, which the client can use to tell
		// the four data shapes apart.
		if(timeline==null) {
			if(color==null) {
				//无类别
				scatterData=getScatterData4(dataGrid,xAxis,yAxis,bigOrsmall,identifier);
				scatterData.put("type", "NTNC");
			}else {
				//有类别
				if(colorIsMeasure) {
					//度量
					scatterData=getScatterData2ColorNum(dataGrid,xAxis,yAxis,bigOrsmall,identifier,color);
				}else {
					//维度
					scatterData=getScatterData2(dataGrid,xAxis,yAxis,bigOrsmall,identifier,color);
				}
				scatterData.put("type", "NTC");
			}
		}else {
			if(color==null) {
				//无类别时间轴
				scatterData=getScatterData3(dataGrid,xAxis,yAxis,bigOrsmall,identifier,timeline);
				scatterData.put("type", "TNC");
			}else {
				//有类别时间轴
				if(colorIsMeasure) {
					//度量
					scatterData=getScatterData1ColorNum(dataGrid,xAxis,yAxis,bigOrsmall,identifier,color,timeline);
				}else {
					//维度
					scatterData=getScatterData1(dataGrid,xAxis,yAxis,bigOrsmall,identifier,color,timeline);
				}
				scatterData.put("type", "TC");
			}
		}
		// clusterName stays null unless clustering ran. addLegendData reads it back from
		// scatterData, so it must be stored before that call.
		scatterData.put("clusterName", clusterName);
		scatterData.put("colorIsMeasure", colorIsMeasure);
		// Axis and legend data are computed from the grid after clustering, so cluster labels are
		// included.
		addAxisData(scatterData,dataGrid,xAxis,yAxis,xAxisIsDimension,yAxisIsDimension);
		addLegendData(scatterData, dataGrid, color, colorIsMeasure);
		result.setData(scatterData);
		return result;
	}
	
	/**
	 * Turns each row into a numeric feature vector and writes the cluster label for each row into
	 * the color key. For example, with clusterName "Group" and label 0 a row gets "Group1".
	 */
	@SuppressWarnings("unchecked")
	private TempoDataGrid clusterHandle(TempoDataGrid dataGrid, Map<String, Object> clusterConfig, Map<String, Object> columnConfig) {
		// clusterQuantity is cast straight to int, so the setting must hold an Integer.
		int clusterQuantity=(int)clusterConfig.get("clusterQuantity");
		String clusterName=(String)clusterConfig.get("clusterName");
		
		SceneColumn xAxis=(SceneColumn)columnConfig.get("xAxis");
		SceneColumn yAxis=(SceneColumn)columnConfig.get("yAxis");
		String bigOrsmall=(String) columnConfig.get("bigOrsmall");
		String color=(String) columnConfig.get("color");
		Boolean xAxisIsDimension=(Boolean)columnConfig.get("xAxisIsDimension");
		Boolean yAxisIsDimension=(Boolean)columnConfig.get("yAxisIsDimension");
		
		// One vector per row, in grid order, so the index of each label matches the index of its
		// row.
		Double[][] vals=new Double[dataGrid.size()][];
		
		for(int i=0;i<dataGrid.size();i++) {
			Map<String, Object> data=(Map<String, Object>) dataGrid.get(i);
			List<Double> val=new ArrayList<Double>();
			// Features are only the measure axes plus the size column, in the order X, Y, size. A
			// measure X and Y with no size gives [x, y], and null cells stay null in the vector.
			if(!xAxisIsDimension) {
			Object x=data.get(xAxis.getAliasName());
			x=(x==null) ? null : Double.parseDouble(x.toString());
			val.add((Double)x);
			}

			if(!yAxisIsDimension) {
				Object y=data.get(yAxis.getAliasName());
				y=(y==null) ? null : Double.parseDouble(y.toString());
				val.add((Double)y);
			}
			if(bigOrsmall!=null) {
				Object o=data.get(bigOrsmall);
				o=(o==null) ? null : Double.parseDouble(o.toString());
				val.add((Double)o);
			}
			// toArray returns the list's own length when it has elements. The new Double[1] only
			// fixes the element type.
			vals[i]=val.toArray(new Double[1]);
		}
		int[] cluster=ScatterClustering.fit(vals, clusterQuantity);
		for(int i=0;i<cluster.length;i++) {
			// The label is stored 1-based by adding one to the value returned for row i.
			dataGrid.get(i).put(color, clusterName+(cluster[i]+1));
		}
		return dataGrid;
	}

	/**
	 * Publishes the distinct color values as the legend, in first-seen order. Measure colors and
	 * charts without color get no "legend" key.
	 */
	private void addLegendData(Map<String, Object> scatterData, TempoDataGrid dataGrid, String color,
			Boolean colorIsMeasure) {
		
		if(colorIsMeasure||color==null) {
			return;
		}
		// LinkedHashSet drops repeated values and keeps first-appearance order. A null color value
		// is kept as one entry.
		Set<Object> legend=new LinkedHashSet<Object>();
		for(int i=0;i<dataGrid.size();i++) {
			@SuppressWarnings("unchecked")
			TreeMap<String, Object> rowData=dataGrid.get(i);
			legend.add(rowData.get(color));
		}
		
		// For clustered data the legend is regenerated as clusterName1..N from the number of
		// distinct labels. With three clusters named "Group" it gives Group1, Group2, Group3.
		if(scatterData.get("clusterName")!=null) {
			List<String> legendList=new ArrayList<String>();
			for(int i=0;i<legend.size();i++) {
				legendList.add(scatterData.get("clusterName").toString()+(i+1));
			}
			scatterData.put("legend", legendList);
		}else {
			scatterData.put("legend", legend);
		}
	}
	
	/**
	 * Always stores "xAxis" and "yAxis" lists. They are filled only for dimension axes, with
	 * distinct non-null values as strings, and stay empty for measure axes.
	 */
	@SuppressWarnings("unchecked")
	public void addAxisData(Map<String,Object> scatterData,TempoDataGrid dataGrid,SceneColumn xAxis,SceneColumn yAxis,Boolean xAxisIsDimension,Boolean yAxisIsDimension) {
		List<String> xAxisData=new ArrayList<String>();
		List<String> yAxisData=new ArrayList<String>();
		if(xAxisIsDimension||yAxisIsDimension) {
			for(int i=0;i<dataGrid.size();i++) {
				TreeMap<String, Object> rowData=dataGrid.get(i);
				// List.contains keeps the first occurrence of each value and its position, at a
				// cost linear in the list size per row.
				if(xAxisIsDimension&&rowData.get(xAxis.getAliasName())!=null&&!xAxisData.contains(rowData.get(xAxis.getAliasName()).toString())) {
					xAxisData.add(rowData.get(xAxis.getAliasName()).toString());
				}
				if(yAxisIsDimension&&rowData.get(yAxis.getAliasName())!=null&&!yAxisData.contains(rowData.get(yAxis.getAliasName()).toString())) {
					yAxisData.add(rowData.get(yAxis.getAliasName()).toString());
				}
			}
		}
		scatterData.put("xAxis", xAxisData);
		scatterData.put("yAxis", yAxisData);
		
	}
	
	/**
	 * 获取数据
	 * @param data   行数据
	 * @param xAxis  X轴字段信息
	 * @param yAxis  Y轴字段信息
	 * @param bigOrsmall   气泡大小字段
	 * @param identifier   标识字段
	 * @return list(xValue,yValue,bigOrsmall,identifier)
	 */
	private List<Object> getBubbleData(Map<String, Object> data, SceneColumn xAxis, SceneColumn yAxis,
			String bigOrsmall, String identifier) {
		// Builds one bubble as [x, y, size, identifier]. Index 2 is what the builders pass to
		// getMaxMinValue.
		List<Object> scatter=new ArrayList<Object>();
		Object xAxisData=data.get(xAxis.getAliasName());
		Object yAxisData=data.get(yAxis.getAliasName());
		// Dimension values are sent as strings so they match the category strings in the axis
		// lists. Measure values and nulls are passed through as they are.
		if(xAxis.getAreaType().equals("dimension")&&xAxisData!=null) {
			scatter.add(xAxisData.toString());
		}else {
			scatter.add(xAxisData);
		}
		if(yAxis.getAreaType().equals("dimension")&&yAxisData!=null) {
			scatter.add(yAxisData.toString());
		}else {
			scatter.add(yAxisData);
		}
		if(bigOrsmall==null) {
			// A constant size of 1 when there is no size column, so every bubble has a value at
			// index 2 and the range collapses to [1, 1].
			scatter.add(1);
		}else {
			scatter.add(data.get(bigOrsmall));
		}
		if(identifier==null) {
			scatter.add(null);
		}else {
			scatter.add(data.get(identifier));
		}
		return scatter;
	}
	
	/**
	 * (有时间轴)获取散点图气泡数据(有类别,维度)
	 * @param dataGrid    数据集
	 * @param xAxis  X轴字段信息
	 * @param yAxis  Y轴字段信息
	 * @param bigOrsmall   气泡大小字段的别明
	 * @param identifier   标识列的别名
	 * @return map
	 * map结构{timelines:[],scatterMaxMinVal:[number,number],bubbles:key是时间轴，value是map,key是类别，value是list,list:[x轴数据,y轴数据,气泡大小数据,标识]}
	 */
	private Map<String, Object> getScatterData1(TempoDataGrid dataGrid, SceneColumn xAxis, SceneColumn yAxis,
			String bigOrsmall, String identifier, String color, String timeline) {
		// Nests bubbles by timeline value, then color value. Null times and null colors both
		// become the key "NULL".
		Map<String, Object> scatter=new HashMap<String, Object>();
		Double[] values=new Double[2];
		int length=dataGrid.size();
		Map<Object, Map<Object, List<Object>>> timelines=new HashMap<Object, Map<Object, List<Object>>>();
		// The map does not keep order, so timeList records each timeline value once, in first-seen
		// row order.
		List<Object> timeList=new ArrayList<Object>();
		for(int i=0;i<length;i++) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data=(Map<String, Object>)dataGrid.get(i);
			List<Object> bubble=getBubbleData(data,xAxis,yAxis,bigOrsmall,identifier);
			values=getMaxMinValue(values,bubble.get(2));
			
			Object timeValue=data.get(timeline);
			String timeS="";
			if(timeValue==null) {
				timeS="NULL";
			}else {
				timeS=timeValue.toString();
			}
			Object colorValue=data.get(color);
			if(colorValue==null) {
				colorValue="NULL";
			}
			if(timelines.containsKey(timeS)) {
				Map<Object, List<Object>> map=timelines.get(timeS);
				if(map.containsKey(colorValue)) {
					map.get(colorValue).add(bubble);
				}else {
					List<Object> list=new ArrayList<Object>();
					list.add(bubble);
					map.put(colorValue, list);
				}
			}else {
				Map<Object, List<Object>> map=new HashMap<Object, List<Object>>();
				List<Object> list=new ArrayList<Object>();
				list.add(bubble);
				map.put(colorValue, list);
				timelines.put(timeS, map);
				timeList.add(timeS);
			}
		}
		scatter.put("bubbles", timelines);
		scatter.put("scatterMaxMinVal", values);
		scatter.put("timelines", timeList);
		return scatter;
		
	}
	
	/**
	 * (颜色为度量才比较,传入的是dataGrid)获取散点图气泡数据(有类别,度量)
	 * @param dataGrid
	 * @return
	 */
	private Map<String, Object> getScatterData1ColorNum(TempoDataGrid dataGrid, SceneColumn xAxis, SceneColumn yAxis,
			String bigOrsmall, String identifier, String color, String timeline) {
		// Like getScatterData1 without color grouping. The measure color value is appended as a
		// fifth bubble element, and its min and max are tracked in colorMaxMinVal.
		Map<String, Object> scatter=new HashMap<String, Object>();
		Double[] values=new Double[2];
		Double[] colorValues=new Double[2];
		int length=dataGrid.size();
		Map<Object, List<List<Object>>> timelines=new HashMap<Object, List<List<Object>>>();
		List<Object> timeList=new ArrayList<Object>();
		for(int i=0;i<length;i++) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data=(Map<String, Object>)dataGrid.get(i);
			List<Object> bubble=getBubbleData(data,xAxis,yAxis,bigOrsmall,identifier);
			values=getMaxMinValue(values,bubble.get(2));
			
			Object timeValue=data.get(timeline);
			String timeS="";
			if(timeValue==null) {
				timeS="NULL";
			}else {
				timeS=timeValue.toString();
			}
			Object colorValue=data.get(color);
			colorValues=getMaxMinValue(colorValues,colorValue);
			bubble.add(colorValue);
			
			// The first bubble for a time value creates its list and records the time in timeList.
			// The put afterwards stores the new list and re-stores an existing one.
			List<List<Object>> res = timelines.get(timeS);
			if(res!=null) {
				res.add(bubble);
			}else {
				res=new ArrayList<List<Object>>();
				res.add(bubble);
				timeList.add(timeS);
			}
			timelines.put(timeS, res);
		}
		scatter.put("bubbles", timelines);
		scatter.put("scatterMaxMinVal", values);
		scatter.put("timelines", timeList);
		scatter.put("colorMaxMinVal", colorValues);
		return scatter;
	}
	
	/**
	 * (无时间轴)获取散点图气泡数据(有类别,维度)
	 * @param dataGrid    数据集
	 * @param xAxis  X轴字段信息
	 * @param yAxis  Y轴字段信息
	 * @param bigOrsmall   气泡大小字段
	 * @param identifier   标识字段
	 * @return map {bubbles:map,scatterMaxMinVal:[number,number]},bubbles的key是类别，value是list
	 */
	private Map<String, Object> getScatterData2(TempoDataGrid dataGrid, SceneColumn xAxis, SceneColumn yAxis,
			String bigOrsmall, String identifier, String color) {
		// Groups bubbles by color value only, with null colors gathered under "NULL", and tracks
		// the size range.
		Map<String, Object> scatter=new HashMap<String, Object>();
		Double[] values=new Double[2];
		int length=dataGrid.size();
		Map<Object, List<Object>> colors=new HashMap<Object, List<Object>>();
		for(int i=0;i<length;i++) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data=(Map<String, Object>)dataGrid.get(i);
			List<Object> bubble=getBubbleData(data,xAxis,yAxis,bigOrsmall,identifier);
			values=getMaxMinValue(values,bubble.get(2));
			
			Object colorValue=data.get(color);
			if(colorValue==null) {
				colorValue="NULL";
			}
			if(colors.containsKey(colorValue)) {
				colors.get(colorValue).add(bubble);
			}else {
				List<Object> list=new ArrayList<Object>();
				list.add(bubble);
				colors.put(colorValue, list);
			}
		}
		scatter.put("bubbles", colors);
		scatter.put("scatterMaxMinVal", values);
		return scatter;
	}
	
	/**
	 * Keeps bubbles in one flat list in row order, each carrying its color measure as a fifth
	 * element. It reports both the size range and the color range.
	 */
	private Map<String, Object> getScatterData2ColorNum(TempoDataGrid dataGrid, SceneColumn xAxis, SceneColumn yAxis,
			String bigOrsmall, String identifier, String color) {
		Map<String, Object> scatter=new HashMap<String, Object>();
		Double[] values=new Double[2];
		Double[] colorValues=new Double[2];
		int length=dataGrid.size();
		List<Object> colors=new ArrayList<Object>();
		for(int i=0;i<length;i++) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data=(Map<String, Object>)dataGrid.get(i);
			List<Object> bubble=getBubbleData(data,xAxis,yAxis,bigOrsmall,identifier);
			Object colorValue=data.get(color);
			values=getMaxMinValue(values,bubble.get(2));
			colorValues=getMaxMinValue(colorValues,colorValue);
			bubble.add(colorValue);
			colors.add(bubble);
		}
		scatter.put("bubbles", colors);
		scatter.put("scatterMaxMinVal", values);
		scatter.put("colorMaxMinVal", colorValues);
		return scatter;
	}

	/**
	 * (无类别,有时间轴)获取散点图气泡数据
	 * @param dataGrid    数据集
	 * @param xAxis  X轴字段信息
	 * @param yAxis  Y轴字段信息
	 * @param bigOrsmall   气泡大小字段
	 * @param identifier   标识字段
	 * @return map {bubbles:map,scatterMaxMinVal:[number,number],timelines:[]},bubbles的key是时间，value是list
	 */
	private Map<String, Object> getScatterData3(TempoDataGrid dataGrid, SceneColumn xAxis, SceneColumn yAxis,
			String bigOrsmall, String identifier, String timeline) {
		// Groups bubbles by timeline value only, with null times under "NULL", and keeps
		// first-seen time order in timeList.
		Map<String, Object> scatter=new HashMap<String, Object>();
		Double[] values=new Double[2];
		int length=dataGrid.size();
		Map<Object, List<Object>> timelines=new HashMap<Object, List<Object>>();
		List<Object> timeList=new ArrayList<Object>();
		for(int i=0;i<length;i++) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data=(Map<String, Object>)dataGrid.get(i);
			List<Object> bubble=getBubbleData(data,xAxis,yAxis,bigOrsmall,identifier);
			values=getMaxMinValue(values,bubble.get(2));
			
			Object timeValue=data.get(timeline);
			String timeS="";
			if(timeValue==null) {
				timeS="NULL";
			}else {
				timeS=timeValue.toString();
			}
			if(timelines.containsKey(timeS)) {
				timelines.get(timeS).add(bubble);
			}else {
				List<Object> list=new ArrayList<Object>();
				list.add(bubble);
				timelines.put(timeS, list);
				timeList.add(timeS);
			}
		}
		scatter.put("bubbles", timelines);
		scatter.put("scatterMaxMinVal", values);
		scatter.put("timelines", timeList);
		return scatter;
	}

	/**
	 * (无类别,无时间轴)获取散点图气泡数据
	 * @param dataGrid    数据集
	 * @param xAxis  X轴字段信息
	 * @param yAxis  Y轴字段信息
	 * @param bigOrsmall   气泡大小字段
	 * @param identifier   标识字段
	 * @return map {bubbles:list,scatterMaxMinVal:[number,number]}
	 */
	private Map<String, Object> getScatterData4(TempoDataGrid dataGrid, SceneColumn xAxis, SceneColumn yAxis,
			String bigOrsmall, String identifier) {
		// Collects every bubble into a flat list in row order, alongside the min and max of their
		// sizes.
		Map<String, Object> result=new HashMap<String, Object>();
		Double[] values=new Double[2];
		List<Object> bubbles=new ArrayList<Object>();
		int length=dataGrid.size();
		for(int i=0;i<length;i++) {
			@SuppressWarnings("unchecked")
			Map<String, Object> data=(Map<String, Object>)dataGrid.get(i);
			List<Object> bubble=getBubbleData(data,xAxis,yAxis,bigOrsmall,identifier);
			values=getMaxMinValue(values,bubble.get(2));
			bubbles.add(bubble);
		}
		result.put("bubbles", bubbles);
		result.put("scatterMaxMinVal", values);
		return result;
	}
	
	/**
	 * 获取最大最小值
	 * @param values
	 * @param bigOrsmall
	 * @return
	 */
	private Double[] getMaxMinValue(Double[] values,Object bigOrsmall) {
		// Updates a [min, max] pair in place from a value's string form. Starting from [null,
		// null], inputs 5, 2, 8 give [5, 5], then [2, 5], then [2, 8], and null inputs are
		// skipped.
		if(bigOrsmall!=null) {
			double bOs=Double.parseDouble(bigOrsmall.toString());
			if(values[0]==null||values[0]>bOs) {
				values[0]=bOs;
			}
			if(values[1]==null||values[1]<bOs) {
				values[1]=bOs;
			}
		}
		return values;
	}
}

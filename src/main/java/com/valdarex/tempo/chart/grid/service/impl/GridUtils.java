/*
 * Reshapes grid query results, inserts subtotal rows, pages results and writes rows to Excel
 * through jxl. On the in-memory path, addSubTotalData reads the flagged columns with
 * getSubtotalCols and calls getSubinfo. getSubinfo checks the column layout and calls
 * querySubInfoFast, which runs one grouped query per dimension level; the subtotal rows are then
 * placed above (addSubInfoDetailTop) or below (addSubInfoDetail) each group of detail rows. The
 * export path does the same placement while streaming an IResultSet, writing each row with
 * addRowToSheet, which creates the workbook on first use and starts a new one when a sheet is
 * full. Both paths close a group only when a compared dimension value differs from the previous
 * row's, so they rely on rows arriving sorted by the dimensions in column order.
 */
package com.valdarex.tempo.chart.grid.service.impl;

import com.valdarex.tempo.bean.ExecuteProcessBean;
import com.valdarex.tempo.chart.grid.bean.DataFormat;
import com.valdarex.tempo.chart.grid.bean.DataLimitOpion;
import com.valdarex.tempo.chart.grid.bean.MeasureFormatOption;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataUtil;
import com.valdarex.tempo.oda.IConnection;
import com.valdarex.tempo.oda.IResultSet;
import com.valdarex.tempo.oda.IStatement;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.CellView;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.lang.StringUtils;

/**
 * 宽表Util方法集
 */
public class GridUtils {
	/**
	 * Prefix for the two synthetic columns that colToRow adds to each unpivoted row: one holds the
	 * measure title, the other its value.
	 */
	public static final String CONVERT_COLMODEL_PREFIX="MERITTEMPOGRID";
	/**
	 * 单个导出sheet最大行数
	 */
	private static final int MAX_ROW_PER_FILE = 50000;
	/**
	 * Shared by every caller of replaceDicData; NumberFormat keeps internal state and is not
	 * synchronized, so its use there is wrapped in a synchronized block on this instance.
	 */
	private static NumberFormat nf = NumberFormat.getInstance();
	static {
		// With grouping off and up to ten fraction digits, 1234.5 formats as "1234.5" rather than
		// "1,234.5", and a Double 3.0 formats as "3", so a numeric cell can match a dictionary key
		// written as plain text.
		nf.setGroupingUsed(false);
		nf.setMaximumFractionDigits(10);
	}
	    /**
     * 获取colModel的name前缀
     * @return
     */
    public static String getNameColModel(){
    	// Yields "MERITTEMPOGRIDNAME", the key that holds the measure title in an unpivoted row.
    	String name = CONVERT_COLMODEL_PREFIX+"NAME";
    	return name;
    }
    /**
     * 获取ColModel的value前缀
     * @return
     */
    public static String getValueColModel(){
    	// Yields "MERITTEMPOGRIDVALUE", the key that holds the measure value in an unpivoted row.
    	String value = CONVERT_COLMODEL_PREFIX+"VALUE";
    	return value;
    }
    
 
    /**
     * 获取导出Excel时列的标题
     * @param sceneColumn
     * @return
     */
    public static String getTitleName(SceneColumn sceneColumn){
		String title = sceneColumn.getAliasTitle();
		if(title == null || title.equals("")){//报表配置界面没有填写别名，这里取原字段名
			title = sceneColumn.getTitle() + sceneColumn.getSuffixTitle();
		}
    	return title;
    }
    /**
     * 将查询结果从列转行
     * @param chartParams
     * @param param
     * @param df
     * @return
     */
    public static TempoDataGrid colToRow(ChartParams chartParams,Map<String, Object> param,TempoDataGrid df,DataSourceModel dataSource){
		// Only a missing value or the exact string "false" turns unpivoting off; any other value,
		// such as "true" or a Boolean, turns it on. An empty grid is returned as is.
		if(param.get("colToRow") == null || param.get("colToRow").equals("false") || df.size() == 0) {
			return df;
		}
	    
		// 获取度量的列表
		List<Map<String, String>> measureList = getMeasureList(chartParams);
    	// With no measure columns there is nothing to unpivot, so the input grid is returned
    	// unchanged.
    	if (measureList.size() == 0) {
    		return df;
    	}
    	
    	// 列转行
    	TempoDataGrid newDf = new TempoDataGrid();
    	String nameColModel = getNameColModel();
		String valueColModel = getValueColModel();
    	// Each source row becomes one output row per measure. With measures sales and cost, the
    	// row {region=East, sales=10, cost=4} becomes {region=East, NAME=sales title, VALUE=10,
    	// cost=4} and {region=East, NAME=cost title, VALUE=4, sales=10}. Only the current
    	// measure's own column is removed, so the other measures stay in each copy.
    	for (int i = 0; i < df.size(); i++) {
    		@SuppressWarnings("unchecked")
			TreeMap<String ,Object> row = df.get(i);
    		for (int j = 0; j < measureList.size(); j++) {
    			String aliasName = measureList.get(j).get("aliasName");
    			String name = measureList.get(j).get("name");
				
    			@SuppressWarnings("unchecked")
				TreeMap<String,Object> tempRow = (TreeMap<String, Object>) row.clone();
    			tempRow.put(nameColModel, name);
    			tempRow.put(valueColModel, row.get(aliasName));
    		
    			tempRow.remove(aliasName); // 原度量列删除
    			newDf.add(tempRow);
    		}
    		// Clears each source slot once it is expanded, so the caller's grid holds only nulls
    		// afterwards and only the returned grid is usable.
    		df.set(i, null); // 释放内存
    	}
    	return newDf;
	}
    
    /**
     * 获取度量列的别名与标题
     * @param chartParams
     * @return
     */
    public static List<Map<String, String>> getMeasureList(ChartParams chartParams){
    	// 获取所有的列
    	List<SceneColumn> allCols = chartParams.getColumns();
    	List<Map<String, String>> measureList = new ArrayList<Map<String,String>>();
    	for (int i = 0; i < allCols.size(); i++) {
    		// Each map carries aliasName, the key used in row maps, and name, the display title
    		// from getTitleName. The list follows column order.
    		if (allCols.get(i).getAreaType().equals("measure")) {
    			Map<String,String> map = new HashMap<String,String>();
    			map.put("aliasName", allCols.get(i).getAliasName());
    			map.put("name", GridUtils.getTitleName(allCols.get(i)));
    			measureList.add(map); 
    		}
    	}
    	return measureList;
    }
    
    
    /**
     * 宽表合计取数逻辑 
     * @param df
     */
    public  static   TempoDataGrid addSubTotalData( ChartParams chartParams, Map<String, Object> param,TempoDataGrid df,DataSourceModel dataSource,ChartDataResult cr,String subLabel){
    	
	 	// With no rows, or with no colSubtotal setting, nothing is computed and the same grid is
	 	// returned.
	 	if (df.size() == 0 || param.get("colSubtotal") == null ) return df;
	 	List<String>    colAliasNames= getSubtotalCols(param.get("colSubtotal").toString(),null);    
    	Map<String, Object> subinfo = getSubinfo( chartParams,  dataSource,  param,  colAliasNames,  df);
		// getSubinfo reports "error" when unpivoting is on, nothing is flagged, there are too few
		// columns or dimensions, or a measure is of type NONE; in those cases the detail rows are
		// returned without subtotals.
		if( !subinfo.get("status").toString().equals("success"))
			return df;
    	// The two lists are aligned by level: list.get(j) holds the subtotal rows grouped by
    	// dimensions 0..j, or null when that level has no subtotal.
    	List<SceneColumn> dimension = ( List<SceneColumn>)subinfo.get("dimension");
    	List<TempoDataGrid> list = ( List<TempoDataGrid>)subinfo.get("list");
    	
    	// 合并计算结果
    	TempoDataGrid newDf = new TempoDataGrid();
    	List<ExecuteProcessBean> processList =  null;
    	// Only a value equal to the string "true" puts the subtotals above their groups; anything
    	// else puts them below.
    	if (param.get("subTotalTop") != null && param.get("subTotalTop").equals("true")) {
    		// 合计行放置于顶部
    		processList =  addSubInfoDetailTop(df, dimension, list, newDf,subLabel);
    	} else {
    		processList =  addSubInfoDetail(df, dimension, list, newDf,subLabel);
    	}
    	// Appends the trace entries of the subtotal queries to the caller's result so they are
    	// reported with the main query's trace.
    	if(cr!=null&&processList!=null&&processList.size()>0){
    		cr.getProcessList().addAll(processList);
    	}
		return newDf;
    }
    
    
    /**
     * 获取需要展示分类汇总的列
     * @param colSubtotalJsonStr
     * @param colSubtotal
     * @return
     */
    public static List<String> getSubtotalCols( String  colSubtotalJsonStr,Map<String,Object>  colSubtotal){
 	   // Names are returned in the key order of the parsed or given map, and only for entries
 	   // whose value prints as "true".
 	   List<String>    colAliasNames= new ArrayList<String>();
		try {
			// A map passed in takes precedence, and the JSON string is then ignored.
			if(colSubtotal==null){
                @SuppressWarnings("unchecked")
                Map<String,Object> colSubtotal2=(Map<String,Object>)JSONUtils.json2JavaBean(colSubtotalJsonStr,Map.class);
				   colSubtotal=colSubtotal2;
			}
		       Iterator<String> ite = colSubtotal.keySet().iterator();
		       while(ite.hasNext()){
		    	   String aliasName = ite.next();
		    		// toString accepts both a Boolean true and the string "true"; false, null and
		    		// other values are skipped.
		    		if(colSubtotal.get(aliasName) != null && colSubtotal.get(aliasName).toString().equals("true")){
		    			colAliasNames.add(aliasName);
		    		}
		       }
		} catch (Exception e) {
			// A parse or iteration failure is printed and the names collected so far are returned,
			// which is an empty list if parsing failed.
			e.printStackTrace();
		}

		return colAliasNames;
    }
    

    
    /**
     * Returns a map with "status", "dimension" and "list". The dimension and list entries are
     * valid only when status is "success".
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getSubinfo( ChartParams chartParams, DataSourceModel dataSource,Map<String, Object> param, List<String> colAliasNames,TempoDataGrid df){
    	Map<String, Object> res = new HashMap<String, Object>();
		List<SceneColumn> allCols = chartParams.getColumns();  // 获取所有的列
    	List<SceneColumn> dimension = new ArrayList<SceneColumn>(); // 获取维度列表
    	List<SceneColumn> allNotDimensionCols = new ArrayList<SceneColumn>(); // 获取非维度列列表
    	List<String> aliasNames = new ArrayList<String>(); // 累积度量列表，其汇总值置空
    	List<TempoDataGrid> list = new ArrayList<TempoDataGrid>();
    	// The result is filled before any check, so every early return carries empty lists and
    	// status "error".
    	res.put("list", list);
    	res.put("dimension", dimension);
    	res.put("status", "error");
    	
    	if (colAliasNames.size() == 0) {
    		return res;
    	}
	
		// Subtotals are not combined with unpivoted output.
		if(param.get("colToRow") != null && param.get("colToRow").equals("true")) return res ; // 列转行跳过
		List<SceneColumn> measures = new ArrayList<SceneColumn>(); // 获取度量列表
		// At least two dimensions and one measure are needed, so fewer than three columns can
		// never qualify.
		if(allCols.size() < 3) return res; // 无足够的列参与分组汇总
	    // 度量中有None类型的跳过
	    for (int i = 0; i < allCols.size(); i++) {
	    	if (allCols.get(i).getAreaType().equals("measure")) {
	    		measures.add(allCols.get(i));
	    		allNotDimensionCols.add(allCols.get(i));
	    		// 记录累积度量
	    		Map<String, Object> exp = allCols.get(i).getExpression();
	    	
	    		// A measure with a calculateType other than UDF_RATIO is recorded so that
	    		// dealAccDf blanks it in the subtotal rows. A measure without a calculateType but
	    		// with expression type NONE aborts the whole computation with status "error".
	    		if (exp != null && exp.get("calculateType") != null && !"UDF_RATIO".equals(exp.get("calculateType"))) {
	    			aliasNames.add(allCols.get(i).getAliasName());
	    		} else if (exp != null && exp.get("type") != null && exp.get("type").equals("NONE")) {
	         		return res;
	         	}
	     
	    	} else if (allCols.get(i).getAreaType().equals("dimension")) {
	    		// Dimension order follows column order, and it fixes the grouping levels: level 0
	    		// is the first dimension, level 1 the first two, and so on.
	    		dimension.add(allCols.get(i));
	    	} else {
	    		// Columns that are neither measures nor dimensions are kept, with the measures, in
	    		// every subtotal query.
	    		allNotDimensionCols.add(allCols.get(i));
	    	}
	    }
	    // Levels run from 0 to dimension.size()-2 because each level writes its label into the
	    // next dimension's column; one dimension leaves no level.
	    if(dimension.size() < 2 || measures.size() < 1) return res; // 无足够的维度列参与分组汇总
	    // querySubInfoFast adds dimensions to allNotDimensionCols and installs that list as
	    // chartParams' columns for each level it queries, so chartParams no longer holds its
	    // original column list afterwards.
	    list = querySubInfoFast(chartParams,dataSource,colAliasNames,dimension,allNotDimensionCols,aliasNames);
	    res.put("status","success");
	    res.put("dimension",dimension);
	    res.put("list", list);
	    return res;
    }
    

    
    /**
     * 将合计放置于顶部
     * @param df
     * @param dimension
     * @param list
     * @param newDf
     */
    private static List<ExecuteProcessBean> addSubInfoDetailTop(TempoDataGrid df,List<SceneColumn> dimension,	List<TempoDataGrid> list,TempoDataGrid newDf,String subLabel){
    	// Places subtotals above their groups, working through levels from outer to inner so that
    	// an outer subtotal precedes an inner one. With dimensions [region, city, product] and
    	// rows (East,A,x),(East,B,y), the first row gets East and then East/A above it. The second
    	// row gets only East/B, because region did not change.
    	List<ExecuteProcessBean> processList = new   ArrayList<ExecuteProcessBean>();
    	// Reads row 0 without a check, so the grid must not be empty; addSubTotalData returns
    	// early for an empty grid.
    	TreeMap<String, Object>  preInfo =  df.get(0);
    	for (int i = 0; i <df.size(); i++){
        	TreeMap<String, Object> curInfo =  df.get(i);
    		// Source slots are cleared as rows move to newDf, so the input grid is unusable
    		// afterwards.
    		df.set(i, null); // 释放内存
    		for(int j=0;j<list.size();j++){
			    	TempoDataGrid tmp = list.get(j);
			     	// 合计结果没有最后一个维度值
			    	if(tmp!=null){
			    		// 跟踪信息只跟踪第一个
			    		if(i==0){
			    			// Each non-null level contributes its query trace once, during the
			    			// first row's pass.
			    			processList.add(tmp.getProcess());//只保留第一行时的trace
			    		}
			    		
			    		Boolean changed=false;
			    		if(i==0){
			    			changed=true;
			    		}else{
			    			changed =  dimValueIsChanged( preInfo,             		 curInfo,           dimension,            j);
			    		}
			    		if(changed){
			    			
			    			// Lookup is keyed on the current row because the subtotal sits above
			    			// the group that this row opens.
			    			addSubinfoRow(dimension,curInfo,          tmp,newDf,j, subLabel);
			    		}
			    		
			    		
			    	}
			    }
    		newDf.add(curInfo);
    		preInfo=curInfo;
    		// After the final row, each level is looked up once more with the last row.
    		// addSubinfoRow removes rows it has already placed, so only subtotal rows that match
    		// and were not used before get appended here.
    		if(i==df.size()-1){
	    		// 最后需要把合计数据加上
	    		for(int j=0;j<list.size();j++){
				    	TempoDataGrid tmp = list.get(j);
				     	// 合计结果没有最后一个维度值
				    	if(tmp!=null){
				     		addSubinfoRow(dimension,curInfo,          tmp,newDf,j, subLabel);
				    	}}
			    	}
    		

    	}
    	return processList;
    }
    
    /**
     * 合计行放置于底部
     * @param df
     * @param dimension
     * @param list
     * @param newDf
     * @param subLabel
     */
    @SuppressWarnings("unchecked")
	private static List<ExecuteProcessBean> addSubInfoDetail(TempoDataGrid df,List<SceneColumn> dimension,List<TempoDataGrid> list,TempoDataGrid newDf,String subLabel){
    	// Places subtotals below their groups. Levels run from inner to outer, so when several
    	// groups close on the same row the inner subtotal comes first. With rows
    	// (East,A,x),(East,B,y),(West,C,z): before row 2, the city changes and East/A is emitted.
    	// Before row 3, East/B and then East are emitted. After the last row, West/C and West are
    	// emitted.
    	List<ExecuteProcessBean> processList = new   ArrayList<ExecuteProcessBean>();
    	// The first row opens every group and cannot close one, so it is copied out before the
    	// comparison loop.
    	newDf.add(df.get(0)); // 第一行直接加入
    	TreeMap<String, Object>  preInfo =  df.get(0);
    	df.set(0, null); // 释放内存
    	// With a single row this loop never runs, so that row's subtotals are added here.
    	if(df.size()==1){
    		for(int j=list.size()-1;j>=0;j--){
    			TempoDataGrid tmp = list.get(j);
    			if(tmp!=null){
    				processList.add(tmp.getProcess());
    				addSubinfoRow(dimension,preInfo,tmp,newDf,j, subLabel);
    			}
    		}
    	}
    	for (int i = 1; i <df.size(); i++){
    		TreeMap<String, Object> curInfo =  df.get(i);
    		df.set(i, null); // 释放内存
    			for(int j=list.size()-1;j>=0;j--){
    		    	TempoDataGrid tmp = list.get(j);
    			     	// 合计结果没有最后一个维度值
    			    	if(  tmp!=null){
    			    		// Trace entries are taken on the second row's pass; a grid of one row
    			    		// records them in the block above instead.
    			    		if(i==1){
    			    			processList.add(tmp.getProcess());
    			    		}
    			    		
    			    		// A change in any outer dimension counts, so a new region closes its
    			    		// city groups even when the city name repeats.
    			    		Boolean changed = dimValueIsChanged(preInfo,             curInfo,                   dimension,         j);
    				    						   
    			    		if(changed){
    			    			// Lookup is keyed on the previous row because that row belongs to
    			    			// the group being closed.
    			    			addSubinfoRow(dimension,preInfo,          tmp,newDf,j, subLabel);
    			    		}
    			    	}
    			 }
    			newDf.add(curInfo);
    			preInfo=curInfo;
        		// The last row closes every open group, so every non-null level gets its subtotal
        		// regardless of change.
        		if(i==df.size()-1){//最后一行加上合计
		    			for(int j=list.size()-1;j>=0;j--){
						    TempoDataGrid tmp = list.get(j);
						    //最后一行，无论维度是否发生变化都加上合计
						    if(tmp!=null){
						    	addSubinfoRow(dimension,curInfo,          tmp,newDf,j, subLabel);
						    }
						 }
    			}
    		}
		return processList;
    }
    
    /**
     * Sets the listed measure columns to null in every row of a subtotal grid, in place, so those
     * measures show empty values on subtotal rows. An empty name list or an empty or null grid is
     * left alone.
     */
    private static void dealAccDf(TempoDataGrid df,List<String> aliasNames ){
    	if(aliasNames.size()==0){
    		return;
    	}
    	if(df==null||df.size()==0){
    		return ;
    	}
    	for(int i=0;i<df.size();i++){
    		TreeMap<String,Object> row = df.get(i);
    		for(int j=0;j<aliasNames.size();j++){
    			row.put(aliasNames.get(j), null);
    		}
    	}
    }
    
    
    /**
     *  addSubinfoRow
     * @param dimension
     * @param preInfo
     * @param tmp
     * @param newDf
     * @param dimensionIndex
     * @param subLabel
     */
    public static void addSubinfoRow(List<SceneColumn> dimension,TreeMap<String, Object> preInfo,TempoDataGrid tmp,TempoDataGrid newDf,Integer dimensionIndex, String subLabel){
    	 		// 取出该条合计汇总信息
	    	    	 TreeMap<String, Object>  subTemp=null;
			        // Scans for the first subtotal row whose dimensions 0..dimensionIndex match
			        // preInfo. Values are compared by their "" + value text, so null matches null
			        // and Integer 5 matches the string "5". The match is labelled, removed from
			        // tmp so it cannot be placed twice, and appended; without a match nothing is
			        // added. Each call costs a linear scan of tmp.
			        for(int k=0;k<tmp.size();k++){
			        	TreeMap<String, Object>  subInfoRow =  tmp.get(k);
				    	Boolean hasFind =true;
				        int m =0;
				        for(m=0;m<=dimensionIndex;m++){
				        	String aliasName = dimension.get(m).getAliasName();
				        	if(!StringUtils.equals(""+preInfo.get(aliasName),""+subInfoRow.get(aliasName))){
				        		hasFind=false;
				        		break;
				        	}
				        }
				        if(hasFind){
				        	subTemp=subInfoRow;
				            // The label goes into the next dimension's column, which marks the row
				            // as a subtotal at this level. Levels stop at dimension.size()-2, so
				            // index dimensionIndex+1 is always present.
				            subTemp.put(dimension.get(dimensionIndex+1).getAliasName(), subLabel);//小计
				            tmp.remove(k);
				            break;
				        }
			    	}
			        if(subTemp!=null){
			        	newDf.add(subTemp);
			        }
    }
    
    /**
     * Returns true when any of dimensions 0..dimensionIndex differs in text form between the two
     * rows. For example, (East,A) to (West,A) is a change at level 1 because the region differs.
     */
    public static Boolean dimValueIsChanged(TreeMap<String, Object> preInfo,TreeMap<String, Object> curInfo,List<SceneColumn> dimension,Integer dimensionIndex  ){
    	Boolean changed = false;
    	for(int k=0;k<=dimensionIndex;k++){
     		String aliasName = dimension.get(k).getAliasName();
     		if(!StringUtils.equals(""+curInfo.get(aliasName),""+preInfo.get(aliasName))){
     			changed = true;
     			break;
     		}
     	}
    	return changed;
    }
    
    /**
     * Works like dimValueIsChanged, but the current values come from the result set through
     * getValueByRs, so they are dictionary-translated and null or blank appear as "<NULL>" or
     * "<Blank>". preInfo must therefore hold values made the same way, as both upload writers do.
     * An exception ends the check and returns false.
     */
    public static Boolean dimValueIsChangedUpload(Map<String, Object> preInfo,IResultSet  curInfo ,List<SceneColumn> dimension,Integer dimensionIndex ,Map<String, Map<String, String>> dicData){
    	Boolean changed = false;
    	try {
	    	for(int k=0;k<=dimensionIndex;k++){
	     		String aliasName = dimension.get(k).getAliasName();
	     		if(!StringUtils.equals(""+getValueByRs(curInfo,aliasName, dicData),""+preInfo.get(aliasName))){
	     			changed = true;
	     			break;
	     		}
	     	}
    	} catch (Exception e) {
    	
    	}
    	return changed;
    }
    
    
    /**
     *  addSubinfoRowUpload
     * @param dimension
     * @param preInfo
     * @param tmp
     * @param s
     * @param dimensionIndex
     * @param keys
     */
    public static WritableSheet addSubinfoRowUpload(List<SceneColumn> dimension,Map<String, Object> preInfo,TempoDataGrid tmp,WritableSheet s,Integer dimensionIndex,List<String> keys,
			JSONToExcelExporter jee, final HttpServletRequest request, final HttpServletResponse response, final boolean isOffline, final String fileId  ){
    	// Uses the same lookup as addSubinfoRow, but the label is the localized "grid.subtotal"
    	// message and the match is written to the sheet as a row in keys order. preInfo carries
    	// raw rs.getObject values, so untranslated values are compared with the subtotal rows.
    	// Keys missing from the subtotal row give null cells, which getCell writes as empty text.
    	// The returned sheet may be a new one after a rollover, so callers must keep it.
    	try {
	    	 		// 取出该条合计汇总信息
		    	 		TreeMap<String, Object>  subTemp=null;
					        for(int k=0;k<tmp.size();k++){
					        	TreeMap<String, Object>  subInfoRow =  tmp.get(k);
						    	Boolean hasFind =true;
						        int m =0;
						        for(m=0;m<=dimensionIndex;m++){
						        	String aliasName = dimension.get(m).getAliasName();
						        	if(!StringUtils.equals(""+preInfo.get(aliasName),""+subInfoRow.get(aliasName))){
						        		hasFind=false;
						        		break;
						        	}
						        }
						        if(hasFind){
						        	subTemp=subInfoRow;
						            subTemp.put(dimension.get(dimensionIndex+1).getAliasName(), I18nUtils.getMessage("grid.subtotal"));//小计
						            tmp.remove(k);
						            break;
						        }
					    	}
					        if(subTemp!=null){
					        	List<Object> ls = new ArrayList<Object>();
								for(int i=0;i<keys.size();i++){
									   Object tmpData =    subTemp.get(keys.get(i));
										ls.add(tmpData);
								}
					        	s= addRowToSheet(s,ls, jee,  //列名列值
								 request,  response, isOffline, fileId  );
					        }
		       
    		
		    	return s;
    	} catch (Exception e) {
    		// Any failure returns the sheet as it stood, and no row is written for this lookup.
    		return s;
    	}
    	
    }

    /**
     * 逗号处理
     * 
     * @param arr
     * @return
     */
    public static Object[] commaHandle(Object[] arr) {
    	// Converts the array in place and returns the same array.
    	for(int i=0;i<arr.length;i++){
    		arr[i]=commaHandleObj(arr[i]);
    	}
    	return arr;
    }
    
    /**
     * 单元格值转String类型 &&双引号处理
     * 
     * @param obj
     * @return
     */
    public static Object commaHandleObj(Object obj) {
		// Removes CR and LF from every value. A String also gets its quotes doubled, and is
		// wrapped in quotes with a tab before the closing quote, so a"b becomes "a""b<TAB>". Other
		// non-null values come back as their line-break-free toString text. null is passed
		// through.
		if (obj != null) {
			String value = obj.toString();
			// 消除\r\n
			value = value.replaceAll("[\r\n]", "");
			if(obj instanceof String){
				// 双引号
				value = value.replaceAll("\"", "\"\"");
				
				return "\"" + value + "\t" + "\"";
			}else{
				return value;
			}
		} else {
			return obj;
		}
	}
    
    /**
     * 数据格式 time  date 等转换yyyy-mm-dd
     * 
     * @param arr
     * @return
     */
    public static Object[] dateFmtHandle(Object[] arr) {
    	// Replaces each element that contains a four-two-two digit date pattern with the first
    	// such match. For example, a timestamp string keeps only its date part. Elements without a
    	// match are left unchanged, and the array is changed in place.
    	String regEx="\\d{4}-\\d{2}-\\d{2}";
    	Pattern pattern=Pattern.compile(regEx);
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != null) {
				String value = arr[i].toString();
				Matcher matcher = pattern.matcher(value);
				boolean rs = matcher.find();//若没找到任何字符串就返回false  
				if(rs) {
					String str = matcher.group();
					arr[i]=str;
				} 

			}
		}

		return arr;
	}
    
    
    
    
    /**
     * Streams the result set and writes one sheet row per measure per record. Each row holds the
     * keys' values, then the measure title, then the raw measure value. With keys [region] and
     * measures sales and cost, one record yields [East, sales title, 10] and [East, cost title,
     * 4]. keys should exclude measures, as getMeasureList does when colToRow is true.
     */
    public static void uploadDataColToRow(List<String> keys,List<Map<String, String>> measureList,IResultSet rs,ChartParams chartParams,Map<String, Object> userMapParams,JSONToExcelExporter jee,HttpServletRequest request,HttpServletResponse response, boolean isOffline,  String fileId, Map<String, Map<String, String>> dicData) throws ODAException,IOException
    {
    			WritableSheet s = null;
    			while (rs.next()) {
    					List<Object> ls = new ArrayList<Object>();
    					for(int i=0;i<keys.size();i++){
    							ls.add(getValueByRs(rs, keys.get(i) , dicData));
    					}
    					// Without measures no row is written, so this method never creates a
    					// workbook.
    					if (measureList.size() == 0) {
    							continue;
						}
    					
    					// The same list is overwritten for each measure; this works because
    					// addRowToSheet copies values into new cells right away.
    					ls.add("");ls.add("");//用于追加名称,值
    					for (int i = 0; i < measureList.size(); i++) {
							String curMeasureName = measureList.get(i).get("aliasName");
							ls.set(ls.size()-2, measureList.get(i).get("name"));//增加度量列
							// Measure values are written raw, not passed through getValueByRs, so
							// nulls stay empty and no dictionary text replaces them.
							ls.set(ls.size()-1, rs.getObject(curMeasureName));//度量值
							s = addRowToSheet(s,ls, jee,  //列名列值
									request,  response, isOffline, fileId  );
						}
    			}
    }
    
    
    public static void uploadDataNotColToRow(List<String> keys,IResultSet  rs,Map<String, Object> subinfo ,Map<String, Object> userMapParams,JSONToExcelExporter jee,HttpServletRequest request,HttpServletResponse response, boolean isOffline,  String fileId, Map<String, Map<String, String>> dicData   ) throws ODAException,IOException{
    	
				// Expects the map built by getSubinfo, with list and dimension aligned by level.
				List<TempoDataGrid> list = (List<TempoDataGrid>)subinfo.get("list");
				List<SceneColumn> dimension = (List<SceneColumn>)subinfo.get("dimension");
 				Boolean subTotalTop = false;
				// toString accepts both a Boolean true and the string "true".
				if (userMapParams.get("subTotalTop") != null && userMapParams.get("subTotalTop").toString().equals("true")) {
						// 合计行放置于顶部
						subTotalTop = true;
						
				} 
				
				if( !subTotalTop  ){//合计行放置于底部
					uploadDataNotSubtotalTop(keys,  rs, list, dimension, userMapParams, jee, request, response,  isOffline,  fileId, dicData);
					
				} else {//合计行放置于顶部
					uploadDataSubtotalTop(keys,  rs, list, dimension, userMapParams, jee, request, response,  isOffline,  fileId, dicData);
				}
    	
    }
    
    
    
    /**
     * 底部添加合计行
     * @param keys
     * @param rs
     * @param list  小计数据
     * @param dimension 维度
     * @param userMapParams
     * @param jee
     * @param request
     * @param response
     * @param isOffline
     * @param fileId
     * @param dicData
     * @throws ODAException
     * @throws IOException
     */
    private static void uploadDataNotSubtotalTop(List<String> keys,IResultSet  rs,List<TempoDataGrid> list,List<SceneColumn> dimension,Map<String, Object> userMapParams, JSONToExcelExporter jee,HttpServletRequest request,HttpServletResponse response, boolean isOffline,  String fileId, Map<String, Map<String, String>> dicData) throws ODAException, IOException {
    	// Keeps two views of the previous row. preInfo holds translated values to compare against
    	// getValueByRs of the current row, and rawInfo holds raw values to match subtotal rows.
    	// Before each row is written, levels from inner to outer are checked, and any changed
    	// level gets its subtotal below the group.
    	WritableSheet s = null;
    	Map<String, Object> preInfo = null;
    	Map<String, Object> rawInfo = new HashMap<String, Object>();
    	while (rs.next()) {
			if(preInfo != null){
				// 遍历所有的维度来比较值是否发生变化 变化则处理此维度 包含它的父级
				for(int j=(list.size()-1);j>=0;j--){
					Boolean changed = dimValueIsChangedUpload(  preInfo,              rs,       dimension,            j,   dicData);
					    			        					    			        	
 					if(changed){
    							TempoDataGrid tmp = list.get(j);
    							if(tmp!=null){
    								s = addSubinfoRowUpload(dimension,rawInfo,          tmp,s,j,keys,jee,request,response,isOffline,fileId );
    							}
    						}
					
				}

 		} else {
 				// The first record has nothing to close; creating preInfo also marks that at least
 				// one row was read.
 				preInfo = new HashMap();			
 		}
    		List<Object> ls = new ArrayList<Object>();
    		for(int i=0;i<keys.size();i++){
    			ls.add(getValueByRs(rs, keys.get(i), dicData));
    			// getValueByRs is called twice per key, once for the sheet cell and once for the
    			// comparison copy.
    			preInfo.put(keys.get(i), getValueByRs(rs, keys.get(i), dicData));
    			rawInfo.put(keys.get(i), rs.getObject(keys.get(i)));
  			}
			 s = addRowToSheet(s,ls, jee,  //列名列值
					 request,  response, isOffline, fileId  );
		 

    	}
    	
	     // preInfo stays null only when no record was read, so an empty result gets no trailing
	     // subtotals.
	     if( preInfo != null  ){       						    			      					     			  	
 	        	for(int  j=(list.size()-1);j>=0;j--){
		    			TempoDataGrid tmp = list.get(j);
		    			if(tmp!=null){
		    				// The levels are taken from inner to outer, using the last row's raw
		    				// values, which closes every open group.
		    				s = addSubinfoRowUpload(dimension,rawInfo,          tmp,s,j,keys,jee,request,response,isOffline,fileId );//最后一行，无论维度是否发生变化都加上合计
				
		    			}
			    			
			     }
                  			     	
         }
    
    	
    	
    }
    
    
    
    /**
     * Returns "<NULL>" for null, "<Blank>" for an empty string, and otherwise the value after
     * dictionary replacement. If reading fails before a value is set, the empty string is
     * returned.
     */
    public static Object getValueByRs(IResultSet rs,String key,Map<String, Map<String, String>> dicData){
    	Object tmpData = "";
    	
    	 try {
    		 if(rs.getObject(key) == null){
 				tmpData = "<NULL>";
 			} else if(rs.getObject(key).toString().equals("")){
 				tmpData = "<Blank>";
 			} else {
 				tmpData=rs.getObject(key);
 				
 				// 文字替换（层数字字串、字串数字）
					tmpData = replaceDicData(key, dicData, tmpData);
 				
 			} 
		} catch (Exception e) {
		}
    			return   tmpData;
    }
    
    
    /**
     * 文字替换（层数字字串、字串数字）
     * @param key
     * @param dicData
     * @param tmpData
     * @return
     */
    public static Object replaceDicData(String key, Map<String, Map<String, String>> dicData,Object tmpData){
    	// First looks up the value itself. If that misses and the value is a Number, it is
    	// formatted with nf and looked up again. For example, a Double 3.0 misses the String key
    	// "3", then formats to "3" and matches. A value found in neither lookup is returned
    	// unchanged.
    	if(dicData != null && dicData.get(key) != null ){
			if(dicData.get(key).get(tmpData) != null){
				tmpData = dicData.get(key).get(tmpData);
				
			} else if(tmpData instanceof Number){
				String value;
				synchronized (nf) {
					value = nf.format(tmpData);
				}
				if(dicData.get(key).get(value) != null){
					tmpData = dicData.get(key).get(value);
				}
			}
			
		} 
    	return tmpData;
    }
    
    
    
    /**
     * 顶部添加合计行
     * @param keys
     * @param rs
     * @param list  小计数据
     * @param dimension 维度
     * @throws ODAException
     * @throws IOException
     */
    private static void uploadDataSubtotalTop( List<String> keys,IResultSet  rs,List<TempoDataGrid> list,List<SceneColumn> dimension,Map<String, Object> userMapParams, JSONToExcelExporter jee,HttpServletRequest request,HttpServletResponse response, boolean isOffline,  String fileId, Map<String, Map<String, String>> dicData) throws ODAException, IOException {
    	// Places subtotals above their groups while streaming. Levels run from outer to inner; on
    	// the first record every level fires, and later a level fires when any of its dimensions
    	// changed. Matching uses curInfo, which holds the current record's raw values, while
    	// preInfo keeps translated values for the next comparison.
    	WritableSheet s = null;
    	Map<String, Object> preInfo = new HashMap<String, Object>();			
    	// Counts records written; zero marks the first record, which opens every group.
    	int index = 0;
    	Map<String, Object> rawInfo = new HashMap<String, Object>();
     	while (rs.next()) {
     				List<Object> ls = new ArrayList<Object>();
     					Map<String, Object> curInfo = new HashMap<String, Object>();
     		            for(int i=0;i<keys.size();i++){
     		            	ls.add(getValueByRs(rs, keys.get(i),      dicData)  );
     		                curInfo.put(             keys.get(i)      ,   rs.getObject(keys.get(i)) );
	 		   			}
     		            
     		           for(int j=0;j<list.size();j++){
     		        	   Boolean changed=false;
     		        	   if(index==0){
     		        		   changed=true;
     		        	   }else{
     		        		   changed=dimValueIsChangedUpload(   preInfo,             rs,           dimension,              j,            dicData);
     		        	   }
     		        	   
     		        	   if(changed){
    							TempoDataGrid tmp = list.get(j);
    							if(tmp!=null){
    					        s=  addSubinfoRowUpload(dimension,curInfo,          tmp,s,j,keys,jee,request,response,isOffline,fileId );
    							}
    						}
     		            }
     		            
	  		            for(int i=0;i<keys.size();i++){
	  		               preInfo.put(             keys.get(i)      ,   getValueByRs(rs, keys.get(i),  dicData) );
	  		            }
     		            s=addRowToSheet(s,ls, jee,  //列名列值
						 request,  response, isOffline, fileId  );
     		          index++;
     		          // Holds the last record's raw values for the final pass after the loop.
     		          rawInfo = curInfo;
     			}

     	
     	 // preInfo is never null here, so this also runs when no row was read. rawInfo is then
     	 // empty and matches only subtotal rows whose compared dimensions print as null.
     	 if( preInfo != null  ){       						    			      					     			  	
  	        	   // A last lookup per level with the final record. Subtotal rows already written
  	        	   // were removed from their grids, so only unused matches are appended.
  	        	   for(int    j=0;j<list.size();j++){
 		    			TempoDataGrid tmp = list.get(j);
 		    			if(tmp!=null){
 		    				s = addSubinfoRowUpload(dimension,rawInfo,          tmp,s,j,keys,jee,request,response,isOffline, fileId);//最后一行，无论维度是否发生变化都加上合计
 				
 		    			}
 			    			
 			     }
                   			     	
          }
    }
    
    
    
    
    
    
    
	 /**
	   * 构造sheet表头
	   * @param sourceNames
	   * @param keys
	   * @param sceneColumn
	   * @param colToRow
	   * @param measureList
	   */
	  public  static void getMeasureList(List<String> sourceNames,
	  		 List<String> keys,
	  		List<SceneColumn> sceneColumn,
	  		Boolean colToRow,
	  		List<Map<String,String>> measureList){

      // Fills three output lists from the columns whose area code is "tablecol". keys and
      // sourceNames receive the alias and title of each such column, stay aligned index by index,
      // and omit measures when colToRow is true. Every measure always goes into measureList, as
      // its alias and title.
      for (int i = 0; i < sceneColumn.size(); i++) {
      	if("tablecol".equals( sceneColumn.get(i).getAreaCode())){
	    		String title = getTitleName(sceneColumn.get(i));
	    		if(!colToRow||!sceneColumn.get(i).getAreaType().equals("measure")){//正常导出 或者列转行但不是度量字段
		    		keys.add( sceneColumn.get(i).getAliasName() );
		            sourceNames.add(title);
	    		}
	    		
	    		if(sceneColumn.get(i).getAreaType().equals("measure")){
	    			Map<String,String> map = new HashMap<String,String>();
	    			map.put("aliasName", sceneColumn.get(i).getAliasName());
	    			map.put("name", title);
	    			measureList.add(map); 
	    		}
      	}
      	
      }
	  }
	  /**
	   * 获取sheet的KeyList
	   * @param sceneColumn
	   * @return
	   */
	  public static List<String> getColAliasList(  List<SceneColumn>     sceneColumn){
	  	// Returns the aliases of all "tablecol" columns, measures included, in column order. A
	  	// null or empty list gives an empty result.
	  	List<String> keys = new ArrayList<String>();
	  	if(null != sceneColumn && sceneColumn.size()>0){
	  		for (int i = 0; i < sceneColumn.size(); i++) {
	        	if("tablecol".equals( sceneColumn.get(i).getAreaCode())){
	  	    		keys.add( sceneColumn.get(i).getAliasName() );
	        	}
	        	
	        }
	  	}
	  	
	  	
	  	return keys;
	  }
    

	/**
	 * 关闭链接
	 * @param connection
	 * @param rs
	 * @param st
	 * @throws ODAException
	 */
	 public static void closeConn(IConnection  connection,IResultSet rs,IStatement  st) throws ODAException{
    	    // Closes in the order result set, statement, connection. An exception from an earlier
    	    // close propagates and the later ones are not reached.
    	    if (rs != null) {
   				rs.close();
   			}
   			if (st != null) {
   				st.close();
   			}
   			if (connection != null) {
   				connection.close();
   			}
    }


	/***
	 * 直接预览参数预处理
	 *  subTotal  不支持 
	 *  isFooterrow 不起作用
	 * @param columns
	 * @param param
	 */
	public static void paramPreDeal(List<SceneColumn> columns,Map<String,Object> param){
    	// The first column whose expression type is NONE sets both flags to the string "false" and
    	// stops the scan; without one, param is left untouched.
    	for(int i=0;i<columns.size();i++) {

   			if(columns.get(i).getExpression()!=null&&columns.get(i).getExpression().get("type")!=null&&columns.get(i).getExpression().get("type").equals("NONE")){

   					param.put("subTotal","false");// 不支持
   					param.put("isFooterrow", "false");// 不起作用
   					break;
   			}

   		}
    }


	 /**
	  * 快速获取分类汇总的值
	  * @param chartParams
	  * @param dataSource
	  * @param colAliasNames
	  * @param dimension
	  * @param allNotDimensionCols
	  * @param aliasNames
	  * @return
	  */
	private static List<TempoDataGrid> querySubInfoFast(ChartParams chartParams,DataSourceModel dataSource, List<String> colAliasNames, List<SceneColumn> dimension, List<SceneColumn> allNotDimensionCols, List<String> aliasNames) {
		// Builds one grid per level. Level j groups by dimensions 0..j, together with every
		// measure and other column, and is queried only when dimension j+1 is flagged; otherwise a
		// null keeps the index aligned. With dimensions [region, city, product] and both city and
		// product flagged, two queries run, grouped by region and by region and city. Flagging
		// region alone runs no query, because only dimension j+1 is checked.
		List<TempoDataGrid> list = new ArrayList<TempoDataGrid>();
		for (int j = 0; j < dimension.size() - 1; j++) {
			// Dimension j is added before the skip check, so later levels still group by it even
			// when this level is skipped.
			allNotDimensionCols.add(dimension.get(j));
			if (!colAliasNames.contains(dimension.get(j + 1).getAliasName())) {
				list.add(null);
				continue;
			}
			chartParams.setColumns(allNotDimensionCols);
			TempoDataGrid tempDf = (TempoDataGrid) ChartDataUtil.buildDataGridNoPager(chartParams, dataSource)
					.getData();
			// Accumulated measures have their grouped values blanked before the grid is stored.
			dealAccDf(tempDf, aliasNames);
			list.add(tempDf);
		}
		return list;
	}

	// 通过已查询的数据计算所有的分类汇总
	@SuppressWarnings("unused")
	private static List<TempoDataGrid> querySubInfoByData(ChartParams chartParams,DataSourceModel dataSource, List<String> colAliasNames, List<SceneColumn> dimension, List<SceneColumn> measures, TempoDataGrid df) {
		// Computes the same per-level subtotals from rows already loaded, with no extra query.
		// Each row is compared with the next one, and a level's cache keeps adding measure values
		// until its dimension differs or an outer level closes. For example, dimensions [region,
		// city] with city flagged and SUM rows (East,10),(East,5),(West,7) give [East 15, West 7]
		// for level 0. The result has dimension.size()-1 entries, with null for levels that had no
		// subtotal.
		List<String> allAggType = new ArrayList<String>();
		allAggType.add("MAX");
		allAggType.add("MIN");
		allAggType.add("SUM");
		allAggType.add("COUNT");
		allAggType.add("COUNT_DISTINCT");
		Map<Integer, TempoDataGrid> subInfos = new HashMap<Integer, TempoDataGrid>();
		Map<Integer, TreeMap<String, Object>> subCache = new HashMap<Integer, TreeMap<String, Object>>();
		for (int i = 0; i < df.size(); i++) {
			TreeMap<String, Object> curRowData = df.get(i);
			TreeMap<String, Object> nextRowData = null;
			if (df.size() > i + 1) {
				nextRowData = df.get(i + 1);
			}
			// Once an outer level closes on this row, every inner level closes too, even if its
			// own value repeats.
			boolean hasChanged = false;
			for (int j = 0; j < dimension.size(); j++) {
				String aliasName = dimension.get(j).getAliasName();
				TreeMap<String, Object> cache = subCache.get(j); // 注意改变值之后需要对原值赋值，否则值没有加进去
				cache = initSubCache(colAliasNames, dimension, measures, curRowData, j, cache, allAggType);
				if (!hasChanged && nextRowData != null
						&& StringUtils.equals("" + curRowData.get(aliasName), "" + nextRowData.get(aliasName))) {
					// 汇总数据
					aggCache(measures, subCache, nextRowData, j, cache, allAggType);

				} else {
					// 添加合计行
					hasChanged = true;
					// Also runs for the last row, where there is no next row, so every open cache
					// is flushed.
					addSubinfoByCache(subInfos, subCache, j, cache);
				}
			}
		}
		List<TempoDataGrid> res = new ArrayList<TempoDataGrid>();
		for (int j = 0; j < dimension.size() - 1; j++) {
			res.add(subInfos.get(j));
		}
		return res;
	}

	/**
	 * @param subInfos
	 * @param subCache
	 * @param j
	 * @param cache
	 */
	private static void addSubinfoByCache(Map<Integer, TempoDataGrid> subInfos,Map<Integer, TreeMap<String, Object>> subCache, int j, TreeMap<String, Object> cache) {
		// A null cache means the level is not flagged or has no open group. Otherwise the cache is
		// appended to the level's grid, and the slot is cleared so the next row starts a new
		// group.
		if (cache == null) {
			return;
		}
		TempoDataGrid tdg = subInfos.get(j);
		if (tdg == null) {
			tdg = new TempoDataGrid();
		}
		tdg.add(cache);
		subInfos.put(j, tdg);
		subCache.put(j, null);
	}

	/**
	 * @param measures
	 * @param subCache
	 * @param nextRowData
	 * @param j
	 * @param cache
	 * @param allAggType
	 */
	private static void aggCache(List<SceneColumn> measures, Map<Integer, TreeMap<String, Object>> subCache,TreeMap<String, Object> nextRowData, int j, TreeMap<String, Object> cache, List<String> allAggType) {
		// Adds the next row's measures into the level's open cache with getAggData and stores the
		// cache back under the level.
		if (cache == null) {
			return;
		}
		for (int k = 0; k < measures.size(); k++) {
			String nameTemp = measures.get(k).getAliasName();
			Object valueTemp = nextRowData.get(nameTemp);
			cache.put(nameTemp, getAggData(cache.get(nameTemp), valueTemp, measures.get(k).getExpression(), allAggType));
		}
		subCache.put(j, cache);// 赋值回去
	}

	/**
	 * @param colAliasNames
	 * @param dimension
	 * @param measures
	 * @param curRowData
	 * @param j
	 * @param cache
	 * @param allAggType
	 * @return
	 */
	private static TreeMap<String, Object> initSubCache(List<String> colAliasNames, List<SceneColumn> dimension, List<SceneColumn> measures, TreeMap<String, Object> curRowData,int j, TreeMap<String, Object> cache, List<String> allAggType) {
		// Creates a cache only when none is open and dimension j+1 is flagged; an existing cache
		// is returned as it is. A new cache copies dimensions 0..j and the measures from the
		// current row, and a measure without a supported aggregation starts as "".
		if (cache == null && (j + 1) < dimension.size()
				&& colAliasNames.contains(dimension.get(j + 1).getAliasName())) {
			cache = new TreeMap<String, Object>();
			for (int k = 0; k <= j; k++) {
				String nameTemp = dimension.get(k).getAliasName();
				cache.put(nameTemp, curRowData.get(nameTemp));
			}
			for (int k = 0; k < measures.size(); k++) {
				String nameTemp = measures.get(k).getAliasName();
				String aggType = GridUtils.isSupportAgg(measures.get(k).getExpression(), allAggType);
				if (StringUtils.isEmpty(aggType)) {
					cache.put(nameTemp, "");
				} else {
					cache.put(nameTemp, curRowData.get(nameTemp));
				}
			}
		}
		return cache;
	}

	/**
	 * 获取聚合后的数据
	 * @param data1
	 * @param data2
	 * @param exp
	 * @param allAggType
	 * @return
	 */
	public static Object getAggData(Object data1, Object data2, Map<String, Object> exp, List<String> allAggType) {
		// An unsupported aggregation gives "", since isSupportAgg's null counts as empty. A null
		// side is treated as empty, and when one side is empty the other is returned through
		// formatDataValue. Otherwise both sides are parsed as doubles, so MAX of "3" and "7.5"
		// gives "7.5" and MIN of 4 and 9 gives "4".
		String aggType = isSupportAgg(exp, allAggType);
		if (StringUtils.isEmpty(aggType)) {
			return "";
		}
		try {
			if (data1 == null) {
				data1 = "";
			}
			if (data2 == null) {
				data2 = "";
			}
			if (StringUtils.isEmpty(data1.toString())) {
				if (StringUtils.isEmpty(data2.toString())) {
					return "";
				} else {
					return formatDataValue(data2);
				}
			} else {
				if (StringUtils.isEmpty(data2.toString())) {
					return formatDataValue(data1);
				} else {
					Double d1 = Double.parseDouble(data1.toString());
					Double d2 = Double.parseDouble(data2.toString());
					Object res = "";
					if (aggType.equalsIgnoreCase("MAX")) {
						res = Math.max(d1, d2);
					} else if (aggType.equalsIgnoreCase("MIN")) {
						res = Math.min(d1, d2);
					} else if (aggType.equalsIgnoreCase("SUM")) {
						res = d1 + d2;
					} else if (aggType.equalsIgnoreCase("COUNT")) {
						// COUNT and COUNT_DISTINCT combine partial counts by adding them. SUM of
						// "2" and "3.5" gives "5.5".
						res = d1 + d2;
					} else if (aggType.equalsIgnoreCase("COUNT_DISTINCT")) {
						res = d1 + d2;
					}
					return formatDataValue(res);
				}
			}
		} catch (Exception e) {
			// If a value is not numeric, the first value is returned without formatting.
			return data1;
		}

	}

	/**
	 * 判断是否是支持的累积类型
	 * @param exp
	 * @param allAggType
	 * @return
	 */
	public static String isSupportAgg(Map<String, Object> exp, List<String> allAggType) {
		// Returns the agg name only when the expression has type AGG (any case), no calculateType,
		// and an options.agg that appears exactly, case-sensitively, in allAggType; otherwise it
		// returns null. For example, {type:"agg", options:{agg:"SUM"}} gives "SUM", and agg "sum"
		// gives null.
		String aggType = "";
		if (exp == null || exp.get("type") == null || exp.get("calculateType") != null) {
			return null;
		}
		if (!exp.get("type").toString().equalsIgnoreCase("AGG")) {
			return null;
		}
		if (exp.get("options") == null) {
			return null;
		}
		@SuppressWarnings("unchecked")
		Map<String, Object> options = (Map<String, Object>) exp.get("options");
		if (options.get("agg") == null) {
			return null;
		}
		aggType = options.get("agg").toString();
		if (!allAggType.contains(aggType)) {
			return null;
		}
		return aggType;
	}

	/**
	 * Returns a String, "" for null or empty input. Only an exact ".0" suffix is dropped, so 5.0
	 * gives "5" while "5.00" and "5.05" stay as they are.
	 */
	public static Object formatDataValue(Object value) {
		if (value == null || StringUtils.isEmpty(value.toString())) {
			return "";
		} else {
			String dataValue = value.toString();
			if (dataValue.endsWith(".0")) {
				dataValue = dataValue.substring(0, dataValue.length() - 2);
			}
			return dataValue;
		}
	}
	

	 /**
	 * 判断是否存在有效的分类汇总请求
	 * @param cp
	 * @param colSubtotal
	 * @return
	 */
	 public static Boolean existSubinfo(  ChartParams cp ,Map<String,Object>  colSubtotal) {
		    // Returns true only when at least one measure has type AGG and at least one dimension
		    // is flagged "true" in colSubtotal. Any measure of type NONE returns false at once,
		    // wherever it appears.
		    List<SceneColumn> cols = cp.getColumns();  
		    Boolean hasAggCol = false;//是否有累计度量列
		    Boolean hasSubinfoCol = false;//是否需要计算分类汇总
			for (int i = 0; i < cols.size(); i++) {
				SceneColumn c = cols.get(i);
				String aliasName = c.getAliasName();
				if(c.getAreaType().equals("measure")){
		    		Map<String, Object> exp = c.getExpression();
		    		if (exp!=null && exp.get("type")!= null && exp.get("type").equals("NONE")) {// NONE类型度量不支持分类汇总
		        		return false;
		        	}
		    		if (exp!=null && exp.get("type")!=null && exp.get("type").equals("AGG")) {// 累积度量汇总列
		    			hasAggCol = true;
		    		}
		    	} else if(!hasSubinfoCol && c.getAreaType().equals("dimension") && colSubtotal.get(aliasName) != null && colSubtotal.get(aliasName).toString().equals("true") ){
		    		hasSubinfoCol = true;
				}
			}
			if (hasSubinfoCol && hasAggCol){
				return true;
			}else{
				return false;
			}
	    		
	    }

	
	/**
	 * 添加excel行数据
	 */
	@Deprecated
	public static WritableSheet addRowToSheet0(WritableSheet s,List<Object> ls,
			JSONToExcelExporter jee,  final HttpServletRequest request, final HttpServletResponse response, final boolean isOffline, final String fileId  ) {
		// Every cell is written as text from the element's toString, and the converted value only
		// decides whether the cell is empty. Rollover here counts all rows of the sheet, title
		// rows included.
		try {
			if (null == s) {
				jee.createWb(request, response,isOffline,fileId);
				WritableWorkbook book = jee.getBook();
				s = book.getSheet(0);
			}
			int rowLength = s.getRows();
			if (rowLength >= MAX_ROW_PER_FILE) {
				jee.writeAndCloseWbAndOs();
				// 新建
				jee.createWb(request, response,isOffline,fileId);
				WritableWorkbook book = jee.getBook();
				s = book.getSheet(0);
			}
			rowLength = s.getRows();
			CellView cellView = new CellView();
			cellView.setSize(3500);// 宽度 行的高度是500
			s.setRowView(rowLength, 500, false);// 增加一行
			// Values past index 255 are dropped without an error.
			for(int i = 0;i < ls.size() && i < 256;i++){// excel列数不能超过256
				Object o = ls.get(i);
				o = commaHandleObj(o);//单元格值转String
				String value="";
				if(o!=null){
					value=ls.get(i).toString();
				}
		        
				Label label = new Label(i,rowLength, value);
				
				//设置列宽
				s.addCell(label);
				s.setColumnView(i, cellView);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return s;
	}
	/**
	 * Appends one row to the exporter's current sheet. A null sheet creates the workbook and uses
	 * sheet 0, and a null row only makes sure a workbook exists. Callers must keep the returned
	 * sheet, because a rollover replaces it. Errors are printed and the sheet is returned as it
	 * stood, which is still null if creation failed.
	 */
	public static WritableSheet addRowToSheet(WritableSheet s,List<Object> colValue,
			JSONToExcelExporter jee,  final HttpServletRequest request, final HttpServletResponse response, final boolean isOffline, final String fileId  ) {
		try {
			if (null == s) {
				jee.createWb(request, response,isOffline,fileId);
				WritableWorkbook book = jee.getBook();
				s = book.getSheet(0);
			}
			if(null != colValue){
				int rowLength = s.getRows();
				// Title rows are excluded from the limit. With one title row, the rollover happens
				// once the sheet holds 50001 rows, so each file holds 50000 data rows. The full
				// workbook is written and closed, and a new one is created with a new
				// CellFormatService.
				if (rowLength >= MAX_ROW_PER_FILE+jee.getTitleNum()) {
					jee.writeAndCloseWbAndOs();
					// 新建
					jee.createWb(request, response,isOffline,fileId);
					CellFormatService cellFormatService =new CellFormatService();
				    
					jee.setCellFormatService(cellFormatService);
					WritableWorkbook book = jee.getBook();
					s = book.getSheet(0);
				}
				rowLength = s.getRows();
				s.setRowView(rowLength, 500, false);// 增加一行
				for(int i = 0;i < colValue.size() && i < 256;i++){// excel列数不能超过256
					Object o = colValue.get(i);
					WritableCell cell = getCell(   rowLength, i, o, null)  ;
					
					//设置列宽
					s.addCell(cell);
					// Columns only ever widen to fit their content. The needed width is the text
					// length times 1.4, truncated, plus the count of Chinese characters. For
					// example, "Total" needs 7 and "12345.6" needs 9.
					int len = s.getColumnWidth(i);
					if(o!=null) {
						int chineseChar = calStringChineseChartNum(   o.toString()              ); //值中的汉字数
						int contentLen = new Double(o.toString().length() * 1.4).intValue()+chineseChar;
						
						if(len < contentLen) {
							//contentLen 目前对数字的测量所需字节数计算精准，对汉字的测量所需字节数偏多
							len = contentLen;
							s.setColumnView(i,len );
						}
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} 
		return s;
	}
	private static  WritableCell getCell(int r,int c,Object obj,WritableCellFormat cf)
	{
		// A Number becomes a numeric cell by parsing its toString as a double, any other value
		// becomes a text cell, and null becomes an empty text cell.
		WritableCell o = new Label(c,r,"");
		if(obj!=null)
		{
			if(obj instanceof Number){
			
				o = new jxl.write.Number(c,r,Double.parseDouble(obj.toString()));
			}
			else{
				o = new Label(c,r,obj.toString()  );
			}
		}
		return o;
	}

	/**
	 * 构造数值列格式化
	 * @param formatOpt
	 * @return
	 */
	public static String buildNumberFormatStr(  MeasureFormatOption formatOpt){
		// Builds an Excel number pattern. For example, thousands separators with two fixed digits
		// give "#,##0.00", and no separator with zero digits gives "0". A missing option or
		// DataFormat gives "".
		String formatText="";
		if(  null !=formatOpt){
			DataFormat df =   formatOpt.getDataFormat(); 
			if(df!=null){
				Boolean thousandSplit=  df.getThousandsplitchar();
				String thousandSplitText="";
				if(thousandSplit){
					 thousandSplitText = "#,##";
				}
				int fixNumber=  df.getFixnumber();
				String fixNumberText = "0";
				if(fixNumber>0){
					fixNumberText+=".";
				}
				
				for(int i=0;i<fixNumber;i++){
					fixNumberText+="0";
				}
				formatText = thousandSplitText+fixNumberText;
			}
		}
		return formatText;
	}
	

	/***
	 * 屏蔽列别名
	 * @param columns
	 * @param colSubtotal
	 */
	public static void updateColumnMapping(List<SceneColumn> columns, Map<String, Object> colSubtotal) {
   	    // Renames each column's alias to "G" plus its index, in place, and moves its colSubtotal
   	    // flag to the new name. For example, column 2 "amt" with {amt:true} becomes "G2" with
   	    // {G2:true}.
   	    for(int i=0;i<columns.size();i++) {

 	    	 	SceneColumn sc = columns.get(i);
 	    	 	String aliasName = sc.getAliasName();
				sc.setAliasName("G"+i);
   	        if( colSubtotal.containsKey(aliasName)){
   	        	colSubtotal.put("G"+i, colSubtotal.get(aliasName));
   	        	colSubtotal.remove(aliasName);
   	        }
   		}
    }

	/***
	 * 查询无数据时统一返回结果对象
	 * @param cr
	 * @return
	 */
	public static Map<String, Object> buildNoDataRes(ChartDataResult cr) {
		// Has the same keys as buildResMap, with an empty grid and zero counts; userdata carries
		// the result type and message joined by "&&".
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("rows",  new TempoDataGrid());
		map.put("page", 0);
		map.put("records", 0);
		map.put("userdata",cr.getType() + "&&" + cr.getMsg());
		map.put("total", 0);
		map.put("sqlDataSetParams",cr.getSqlDataSetParams());
		return map;
	}

	/***
	 * 获取数据总数
	 * @param param
	 * @param chartParams
	 * @param dataSource
	 * @param cr
	 * @return
	 */
	public static Object recordHandle(     Map<String, Object> param,
			 ChartParams chartParams,
			   DataSourceModel dataSource, TempoDataGrid df ,ChartDataResult cr) {

		Object records =null;
		ChartDataResult recordsCr = new ChartDataResult();
		// Paging is on when isPager is present and is not the string "false". It runs a separate
		// count query, adds that query's trace to cr, and treats a null count as 0. Without
		// paging, the count is just the number of rows loaded.
		if(param.get("isPager") != null && !param.get("isPager").equals("false")){ // 前端需要分页
			 recordsCr = ChartDataUtil.getDataGridCount(chartParams, dataSource);
			 if(   recordsCr.getProcessList()   !=null && recordsCr.getProcessList().size() > 0 ){ //请求时相关过程日志
				 cr.getProcessList().addAll(recordsCr.getProcessList());
			 }
			 
			 if(recordsCr.getData() == null){
				 records = 0;
			 }else{
				 records =recordsCr.getData(); // 获取记录条数
			 }
		}else{//不分页时直接取当前数据条数
			records = df.size(); // 获取记录条数
		}
		return records;
	}
	/***
	 * 构造分页参数
	 * @param param
	 * @return
	 */
	public static Map<String, Integer> buildParamPageMap(Map<String, Object> param) {

		// page and rows must be numeric Strings, or the cast or parse throws. start and end are
		// 1-based and inclusive, so page 3 with 20 rows gives 41 and 60. pageStart and pageEnd
		// repeat the same values.
		Integer page = Integer.parseInt((String) param.get("page"));
			Integer rows = Integer.parseInt((String) param.get("rows"));

			Integer start = (((int) page) - 1) * ((int) rows) + 1;
			Integer end = ((int) page) * ((int) rows);
			
			Map<String, Integer> pagemap = new HashMap<String,Integer>();
			pagemap.put("start", start);
			pagemap.put("end", end);
			pagemap.put("page", page);
			pagemap.put("rows", rows);
			pagemap.put("pageStart", start);
			pagemap.put("pageEnd", end);
			return pagemap;
	}

	/**
	 * 截取当前页的数据
	 * @param pagemap
	 * @param tdg
	 * @return
	 */
	public static TempoDataGrid subDataGrid(Map<String, Integer> pagemap, TempoDataGrid tdg){
		if(tdg==null){
			return tdg;
		}

			// Turns the 1-based start into a 0-based index and caps the end at the grid size. For
			// example, 45 rows with page 3 of 20 keep indexes 40 to 44, which is five rows. A
			// start past the end gives an empty grid.
			int pageStartIndex = pagemap.get("pageStart") - 1 < 0 ? 0 : pagemap.get("pageStart") - 1;
			int pageEndIndex = pagemap.get("pageEnd"); 
			TempoDataGrid df = tdg;
			if(tdg.size() < pageEndIndex){
				pageEndIndex = tdg.size();
			}
			// The rows are copied out first because df is the same object as tdg, and clearing it
			// first would lose them. The caller's grid is trimmed in place.
			List<TreeMap<String,Object>> list = new ArrayList<TreeMap<String,Object>>();
			for (int i = pageStartIndex; i < pageEndIndex; i++) {
				list.add(tdg.get(i));
			}
			
			df.clear();
			df.addAll(list);
			return df;
	}

	/***
	 * 构造返回参数
	 * @param pagemap
	 * @param cr
	 * @param df
	 * @param footDf
	 * @param records
	 * @return
	 */
	public static HashMap<String, Object> buildResMap(Map<String, Integer> pagemap , ChartDataResult cr ,TempoDataGrid df,     Map<String, Object> footDf,Object records) {

		// records may be any number type, so it is read through its text as a double. Total pages
		// is the count divided by rows, rounded up, so 45 records at 20 per page give 3; a page
		// size of 0 gives 0.
		String count = String.valueOf(records);
		Integer record = Double.valueOf(count).intValue();
		Integer page = pagemap.get("page");
		Integer rows = pagemap.get("rows");

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("rows", df);
		map.put("sqlDataSetParams",cr.getSqlDataSetParams());
		map.put("page", page);//当前第几页
		map.put("records", records);//查询出的总记录数
		map.put("userdata", footDf != null ? footDf : null);//合计行内容
		map.put("total", rows==0?0:(record % rows == 0 ? record / rows :record / rows+1 ));//总共多少页
		return map;
	}

	/***
	 * 构造数据导出限制参数
	 * @param pagemap
	 * @param dataLimit
	 * @return
	 */
	public static DataLimitOpion buildDataLimitOpt(Map<String, Integer> pagemap, String dataLimit) {

		// By default the limit is off and the maximum is the page's row count. The JSON may set
		// "enable", read as a Boolean, and "max", read as a String; a blank max keeps the default.
		Boolean dataLimitEnable = false;
		Integer dataLimitMax = pagemap.get("rows");
		DataLimitOpion dlo  = new DataLimitOpion();
		if(null != dataLimit){
			@SuppressWarnings("unchecked")
			Map<String,Object> dataLimitMap = (Map<String, Object>) JSONUtils.json2JavaBean(dataLimit, java.util.Map.class);
			dataLimitEnable = (Boolean) dataLimitMap.get("enable");
			String dataLimitMaxStr = (String) dataLimitMap.get("max");
			if(dataLimitMaxStr != null && !"".equals(dataLimitMaxStr.trim())){
				dataLimitMax = Integer.parseInt(dataLimitMaxStr);
			}
		}

		dlo.setDataLimitEnable(dataLimitEnable);
		dlo.setDataLimitMax(dataLimitMax);
		return dlo;
	}

	/***
	 * 上传文件df写入excel 写入 且不关闭
	 * @param df
	 */
	public static void downloadDfToExcel(TempoDataGrid df ,List<String> keys,JSONToExcelExporter jee,HttpServletRequest request, HttpServletResponse response, boolean isOffline, String fileId
			) {
		 
		   // Writes each row in keys order; a missing key gives "" and a null value gives an empty
		   // cell. Sheet 0 of the exporter's current workbook is looked up again for every row,
		   // and when no workbook exists yet the null sheet makes addRowToSheet create one. The
		   // workbook is left open.
		   for (int i = 0; i < df.size(); i++) {
			   TreeMap<String,Object>  dataMap = df.get(i);
			   Set<String> footName = dataMap.keySet();
			   List<Object> ls=new ArrayList<Object>();
			   for (String key : keys) {
				   if(footName.contains(key)){
					   ls.add(dataMap.get(key));
				   }else{
					   ls.add("");
				   }
			   }
			   WritableWorkbook book = jee.getBook();      							
				WritableSheet sheet = null;								
				if(null != book){
					sheet = book.getSheet(0);
				}
			   addRowToSheet(sheet, ls, jee, request, response,  isOffline, fileId);
			}
	}

	/***
	 *  计算字符串所包含的汉字数
	 * @param str
	 * @return
	 */
	public static int calStringChineseChartNum(String str) {

		// Estimates the count as (bytes in the platform default charset minus characters) / 2, so
		// the result depends on that charset. Under UTF-8, where a Chinese character takes three
		// bytes, a string of two Chinese characters and one letter has 7 bytes and 3 characters,
		// giving 2.
		if(null !=str&& !"".equals(str)) {
			byte[] b = str.getBytes();
			int byteLen = b.length;
			int strLen = str.length();
			return (byteLen -strLen)/2;
		}
		return 0;
	}
	
}

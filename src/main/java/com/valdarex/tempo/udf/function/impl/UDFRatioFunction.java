/*
 * Computes each row's share of a measure's total and writes it under the expression's name,
 * replacing the source measure column. invoke sorts the scene columns into dimension and group
 * lists, settles on one of three modes, and then dispatches on the shape of the data: a list of
 * row maps or a map of column lists. For rows, the two group modes split the rows into partitions
 * by key columns and run the category computation on each, so shares add up within a partition.
 * For column maps, only the category mode computes shares. The output name is held in a field that
 * invoke sets and every helper reads.
 */
package com.valdarex.tempo.udf.function.impl;

import com.valdarex.tempo.imps.IGridResult;
import com.valdarex.tempo.udf.context.IUDFContext;
import com.valdarex.tempo.udf.context.model.UDFSceneColumn;
import com.valdarex.tempo.udf.exception.UDFException;
import com.valdarex.tempo.udf.function.BaseFunction;
import com.valdarex.tempo.udf.model.UDFExpr;
import com.valdarex.tempo.udf.model.UDFParam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * <p>比例函数</p>
 * <pre name="参数描述" >
 *     1. 度量列的列别名 必输
 *     2. 计算方式 必输 可选值 {CATEGORY（类目结构），GROUP_INNER（组内结构），GROUP_AMONG（组间结构）}
 *    注：图表类型为表格，或维度字段与分组字段不同时存在时，使用类目结构；
 *       其余未识别的计算方式也按类目结构处理。
 * </pre>
 */
public class UDFRatioFunction extends BaseFunction {
    private static final Logger LOG = Logger.getLogger( UDFRatioFunction.class );
    private static final String UDF_RATIO = "UDF_RATIO";
    /**
     * Output column name, taken from the expression's name. Each invoke overwrites it before any
     * helper runs, and every write of a share uses this name.
     */
    String measureColName = "";

    @Override
    public String getFunctionName() {
        return UDF_RATIO;
    }


    @Override
    public Object invoke( IUDFContext context, UDFExpr epxr ) throws UDFException {
        measureColName = epxr.getName();
        List<UDFParam> funcUserParams = epxr.getParams();
        // Parameter 0 is the alias of the source measure column in the data, and parameter 1 is
        // the requested mode; both are cast straight to String.
        String measureNewColName = (String) funcUserParams.get( 0 ).getValue();
        String accordingTo = (String) funcUserParams.get( 1 ).getValue();
        List<UDFSceneColumn> cols = context.getSceneColumnContext();
        Object data = context.getDataResultContext().get();
        String chartNodeType = context.getChartNodeType();
        //获取所有分组字段
        List<UDFSceneColumn> groupCols = new ArrayList<>();
        List<UDFSceneColumn> dimCols = new ArrayList<>();

        for(UDFSceneColumn sceneColumn : cols){
            String colType = sceneColumn.getAreaType();
            String colCode = sceneColumn.getAreaCode();
            // Only dimension and legend areas matter; a column from any other area is left out of
            // both lists.
            if(!"dimension".equals( colType ) && !"legend".equals( colType )) continue;
            switch (colType) {
                case "dimension":
                    // In a crosstable only the "row" dimension area counts as a dimension; any
                    // other dimension area is treated as a group column, like a legend.
                    if ("crosstable".equals(chartNodeType)) {
                        if ("row".equals(colCode)) {
                            dimCols.add(sceneColumn);
                        } else{
                            groupCols.add(sceneColumn);
                        }
                    } else {
                        dimCols.add(sceneColumn);
                    }
                    break;
                case "legend":
                    groupCols.add(sceneColumn);
                    break;
            }
        }
        // A grid always uses the category mode, whatever mode was requested.
        if ("grid".equals( chartNodeType )) {
            accordingTo = "CATEGORY";
        } else {
            // Both group modes need at least one dimension and one group column, so if either list
            // is empty the category mode is used.
            if (dimCols.size() < 1 || groupCols.size() < 1) {
                accordingTo = "CATEGORY";
            } else {
                // The match ignores case, so "group_inner" works too; any unrecognised value
                // becomes CATEGORY.
                switch (accordingTo.toUpperCase()) {
                    case "GROUP_INNER":
                        accordingTo = "GROUP_INNER";
                        break;
                    case "GROUP_AMONG":
                        accordingTo = "GROUP_AMONG";
                        break;
                    default:
                        accordingTo = "CATEGORY";
                        break;
                }
            }
        }

        // A row list goes to the grid path and a LinkedHashMap of columns goes to the frame path;
        // any other object is returned unchanged after a warning that names its class.
        if(data instanceof ArrayList){
            return calculate( (ArrayList<TreeMap<String, Object>>)data, measureNewColName, accordingTo, dimCols, groupCols);
        }else if(data instanceof LinkedHashMap){
            return calculate( (LinkedHashMap<String, List>)data, measureNewColName, accordingTo, dimCols, groupCols);
        }else {
            LOG.warn( "\u5f53\u524d\u6570\u636e\u7ed3\u679c\u96c6\u5bf9\u8c61\u4e0d\u80fd\u89e3\u6790\uff0c\u53ea\u652f\u6301TempoDataGrid\u6216TempoDataFrame\u683c\u5f0f\uff0c\u5f53\u524d\u7c7b\u578b" + data.getClass() );
            return data;
        }
    }


    /**
     * Computes shares in place on the row list and returns that same list. A null or empty list is
     * returned untouched, with no renaming.
     */
    private ArrayList<TreeMap<String, Object>> calculate( ArrayList<TreeMap<String, Object>> dg, String measureNewColName, String accordingTo, List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols ) throws UDFException {
        LOG.debug( "tempoDataGrid\u5904\u7406" );
        LOG.debug( dg );
        LOG.debug( measureNewColName );//数据列的列别名
        LOG.debug( accordingTo );
        if (dg != null && !dg.isEmpty()) {
            if( "CATEGORY".equals( accordingTo )){
                LOG.debug( "tempoDataGrid\u5904\u7406 ACCORDINGTO_CATEGORY" );
                tempoDataGridCategory( dg, measureNewColName, dimCols, groupCols );
            }else if( "GROUP_INNER".equals( accordingTo )){
                LOG.debug( "tempoDataGrid\u5904\u7406 ACCORDINGTO_GROUP_INNER" );
                tempoDataGridGroupInner( dg, measureNewColName, dimCols, groupCols );
            }else if( "GROUP_AMONG".equals( accordingTo )){
                LOG.debug( "tempoDataGrid\u5904\u7406 ACCORDINGTO_GROUP_AMONG" );
                tempoDataGridGroupAmong( dg, measureNewColName, dimCols, groupCols );
            }
            // Runs after the rows are rewritten, so the header reports the output name instead of
            // the source alias.
            reviewColumnName( dg, measureNewColName );
        }
        return dg;
    }

    /**
     * Works on a map from column name to column values. The share list replaces the source column
     * under the output name; the group modes copy the column across without computing anything.
     */
    private LinkedHashMap<String, List> calculate( LinkedHashMap<String, List> df, String measureNewColName, String accordingTo, List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols ) throws UDFException {
        LOG.debug( "tempoDataFrame\u5904\u7406" );
        LOG.debug( df );
        LOG.debug( measureNewColName );
        LOG.debug( accordingTo );
        if (df != null && !df.isEmpty()) {
            List measureCol = df.get( measureNewColName );
            // A missing or empty source column is stored as it is, null included, under the output
            // name.
            if(measureCol==null || !(measureCol.size()>0)){
                df.put( measureColName,measureCol );
            }
            else if( "CATEGORY".equals( accordingTo )){
                LOG.debug( "tempoDataFrame\u5904\u7406 \u7c7b\u76ee" );
                List newMeasureCol = tempoDataFrameCategory(measureCol);
                df.put( measureColName,newMeasureCol );
            }else{
                LOG.debug( "tempoDataFrame\u5904\u7406 \u7ec4\u95f4\u6216\u7ec4\u5185" );
                df.put( measureColName, measureCol );
            }
            //dataFrame中仅删除计算列的原列
            df.remove( measureNewColName );
        }
        return df;
    }

    /**
     * Shares across group values: with one dimension and one group column, rows are split by group
     * value. For example, rows (A,x,1), (B,x,2), (A,y,3) give partition x with 1/3 and 2/3 and
     * partition y with 1.0. The list is rebuilt partition by partition, so rows end up ordered by
     * each key's first appearance.
     */
    private void tempoDataGridGroupAmong( ArrayList<TreeMap<String, Object>> dg, String measureNewColName, List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols ) {
        if(groupCols.size() == 1 && dimCols.size() == 1){
            String groupColName = groupCols.get( 0 ).getAliasName();
            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDim( dg, groupColName );
            ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<>();
            for(ArrayList<TreeMap<String, Object>> subDg : newDg){
                tempoDataGridCategory( subDg, measureNewColName, dimCols, groupCols );
                dimGroupDg.addAll( subDg );
            }
            // The list is cleared and refilled, so callers keep the same list object, which the
            // later cast to IGridResult relies on.
            dg.clear();
            dg.addAll( dimGroupDg );
        }else{
            // The key is all group columns plus every dimension except the last. Shares are taken
            // across the last dimension's values.
            List<String> dimsColName = new ArrayList<>();
            for(int i=0;i<dimCols.size()-1;i++)
                dimsColName.add( dimCols.get(i).getAliasName() );
            for(int i=0;i<groupCols.size();i++)
                dimsColName.add( groupCols.get( i ).getAliasName() );
            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDims( dg, dimsColName );
            ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<>();
            for(ArrayList<TreeMap<String, Object>> subDg : newDg){
                tempoDataGridCategory( subDg, measureNewColName, dimCols, groupCols );
                dimGroupDg.addAll( subDg );
            }
            dg.clear();
            dg.addAll( dimGroupDg );
        }
    }

    /**
     * Shares within each dimension value. With one dimension and one group, rows (A,x,1), (A,y,3),
     * (B,x,2) give A with 0.25 and 0.75 and B with 1.0. Otherwise the key is built as the comment
     * below describes, and the output order follows each key's first appearance.
     */
    private void tempoDataGridGroupInner( ArrayList<TreeMap<String, Object>> dg, String measureNewColName, List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols ) {
        if(dimCols.size() == 1 && groupCols.size() == 1){
            String dimColName = dimCols.get( 0 ).getAliasName();
            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDim( dg, dimColName );
            ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<>();
            for(ArrayList<TreeMap<String, Object>> subDg : newDg){
                tempoDataGridCategory( subDg, measureNewColName, dimCols, groupCols );
                dimGroupDg.addAll( subDg );
            }
            dg.clear();
            dg.addAll( dimGroupDg );
        }else{
            // The key is every group column except the last plus all dimensions. Shares are taken
            // across the last group column's values.
            List<String> dimsColName = new ArrayList<>();
            for(int i=0;i<dimCols.size();i++)
                dimsColName.add( dimCols.get(i).getAliasName() );
            for(int i=0;i<groupCols.size()-1;i++)
                dimsColName.add( groupCols.get( i ).getAliasName() );
            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDims( dg, dimsColName );
            ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<>();
            for(ArrayList<TreeMap<String, Object>> subDg : newDg){
                tempoDataGridCategory( subDg, measureNewColName, dimCols, groupCols );
                dimGroupDg.addAll( subDg );
            }
            dg.clear();
            dg.addAll( dimGroupDg );
        }
    }

    /**
     * Sums the source column over the given rows, then replaces each row's source value with its
     * share of that sum. Running it on a partition makes the shares add up within that partition.
     */
    private void tempoDataGridCategory( ArrayList<TreeMap<String, Object>> dg, String measureNewColName, List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols ) {
        Double baseV = sumDg( dg, measureNewColName );
        for (TreeMap<String, Object> o : dg) {
            Object measureCol = o.get( measureNewColName );
            o.put( measureColName, ratio( baseV, measureCol ) );
            o.remove( measureNewColName );
        }
    }

    /**
     * Overwrites the source alias with the output name inside the array that getColumnNames
     * returns; if the alias is not there, nothing changes. The row list must also implement
     * IGridResult for the cast to work.
     */
    private void reviewColumnName( ArrayList<TreeMap<String, Object>> dg, String measureNewColName ){
        String[] columnNames = ((IGridResult)dg).getColumnNames();
        int idx = ArrayUtils.indexOf( columnNames, measureNewColName );
        if (idx >= 0) {
            columnNames[idx] = measureColName;
        }
    }

    /**
     * Splits rows by the value of one column, keeping the order in which each value first appears.
     * Values are matched with equals through a list lookup, so null is a valid key. Each row is
     * stored as a shallow TreeMap clone, so later edits change the clones, not the original rows.
     */
    private List<ArrayList<TreeMap<String, Object>>> groupDGByDim( ArrayList<TreeMap<String, Object>> dg, String dimColName ){
        List<ArrayList<TreeMap<String, Object>>> newDg = new ArrayList<>();
        List<Object> dimColTempVal = new ArrayList<>();
        for(TreeMap<String, Object> row : dg){
            Object dimVal = row.get( dimColName );
            if(! dimColTempVal.contains(dimVal)){
                dimColTempVal.add( dimVal );
                newDg.add( new ArrayList<>() );
            }
            int dimIdx = dimColTempVal.indexOf( dimVal );
            newDg.get( dimIdx ).add( (TreeMap<String, Object>)row.clone() );
        }
        return newDg;
    }

    /**
     * 按给定列的值组成的键对数据行分组
     */
    private List<ArrayList<TreeMap<String, Object>>> groupDGByDims( ArrayList<TreeMap<String, Object>> dg, List<String> dimsColName ){
        List<ArrayList<TreeMap<String, Object>>> newDg = new ArrayList<>();
        // The List key compares element by element, so rows whose key values are equal fall into
        // one partition, and the original row objects are moved without copying.
        Map<List<Object> ,Object> keyMap = new HashMap<>();
        for(TreeMap<String, Object> row : dg){
            // The key is the list of the values, and a null value is kept as null.
            List<Object> dimValues = new ArrayList<>();
            for(String dimKey : dimsColName){
                Object dimVal = row.get(dimKey);
                dimValues.add(dimVal);
            }
            if(!keyMap.containsKey( dimValues )){
                ArrayList<TreeMap<String, Object>> subList = new ArrayList<>();
                subList.add( row );
                newDg.add( subList );
                // The stored value is the partition count after the add, so indexes start at 1;
                // for the first key it is 1, and the lookup below subtracts 1 to reach slot 0.
                keyMap.put(dimValues,newDg.size());
                continue;
            }
            int subListIndex = (int)keyMap.get(dimValues);
            newDg.get( subListIndex-1 ).add( row );
        }
        return newDg;
    }

    /**
     * Returns a new list with the same length and order, where each element is its share of the
     * column's sum.
     */
    private List tempoDataFrameCategory( List measureCol) {
        List newMeasureCol = new ArrayList<>();
        Double sum = sumDf(measureCol);
        for (Object o : measureCol) {
            newMeasureCol.add( ratio( sum, o) );
        }
        return newMeasureCol;
    }

    /**
     * Adds up the parseable values in the column; blank values and any value Double.parseDouble
     * rejects are skipped without an error. An empty list gives 0.0.
     */
    private Double sumDg(ArrayList<TreeMap<String, Object>> dg,String measureNewColName){
        Double sum = 0d;
        for (TreeMap<String, Object> o : dg) {
            Object data = o.get( measureNewColName );
            if (!isNullOrBlank( data ))
                try {
                    sum += Double.parseDouble( data.toString() );
                } catch (NumberFormatException e) {
                }
        }
        return sum;
    }

    /**
     * Same rule as sumDg, applied to a plain list of values.
     */
    private Double sumDf(List measureCol){
        Double sum = 0d;
        for (Object o : measureCol) {
            if (!isNullOrBlank( o ))
                try {
                    sum += Double.parseDouble( o.toString() );
                } catch (NumberFormatException e) {
                }
        }
        return sum;
    }

    /**
     * 计算结构占比
     */
    private Object ratio(Object baseNum, Object calNum){
        // Returns INVALID_VALUE when the base or the value is blank, or the base is zero as isZore
        // judges it, so a zero sum never reaches the division.
        if (!isNullOrBlank( baseNum ) && !isNullOrBlank( calNum ) && !isZore( baseNum ) ) {
            Object res = null;
            try {
                // Both sides are parsed from their string form; for example, base 4.0 and value
                // "1" give 0.25. If the value cannot be parsed, the result is INVALID_VALUE.
                res = Double.parseDouble( calNum.toString() ) / Double.parseDouble( baseNum.toString() );
            } catch (NumberFormatException e) {
                res = INVALID_VALUE;
            }
            return res;
        }
        return INVALID_VALUE;
    }

}

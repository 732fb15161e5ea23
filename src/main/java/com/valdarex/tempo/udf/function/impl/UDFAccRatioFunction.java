/*
 * Computes a running share: each value's cumulative sum over the total of its group, as a decimal
 * (0.1 for 10%). invoke reads two user parameters and the scene columns, sorts dimension and
 * legend columns into category and group lists, and settles the grouping mode. Row-list data is
 * split into groups, accumulated per group in row order and its header renamed; column-map data
 * only gets the whole-column category mode. Results replace the raw measure column under the
 * expression's name, which the field measureColName carries from invoke to the helpers.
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
 * 累计占比，百分比结果的小数形势，分组依据包含三种模式：
 *   GROUP_INNER 组内，CATEGORY 类目，GROUP_AMONG 组间
 *   分组依据控制，card不生效一直为类目；cross在有维度、并且有行列字段时有效，否则为类目
 */
public class UDFAccRatioFunction extends BaseFunction{

    private static final Logger LOG = Logger.getLogger(UDFAccRatioFunction.class);

    private static final String UDF_ACC_RATIO = "UDF_ACC_RATIO";

    /**
     * Set from the expression name at the start of each invoke and read by every helper that
     * writes or renames the result column.
     */
    String measureColName = "";

    @Override
    public String getFunctionName() {
        return UDF_ACC_RATIO;
    }

    @Override
    public Object invoke(IUDFContext context, UDFExpr epxr) throws UDFException {

        measureColName = epxr.getName();
        List<UDFParam> funcUserParams = epxr.getParams();

        // Parameter 0 names the column holding raw measure values and parameter 1 the requested
        // mode; both are cast to String, so at least two parameters are expected.
        String measureNewColName = (String)funcUserParams.get(0).getValue(); //度量新列名
        String accordingTo = (String)funcUserParams.get(1).getValue(); //累计分组依据

        List<UDFSceneColumn> cols = context.getSceneColumnContext();
        Object data = context.getDataResultContext().get();
        String chartNodeType = context.getChartNodeType();

        List<UDFSceneColumn> groupCols = new ArrayList<>();
        List<UDFSceneColumn> dimCols = new ArrayList<>();

        // Only dimension and legend columns count. In a crosstable, dimensions on the "row" area
        // are categories and other dimensions are groups; in any other chart every dimension is a
        // category. Legends are always groups.
        for(UDFSceneColumn sceneColumn:cols){
            String colType = sceneColumn.getAreaType();
            String colCode = sceneColumn.getAreaCode();
            if(!DIMENSION.equals(colType)&&!LEGEND.equals(colType))
                continue;
            switch (colType){
                case DIMENSION:
                    if(!"crosstable".equals(chartNodeType))
                        dimCols.add(sceneColumn);
                    else{
                        if("row".equals(colCode))
                            dimCols.add(sceneColumn);
                        else
                            groupCols.add(sceneColumn);
                    }
                    break;
                case LEGEND:
                    groupCols.add(sceneColumn);
                    break;
            }
        }

        // A grid chart always uses the category mode. Elsewhere the request is honoured only with
        // at least one category and one group, matched case-insensitively ("group_inner" selects
        // GROUP_INNER); an unknown value or a missing side falls back to CATEGORY.
        if("grid".equals(chartNodeType)){
            accordingTo = ACCORDINGTO_CATEGORY;
        }else{ //cross、表格
            if(dimCols.size()>=1&&groupCols.size()>=1){
                switch (accordingTo.toUpperCase()){
                    case ACCORDINGTO_GROUP_INNER:
                        accordingTo = ACCORDINGTO_GROUP_INNER;
                        break;
                    case ACCORDINGTO_GROUP_AMONG:
                        accordingTo = ACCORDINGTO_GROUP_AMONG;
                        break;
                    default:
                        accordingTo = ACCORDINGTO_CATEGORY;
                        break;
                }
            }else
                accordingTo = ACCORDINGTO_CATEGORY;
        }

        // An ArrayList is handled as a grid of TreeMap rows and a LinkedHashMap as column name to
        // value list; anything else is logged and returned untouched.
        if(data instanceof ArrayList){
            return calculate((ArrayList)data,measureNewColName,accordingTo,dimCols,groupCols);
        }else if(data instanceof LinkedHashMap){
            return calculate((LinkedHashMap)data,measureNewColName,accordingTo,dimCols,groupCols);
        }
        LOG.warn("当前数据结果集对象不能解析，只支持TempoDataGrid或TempoDataFrame格式，当前类型"+data.getClass());
        return data;
    }

    /**
     * Mutates dg in place and returns it. An empty grid comes back without its header renamed;
     * otherwise the mode helper swaps the raw column for the ratio column in each row, then the
     * header follows.
     */
    private ArrayList<TreeMap<String, Object>> calculate(ArrayList<TreeMap<String, Object>> dg , String measureNewColName,
                                                         String accordingTo, List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) throws UDFException {
        LOG.debug("tempoDataGrid处理");
        LOG.debug(dg);
        LOG.debug(measureNewColName);
        LOG.debug(accordingTo);
        if(dg==null || dg.isEmpty())
            return dg;

        if(ACCORDINGTO_CATEGORY.equals(accordingTo)){

            LOG.debug("tempoDataGrid处理 ACCORDINGTO_CATEGORY");

            tempoDataGridCategory(dg,measureNewColName,dimCols,groupCols);

        }else if(ACCORDINGTO_GROUP_INNER.equals(accordingTo)){

            LOG.debug("tempoDataGrid处理 ACCORDINGTO_GROUP_INNER");
            tempoDataGridGroupInner(dg,measureNewColName,dimCols,groupCols);

        }else if(ACCORDINGTO_GROUP_AMONG.equals(accordingTo)){

            LOG.debug("tempoDataGrid处理 ACCORDINGTO_GROUP_AMONG");
            tempoDataGridGroupAmong(dg,measureNewColName,dimCols,groupCols);

        }
        reviewColumnName(dg, measureNewColName);
        return dg;
    }

    /**
     * Only the category mode computes ratios, over the whole column. A missing or empty raw column
     * is moved to the output name as is, possibly null, and in every non-empty frame the raw name
     * is removed afterwards.
     */
    private LinkedHashMap<String,List> calculate(LinkedHashMap<String,List> df, String measureNewColName,
                                                 String accordingTo, List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) throws UDFException {
        LOG.debug("tempoDataFrame处理");
        LOG.debug(df);
        LOG.debug(measureNewColName);
        LOG.debug(accordingTo);

        if(df==null || df.isEmpty())
            return df;
        List measureCol = df.get(measureNewColName);
        if(measureCol ==null||measureCol.size()<=0) {
            df.put(measureColName,measureCol);
        }else{
            if(ACCORDINGTO_CATEGORY.equals(accordingTo)){

                LOG.debug("tempoDataFrame处理 类目");
                List newMeasureCol = tempoDataFrameCategory(measureCol);
                df.put(measureColName,newMeasureCol);

            }else{ //组间或组内不做计算，保留原值

                LOG.debug("tempoDataFrame处理 组间或组内");
                df.put(measureColName,measureCol);
            }
        }
        df.remove(measureNewColName);

        return df;
    }

    /**
     * With one category and one group, group A rows of 10 then 30 and group B rows of 20 then 20
     * give 0.25, 1.0 and 0.5, 1.0. Rows come back grouped in order of each key's first appearance,
     * so row order can change.
     */
    private void tempoDataGridGroupAmong(ArrayList<TreeMap<String, Object>> dg, String measureNewColName,
                                         List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) {

        // With one category and one group column, rows are split by group value, so each group
        // accumulates across its categories. Otherwise the key is all group columns plus every
        // category column but the last, and accumulation runs along that last one.
        if(groupCols.size()==1&&dimCols.size()==1){
            String groupColName = groupCols.get(0).getAliasName();

            // These rows are clones, so dg is cleared and refilled with the processed copies
            // instead of being updated through the originals.
            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDim(dg,groupColName);

            ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<>();
            for(ArrayList<TreeMap<String, Object>> subDg :newDg){
                tempoDataGridCategory(subDg,measureNewColName,dimCols,groupCols);
                dimGroupDg.addAll(subDg);
            }

            dg.clear();
            dg.addAll(dimGroupDg);
        }else{
            // Example: categories region, month and group product give the key (region, product),
            // so each pair accumulates along month.
            List<String> dimsColName = new ArrayList<>();
            for (int i = 0;i<dimCols.size()-1;i++) //分组尾部是依据最后一列，
                dimsColName.add(dimCols.get(i).getAliasName());
            for (int i = 0;i<groupCols.size();i++)
                dimsColName.add(groupCols.get(i).getAliasName());

            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDims(dg,dimsColName);

            ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<>();
            for(ArrayList<TreeMap<String, Object>> subDg :newDg){
                tempoDataGridCategory(subDg,measureNewColName,dimCols,groupCols);
                dimGroupDg.addAll(subDg);
            }

            dg.clear();
            dg.addAll(dimGroupDg);
        }
    }

    /**
     * With one category month and one group product, month 1 rows holding 10 and 30 give 0.25 and
     * 1.0, each month reaching 1.0 at its last numeric row.
     */
    private void tempoDataGridGroupInner(ArrayList<TreeMap<String, Object>> dg, String measureNewColName,
                                         List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) {

        // Mirror of the among case: with one of each, rows are split by category value, so each
        // category accumulates across its groups; otherwise the key drops the last group column
        // and keeps every category column.
        if(dimCols.size()==1 && groupCols.size()==1){
            String dimColName = dimCols.get(0).getAliasName();
            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDim(dg,dimColName);

            ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<>();
            for(ArrayList<TreeMap<String, Object>> subDg :newDg){
                tempoDataGridCategory(subDg,measureNewColName,dimCols,groupCols);
                dimGroupDg.addAll(subDg);
            }

            dg.clear();
            dg.addAll(dimGroupDg);
        }else{
            // Example: category month and groups product, channel give the key (month, product),
            // so accumulation runs along channel.
            List<String> dimsColName = new ArrayList<>();
            for (int i = 0;i<dimCols.size();i++)
                dimsColName.add(dimCols.get(i).getAliasName());
            for (int i = 0;i<groupCols.size()-1;i++) //分组尾部是依据最后一列，
                dimsColName.add(groupCols.get(i).getAliasName());

            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDims(dg,dimsColName);

            ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<>();
            for(ArrayList<TreeMap<String, Object>> subDg :newDg){
                tempoDataGridCategory(subDg,measureNewColName,dimCols,groupCols);
                dimGroupDg.addAll(subDg);
            }

            dg.clear();
            dg.addAll(dimGroupDg);
        }
    }

    private void tempoDataGridCategory(ArrayList<TreeMap<String, Object>> dg, String measureNewColName,
                                       List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) {

        // Total first, then a running sum in row order, so shares depend on row order. Rows before
        // the first number get null, blank rows repeat the previous share, and a null or zero
        // total nulls every row: 10, blank, 30 give 0.25, 0.25, 1.0.
        Double baseV = sumDg(dg, measureNewColName);

        Double accSum = null;
        for(TreeMap<String,Object> o : dg){
            accSum = addNumber(accSum, o.get(measureNewColName));

            o.put(measureColName,ratio(baseV,accSum));
            o.remove(measureNewColName);
        }
    }

    private void reviewColumnName ( ArrayList<TreeMap<String, Object>> dg,String measureNewColName){
        // The grid list must also implement IGridResult or this cast throws ClassCastException.
        // The raw name's entry in the returned array is overwritten; if it is absent nothing
        // changes.
        String[] columnNames = ((IGridResult) dg).getColumnNames();
        int idx = ArrayUtils.indexOf(columnNames, measureNewColName);
        if (idx >= 0) {
            columnNames[idx] = measureColName;
        }
    }

    /**
     * 数据解构，行集合根据指定维度分组
     * @param dg
     * @param dimColName
     * @return
     */
    private List<ArrayList<TreeMap<String, Object>>> groupDGByDim(ArrayList<TreeMap<String, Object>> dg, String dimColName){

        List<ArrayList<TreeMap<String, Object>>> newDg = new ArrayList<>();

        // Groups keep each value's first-seen order and match by equals, so null forms its own
        // group. Rows are shallow TreeMap clones, so edits to them don't reach the originals.
        List<Object> dimColTempVal = new ArrayList<>();
        for(TreeMap<String,Object> row : dg){
            Object dimVal = row.get(dimColName);
            if(!dimColTempVal.contains(dimVal)){
                dimColTempVal.add(dimVal);
                newDg.add(new ArrayList<>());
            }
            int dimIdx = dimColTempVal.indexOf(dimVal);
            newDg.get(dimIdx).add((TreeMap)row.clone());
        }
        return newDg;
    }

    /**
     * 数据解构，行集合基于指定多列维度分组
     * @param dg
     * @param dimsColName
     * @return
     */
    private List<ArrayList<TreeMap<String, Object>>> groupDGByDims(ArrayList<TreeMap<String, Object>> dg, List<String>dimsColName){
        // The key is the list of the row's values, so each distinct combination forms its own
        // group. Rows are not copied here.
        List<ArrayList<TreeMap<String, Object>>> newDg = new ArrayList<>();
        // List keys compare element by element, so rows match only when every key column is equal;
        // a column a row lacks contributes null.
        Map<List<Object>,Object> keyMap = new HashMap<>();

        for(TreeMap<String,Object> row : dg){
            Object dimVal;
            List<Object> dimValues = new ArrayList<>();
            for(String dimKey:dimsColName){
                dimVal = row.get(dimKey);
                dimValues.add(dimVal);
            }
            if(!keyMap.containsKey(dimValues)) {
                ArrayList<TreeMap<String, Object>> subList = new ArrayList<>();//init
                subList.add(row);
                newDg.add(subList);
                // Stores the 1-based position (list size after the add), which the lookup below
                // offsets by one.
                keyMap.put(dimValues,newDg.size());//position
            }else{
                int subListIndex = (Integer)keyMap.get(dimValues);//position
                newDg.get(subListIndex-1).add(row);
            }
        }
        return newDg;
    }

    /**
     * 零散数据依据类目为分组计算
     * @param measureCol
     * @return
     */
    private List tempoDataFrameCategory (List measureCol){
        // Same running-share walk as the grid version, into a new list of equal length: 10, 30, 60
        // total 100 and give 0.1, 0.4, 1.0.
        List newMeasureCol = new ArrayList();

        Double sum = sumDf(measureCol);
        Double accSum = null;
        for(Object o : measureCol){
            accSum = addNumber(accSum, o);

            newMeasureCol.add(ratio(sum,accSum));
        }
        return newMeasureCol;
    }

    /**
     * 对零散分布数据的指定度量列，进行求和处理
     * @param measureCol
     * @return
     */
    private Double sumDf(List measureCol){
        // Stays null when no element parses as a number, which makes ratio return INVALID_VALUE.
        Double sum = null;
        for (Object o:measureCol){
            sum = addNumber(sum, o);
        }
        return sum;
    }

    /**
     * 表格结构数据某度量列求和
     * @param dg
     * @param measureNewColName
     * @return
     */
    private Double sumDg(ArrayList<TreeMap<String, Object>> dg, String measureNewColName){
        Double sum = null;
        for(TreeMap<String,Object> o : dg) {
            sum = addNumber(sum, o.get(measureNewColName));
        }
        return sum;
    }

    /**
     * 累加一个值: 空值和非法数值忽略, 还没有数值时为 null
     */
    private Double addNumber(Double sum, Object value){
        if (isNullOrBlank(value)) {
            return sum;
        }
        try{
            // Example: null then "5" gives 5.0; "abc" or "<NULL>" leaves the sum as it was.
            double v = Double.parseDouble(value.toString());
            return null != sum ? sum + v : v;
        }catch (NumberFormatException e){
            // 非法数值忽略
            return sum;
        }
    }

    /**
     * 百分比
     * @param baseNum
     * @param calNum
     * @return
     */
    private Object ratio(Object baseNum , Object calNum){
        // The blank checks come first so isZore never sees null. A zero total, as with 5 and -5,
        // blanks every share; otherwise 40 over 100 gives 0.4.
        if(isNullOrBlank(baseNum)||isNullOrBlank(calNum)||isZore(baseNum)) return INVALID_VALUE;
        Object res = null;
        try{
            res = Double.parseDouble(calNum.toString()) / Double.parseDouble(baseNum.toString());
        }catch (NumberFormatException e){
            res = INVALID_VALUE;
        }
        return res;
    }
}

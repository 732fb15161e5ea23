/*
 * Computes a running total of one source column of the previous result set and stores it under the
 * expression's name, for either a row list of sorted maps or a column map of lists. invoke sorts
 * scene columns into category and group columns, settles the mode, then dispatches on the data's
 * runtime type. The row path may regroup rows before summing each group, while the column path
 * sums the whole column only in CATEGORY mode. The target column name sits in an instance field
 * set by invoke and read by the helpers, so they rely on invoke running first on the same
 * instance.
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
 * 累计求和函数,函数名:UDF_ACC_SUM
 * 两个参数:第一个参数指定被计算的上一个结果集字段名称,第二个参数指定计算方式,计算结果写入表达式名称对应的字段
 * 运算规则：
 * CATEGORY：按类目顺序进行累计
 * GROUP_INNER：按照组内进行累计
 * GROUP_AMONG：按照组间进行累计
 * 表格场景或缺少维度、分组时,一律按CATEGORY计算
 */
public class UDFAccSumFunction extends BaseFunction {

    private static final Logger LOG = Logger.getLogger(UDFAccSumFunction.class);

    private static final String UDF_ACC_SUM = "UDF_ACC_SUM";

    /**
     * Target column name, overwritten by each invoke with the expression's name;
     * tempoDataGridCategory, reviewColumnName and the column-map path all write under it.
     */
    String measureColName = "";


    @Override
    public String getFunctionName() {
        return UDF_ACC_SUM;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Object invoke(IUDFContext context, UDFExpr epxr) throws UDFException {
        measureColName = epxr.getName();
        List<UDFParam> funcUserParams = epxr.getParams();
        // The first parameter names the source column and the second the mode; both are cast to
        // String, so a value of another type raises ClassCastException here.
        String measureNewColName = (String) funcUserParams.get(0).getValue();
        String accordingTo = (String) funcUserParams.get(1).getValue();
        // 场景选项
        List<UDFSceneColumn> cols = context.getSceneColumnContext();
        // 计算数据
        Object data = context.getDataResultContext().get();
        // 场景名称
        String chartNodeType = context.getChartNodeType();

        List<UDFSceneColumn> groupCols = new ArrayList<UDFSceneColumn>();
        List<UDFSceneColumn> dimCols = new ArrayList<UDFSceneColumn>();
        // Only dimension and legend columns are kept. Legend columns always become groups;
        // dimension columns become categories, except in a crosstable, where only those with area
        // code row stay categories and the rest become groups.
        for (UDFSceneColumn sceneColumn : cols) {
            String colType = sceneColumn.getAreaType();
            String colCode = sceneColumn.getAreaCode();

            if (!"dimension".equals(colType) && !"legend".equals(colType)) continue;
            switch (colType) {
                case "dimension":
                    if (!"crosstable".equals(chartNodeType)) {
                        dimCols.add(sceneColumn);
                    } else {
                        if ("row".equals(colCode)) {
                            dimCols.add(sceneColumn);
                        } else {
                            groupCols.add(sceneColumn);
                        }
                    }
                    break;
                case "legend":
                    groupCols.add(sceneColumn);
                    break;
            }
        }

        // The mode falls back to CATEGORY for the grid scene, when either list is empty, or when
        // the requested mode is neither group name. Matching ignores case, so group_inner becomes
        // GROUP_INNER.
        if ("grid".equals(chartNodeType)) {
            accordingTo = "CATEGORY";
        }else if (dimCols.size() < 1 || groupCols.size() < 1) {
            accordingTo = "CATEGORY";
        } else {
            switch (accordingTo.toUpperCase()) {
                case "GROUP_INNER":
                    accordingTo = "GROUP_INNER";
                    break;
                case "GROUP_AMONG":
                    accordingTo = "GROUP_AMONG";
                    break;
                default :
                    accordingTo = "CATEGORY";
            }
        }

        // Dispatch goes by runtime type, so any ArrayList takes the row path and any LinkedHashMap
        // the column path; anything else is logged with its class and returned unchanged.
        if(data instanceof ArrayList) {
            return calculate((ArrayList<TreeMap<String, Object>>) data, measureNewColName, accordingTo, dimCols, groupCols);
        } else if (data instanceof LinkedHashMap) {
            return calculate((LinkedHashMap<String,List>) data, measureNewColName, accordingTo, dimCols, groupCols);
        } else {
            LOG.warn("\u5f53\u524d\u6570\u636e\u7ed3\u679c\u96c6\u5bf9\u8c61\u4e0d\u80fd\u89e3\u6790\uff0c\u53ea\u652f\u6301TempoDataGrid\u6216TempoDataFrame\u683c\u5f0f\uff0c\u5f53\u524d\u7c7b\u578b" + data.getClass());
            return data;
        }
    }

    /**
     * Works on the given list object, and a null or empty list comes back as is. After the
     * mode-specific pass each row holds the sum under the target name and no longer holds the
     * source key; the matching header name is then rewritten.
     */
    private ArrayList<TreeMap<String,Object>> calculate(ArrayList<TreeMap<String,Object>> dg, String measureNewColName,
                                                       String accordingTo, List<UDFSceneColumn> dimCols,
                                                       List<UDFSceneColumn> groupCols) throws UDFException {
        LOG.debug("tempoDataGrid\u5904\u7406");
        LOG.debug(dg);
        LOG.debug(measureNewColName);
        LOG.debug(accordingTo);
        if (dg == null || dg.isEmpty()){
            return dg;
        } else if ("CATEGORY".equals(accordingTo)){
            LOG.debug("tempoDataGrid\u5904\u7406 ACCORDINGTO_CATEGORY");
            tempoDataGridCategory(dg, measureNewColName, dimCols, groupCols);
        } else if ("GROUP_INNER".equals(accordingTo)){
            LOG.debug("tempoDataGrid\u5904\u7406 ACCORDINGTO_GROUP_INNER");
            tempoDataGridGroupInner(dg, measureNewColName, dimCols, groupCols);
        } else if ("GROUP_AMONG".equals(accordingTo)){
            LOG.debug("tempoDataGrid\u5904\u7406 ACCORDINGTO_GROUP_AMONG");
            tempoDataGridGroupAmong(dg, measureNewColName, dimCols, groupCols);
        }
        reviewColumnName(dg, measureNewColName);
        return dg;
    }

    /**
     * Only CATEGORY replaces the column with running sums; for the group modes the source list is
     * stored unchanged under the target name. A missing or empty source column puts that same null
     * or empty value under the target name. The source key is removed only after the put.
     */
    private LinkedHashMap<String, List> calculate(LinkedHashMap<String, List> df, String measureNewColName,
                                     String accordingTo, List<UDFSceneColumn> dimCols,
                                     List<UDFSceneColumn> groupCols) throws UDFException {
        LOG.debug("tempoDataFrame\u5904\u7406");
        LOG.debug(df);
        LOG.debug(measureNewColName);
        LOG.debug(accordingTo);
        // tempoDataFrame结构 => LinkedHashMap<String, List>，键为列名，值为该列数据

        if (df == null || df.isEmpty()) {
            return df;
        }

        List measureCol = df.get(measureNewColName);
        List newMeasureCol = null;
        if (measureCol != null && measureCol.size() > 0){
            if ("CATEGORY".equals(accordingTo)) {
                LOG.debug("tempoDataFrame\u5904\u7406 \u7c7b\u76ee");
                newMeasureCol = tempoDataFrameCategory(measureCol);
                df.put(measureColName, newMeasureCol);
            } else {
                LOG.debug("tempoDataFrame\u5904\u7406 \u7ec4\u95f4\u6216\u7ec4\u5185");
                df.put(measureColName, measureCol);
            }
        }
        else {
            df.put(measureColName, measureCol);
        }
        df.remove(measureNewColName);

        return df;
    }

    private void tempoDataGridGroupAmong(ArrayList<TreeMap<String, Object>> dg, String measureNewColName,
                                         List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) {
        // With one category column and one group column, rows are split by group value and summed
        // along the categories within each group. With more columns, rows are split by every
        // group column plus all category columns but the last. For example, group A with 1,2 and
        // group B with 3,4 give A: 1.0,3.0 and B: 3.0,7.0.
        if (groupCols.size() == 1 && dimCols.size() == 1) {
            String groupColName = groupCols.get(0).getAliasName();
            // groupDGByDim clones each row, so the sums land in the clones, and the original rows
            // are replaced by them when dg is cleared and refilled below.
            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDim(dg, groupColName);
            ArrayList<TreeMap<String,Object>> dimGroupDg =new ArrayList<TreeMap<String,Object>>();
            for (ArrayList<TreeMap<String, Object>> subDg : newDg) {
                tempoDataGridCategory(subDg, measureNewColName, dimCols, groupCols);
                dimGroupDg.addAll(subDg);
            }
            // Refilling reorders the rows: each group's rows become contiguous, with groups in
            // order of first appearance.
            dg.clear();
            dg.addAll(dimGroupDg);
        } else {
            List<String> dimsColName = new ArrayList<String>();
            // Stops one short of the end, so the last category column stays out of the key and
            // each sum runs along it; with one category column, only group columns form the key.
            for (int i = 0; i < dimCols.size() - 1; i++) {
                dimsColName.add(dimCols.get(i).getAliasName());
            }
            for (int i = 0; i < groupCols.size(); i++) {
                dimsColName.add(groupCols.get(i).getAliasName());
            }

            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDims(dg, dimsColName);
            ArrayList<TreeMap<String,Object>> dimGroupDg =new ArrayList<TreeMap<String,Object>>();
            for (ArrayList<TreeMap<String, Object>> subDg : newDg) {
                tempoDataGridCategory(subDg, measureNewColName, dimCols, groupCols);
                dimGroupDg.addAll(subDg);
            }
            dg.clear();
            dg.addAll(dimGroupDg);
        }
    }

    private void tempoDataGridGroupInner(ArrayList<TreeMap<String, Object>> dg, String measureNewColName,
                                         List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) {
        // This is the mirror of GROUP_AMONG. With one of each, rows are split by category value.
        // Otherwise they are split by all group columns but the last plus every category column,
        // so the sum runs across groups within a category.
        if (dimCols.size() == 1 && groupCols.size() == 1) {
            String dimColName = dimCols.get(0).getAliasName();
            // Splitting by category means each sum runs over that category's rows in list order,
            // that is, across its groups.
            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDim(dg, dimColName);
            ArrayList<TreeMap<String,Object>> dimGroupDg =new ArrayList<TreeMap<String,Object>>();
            for (ArrayList<TreeMap<String, Object>> subDg : newDg) {
                tempoDataGridCategory(subDg, measureNewColName, dimCols, groupCols);
                dimGroupDg.addAll(subDg);
            }
            dg.clear();
            dg.addAll(dimGroupDg);
        } else {
            List<String> dimsColName = new ArrayList<String>();
            for (int i = 0; i < dimCols.size(); i++) {
                dimsColName.add(dimCols.get(i).getAliasName());
            }
            // The last group column is left out of the key, so each sum runs across that column's
            // values.
            for (int i = 0; i < groupCols.size() - 1; i++) {
                dimsColName.add(groupCols.get(i).getAliasName());
            }

            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDims(dg, dimsColName);
            ArrayList<TreeMap<String,Object>> dimGroupDg =new ArrayList<TreeMap<String,Object>>();
            for (ArrayList<TreeMap<String, Object>> subDg : newDg) {
                tempoDataGridCategory(subDg, measureNewColName, dimCols, groupCols);
                dimGroupDg.addAll(subDg);
            }
            dg.clear();
            dg.addAll(dimGroupDg);
        }
    }

    /**
     * Walks the rows in list order, carrying one running value. A value that isNullOrBlank rejects
     * carries the previous sum forward, while a value that fails to parse resets it to null. Rows
     * whose running value counts as null or blank get INVALID_VALUE from BaseFunction. For
     * example, 1, blank, 2 gives 1.0, 1.0, 3.0, and blank, 5 gives INVALID_VALUE, 5.0.
     */
    private void tempoDataGridCategory(ArrayList<TreeMap<String,Object>> dg, String measureNewColName,
                                        List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) {
        Object accSum = null;
        for (TreeMap<String,Object> row : dg) {
            Object measureCol = row.get(measureNewColName);
            accSum = accSum(accSum, measureCol);
            if (!isNullOrBlank(accSum)) {
                row.put(measureColName, accSum);
            } else {
                row.put(measureColName, INVALID_VALUE);
            }
            // The source key is dropped from every row, so after this pass only the target column
            // holds the measure.
            row.remove(measureNewColName);
        }
    }

    private void reviewColumnName(ArrayList<TreeMap<String,Object>> dg, String measureNewColName){
        // The list must also implement IGridResult. If the source column is absent, the header
        // is left as it is.
        String[] columnNames = ((IGridResult)dg).getColumnNames();
        // ArrayUtils.indexOf returns -1 when the name is absent or the array is null, which skips
        // the rename.
        int idx = ArrayUtils.indexOf(columnNames, measureNewColName);
        if (idx >= 0) {
            columnNames[idx] = measureColName;
        }
    }

    /**
     * Splits rows by one column's value, using equals through List.contains and indexOf, so null
     * values form their own group and each lookup is linear in the number of groups. Groups keep
     * first-appearance order: values A, B, A give [[row1, row3], [row2]]. Each row is a shallow
     * TreeMap clone, so adding or removing keys leaves the original row's keys untouched.
     */
    @SuppressWarnings("unchecked")
    private List<ArrayList<TreeMap<String,Object>>> groupDGByDim(ArrayList<TreeMap<String,Object>> dg, String dimColName) {
        List<ArrayList<TreeMap<String,Object>>> newDg = new ArrayList<ArrayList<TreeMap<String,Object>>>();
        List<Object> dimColTempVal = new ArrayList<Object>();
        for (TreeMap<String,Object> row : dg) {
            Object dimVal = row.get(dimColName);
            if (!dimColTempVal.contains(dimVal)) {
                dimColTempVal.add(dimVal);
                newDg.add(new ArrayList<TreeMap<String,Object>>());
            }
            int dimIdx = dimColTempVal.indexOf(dimVal);
            newDg.get(dimIdx).add((TreeMap<String,Object>) row.clone());
        }
        return newDg;
    }

    /**
     * Like groupDGByDim, but keyed by the list of several columns' values and without cloning, so
     * the sums are written into the original rows. Keys compare element by element with equals, so
     * Integer 1 and Long 1 fall into different groups.
     */
    private List<ArrayList<TreeMap<String,Object>>> groupDGByDims(ArrayList<TreeMap<String,Object>> dg, List<String> dimsColName) {
        List<ArrayList<TreeMap<String,Object>>> newDg = new ArrayList<ArrayList<TreeMap<String,Object>>>();
        // 维度值列表 => 分组序号(从1开始)
        Map<List<Object>, Object> keyMap = new HashMap<List<Object>, Object>();
        for (TreeMap<String,Object> row : dg) {
            // The key is the list of the values, and a null value is kept as null.
            List<Object> dimValues = new ArrayList<Object>();
            for (String dimKey : dimsColName) {
                Object dimVal = row.get(dimKey);
                dimValues.add(dimVal);
            }
            if (!keyMap.containsKey(dimValues)) {
                ArrayList<TreeMap<String,Object>> subList = new ArrayList<TreeMap<String,Object>>();
                subList.add(row);
                newDg.add(subList);
                // The stored position is 1-based, being the size just after adding, hence the
                // minus one on lookup.
                keyMap.put(dimValues, newDg.size());
            } else {
                int subListIndex = (Integer) keyMap.get(dimValues);
                newDg.get(subListIndex - 1).add(row);
            }
        }
        return newDg;
    }

    /**
     * Column-map counterpart of tempoDataGridCategory, with the same carry and reset rules, but it
     * fills a new list of the same length instead of changing the input.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private List tempoDataFrameCategory(List measureCol) {
        List newMeasureCol = new ArrayList();
        Object accSum = null;
        for(Object value : measureCol) {
            accSum = accSum(accSum, value);
            if (!isNullOrBlank(accSum)) {
                newMeasureCol.add(accSum);
            } else {
                newMeasureCol.add(INVALID_VALUE);
            }
        }
        return newMeasureCol;
    }

    /**
     * Returns a Double or null. When both arguments pass isNullOrBlank, it adds their parsed
     * values; when only one does, it returns that one parsed; when neither does, it returns null.
     * Any NumberFormatException is swallowed and yields null, so accSum 3.0 with text abc gives
     * null and restarts the total.
     */
    private Object accSum(Object accSum, Object calNum) {
        Object res = null;
        if (!isNullOrBlank(accSum) && !isNullOrBlank(calNum)) {
            try {
                res = Double.parseDouble(calNum.toString()) + Double.parseDouble(accSum.toString());
            } catch (NumberFormatException e) {
            }
        } else if (!isNullOrBlank(accSum)){
            try {
                res = Double.parseDouble(accSum.toString());
            } catch (NumberFormatException e) {
            }
            return res;
        } else if (!isNullOrBlank(calNum)){
            try {
                res = Double.parseDouble(calNum.toString());
            } catch (NumberFormatException e) {
            }
            return res;
        }
        return res;
    }
}

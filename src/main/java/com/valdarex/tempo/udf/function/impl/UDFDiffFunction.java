/*
 * Computes a difference column for a chart measure. Each value is compared with a reference value
 * (the first, previous, next or last in its sequence) and turned into an absolute difference, a
 * relative difference or a ratio. invoke reads four positional expression parameters and the scene
 * columns, and sorts the columns into dimension and group lists. It then settles the calculation
 * mode and passes the result set to one of two calculate overloads, chosen by its runtime type.
 * Results are written under the name held in the measureColName field, which invoke sets before
 * any helper reads it.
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
 * 差异 udf函数实现类
 */
public class UDFDiffFunction extends BaseFunction {

    private static final Logger LOG = Logger.getLogger(UDFDiffFunction.class);
    private static final String UDF_DIFF = "UDF_DIFF";
    /**
     * Accepted values of the third expression parameter, compared case-sensitively; each
     * calculation method uses them to pick diff, percentDiff or percent.
     */
    private static final String RESULTCALTYPE_DIFF = "DIFF";
    private static final String RESULTCALTYPE_PERCENT_DIFF = "PERCENT_DIFF";
    private static final String RESULTCALTYPE_PERCENT = "PERCENT";

    /**
     * Accepted values of the second expression parameter, compared case-sensitively; they name
     * which value in a sequence is the base for each element.
     */
    private static final String BASEVALUE_FIRST = "FIRST";
    private static final String BASEVALUE_PREV = "PREV";
    private static final String BASEVALUE_NEXT = "NEXT";
    private static final String BASEVALUE_LAST = "LAST";

    /**
     * Output key for every result, taken from the expression name at the start of invoke and read
     * by all the calculation helpers. It is instance state, so it holds the name from the most
     * recent invoke call.
     */
    String measureColName = "";

    @Override
    public String getFunctionName() {
        return UDF_DIFF;
    }

    @Override
    public Object invoke(IUDFContext context, UDFExpr epxr) throws UDFException {
        // region   解析参数信息
        measureColName = epxr.getName();
        // Parameters are read by position. Index 0 is the key under which incoming measure values
        // are read, 1 is the base choice, 2 is the result kind and 3 is the grouping mode. Each is
        // cast to String, and a list shorter than four makes get throw.
        List<UDFParam> funcUserParams = epxr.getParams();
        // 新度量名
        String measureNewColName = (String) funcUserParams.get(0).getValue();
        // 参考值（选择基数，同比环比等）
        String baseValue = (String) funcUserParams.get(1).getValue();
        // 计算结果是百分占比还是绝对差异
        String resultCalType = (String) funcUserParams.get(2).getValue();
        // 按照维度类别/组内/组间
        String accordingTo = (String) funcUserParams.get(3).getValue();
        // endregion

        // region 解析当前场景对象信息

        List<UDFSceneColumn> cols = context.getSceneColumnContext();

        // 当前场景数据结果集
        Object data = context.getDataResultContext().get();
        // 当前图形节点类型
        String chartNodeType = context.getChartNodeType();
        //分组列集合
        List<UDFSceneColumn> groupCols = new ArrayList<>();
        //维度列集合
        List<UDFSceneColumn> dimCols = new ArrayList<>();
        //获取两个集合中的名称
        for (UDFSceneColumn sceneColumn : cols) {
            // Only dimension and legend area columns are kept; columns in any other area never
            // reach the switch.
            String colType = sceneColumn.getAreaType();
            String colCode = sceneColumn.getAreaCode();
            if (!"dimension".equals(colType) && !"legend".equals(colType)) continue;
            switch (colType) {
                case "dimension":
                    // Outside a crosstable every dimension column counts as a dimension. In a
                    // crosstable only those with area code row do, and the other dimension columns
                    // are treated as group columns. Legend columns are always group columns.
                    if (!"crosstable".equals(chartNodeType)) {
                        dimCols.add(sceneColumn);
                    } else if ("row".equals(colCode)) {
                        dimCols.add(sceneColumn);
                    } else {
                        groupCols.add(sceneColumn);
                    }
                    break;
                case "legend":
                    groupCols.add(sceneColumn);
                    break;
            }
        }


        //表格只按类目计算
        if ("grid".equals(chartNodeType)) {
            // A grid always calculates by category, whatever the fourth parameter says.
            accordingTo = "CATEGORY";
        }
        //同时存在维度列和分组列
        else if (dimCols.size() >= 1 && groupCols.size() >= 1) {
            // The mode is matched case-insensitively only when both column kinds exist, so
            // group_inner becomes GROUP_INNER. Any other text falls back to CATEGORY.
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
        //其他情况按类目计算
        else {
            // Without at least one dimension and one group column there is nothing to split by, so
            // the mode is CATEGORY.
            accordingTo = "CATEGORY";
        }
        // endregion


        // region 根据数据结果集类型进行不同的计算处理

        // tempoDataGrid类型
        if (data instanceof ArrayList) {
            // The runtime class picks the overload. An ArrayList is handled as rows of
            // column-to-value maps, and a LinkedHashMap as column names mapped to value lists.
            return calculate((ArrayList) data, measureNewColName, baseValue, resultCalType, accordingTo, dimCols, groupCols);
        }
        // tempoDataFrame类型
        else if (data instanceof LinkedHashMap) {
            return calculate((LinkedHashMap) data, measureNewColName, baseValue, resultCalType, accordingTo, dimCols, groupCols);
        }
        // endregion

        else {
            // Any other result type is only logged, and the object is returned unchanged.
            LOG.warn("当前数据结果集对象不能解析，只支持TempoDataGrid或TempoDataFrame格式，当前类型" + data.getClass());
        }
        return data;
    }

    /**
     * 针对图形数据对象（tempoDataGrid）的计算处理
     */
    private ArrayList<TreeMap<String, Object>> calculate(ArrayList<TreeMap<String, Object>> dg, String measureNewColName, String baseValue, String resultCalType, String accordingTo, List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) throws UDFException {
        LOG.debug("tempoDataGrid处理");
        LOG.debug(dg);
        LOG.debug(measureNewColName);
        LOG.debug(baseValue);
        LOG.debug(resultCalType);
        LOG.debug(accordingTo);
        // An empty grid is returned as is. The category helpers read index 0 or the last index, so
        // they need at least one row.
        if (dg == null || dg.isEmpty()) {
            return dg;
        }

        //根据参考值 百分占比/绝对差异 和按照 类目/组内/组间
        // 按类目计算
        if ("CATEGORY".equals(accordingTo)) {
            LOG.debug("tempoDataGrid处理 ACCORDINGTO_CATEGORY");
            tempoDataGridCategory(dg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);
        }
        // 组内计算
        else if ("GROUP_INNER".equals(accordingTo)) {
            LOG.debug("tempoDataGrid处理 ACCORDINGTO_GROUP_INNER");
            tempoDataGridGroupInner(dg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);
        }
        // 组间计算
        else if ("GROUP_AMONG".equals(accordingTo)) {
            LOG.debug("tempoDataGrid处理 ACCORDINGTO_GROUP_AMONG");
            tempoDataGridGroupAmong(dg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);
        }
        // This runs after every mode. It renames the header entry from the incoming measure name
        // to its shortened form.
        reviewColumnName(dg, measureNewColName);
        return dg;
    }

    /**
     * 针对数据对象（tempoDataFrame）的计算处理
     */
    private LinkedHashMap<String, List> calculate(LinkedHashMap<String, List> df, String measureNewColName, String baseValue, String resultCalType, String accordingTo, List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) throws UDFException {
        LOG.debug("tempoDataFrame处理");
        LOG.debug(df);
        LOG.debug(measureNewColName);
        LOG.debug(baseValue);
        LOG.debug(resultCalType);
        LOG.debug(accordingTo);
        if (df == null || df.isEmpty()) {
            return df;
        }

        // Values are read under the incoming name and stored under measureColName, and the
        // incoming key is removed at the end.
        List measureCol = df.get(measureNewColName);
        if (measureCol != null && measureCol.size() > 0) {
            // 按类目计算
            if ("CATEGORY".equals(accordingTo)) {
                LOG.debug("tempoDataFrame处理 类目");
                // Only category mode converts values here. Both grouping modes copy the raw column
                // through unconverted.
                List newMeasureCol = tempoDataFrameCategory(baseValue, resultCalType, measureCol);
                df.put(measureColName, newMeasureCol);
            } else {
                LOG.debug("tempoDataFrame处理 组间或组内");
                df.put(measureColName, measureCol);
            }
        } else {
            // A missing or empty column is stored as is, so a null lookup becomes a null entry
            // under measureColName.
            df.put(measureColName, measureCol);
        }
        df.remove(measureNewColName);
        return df;
    }

    /**
     * 该方法的说明：组间计算tempoData
     */
    private void tempoDataGridGroupAmong(ArrayList<TreeMap<String, Object>> dg, String measureNewColName, String baseValue, String resultCalType, List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) {
        // 根据分组字段（或分组字段加除最后一个外的维度字段）拆分tempoDataGrid，逐份按类目计算后合并

        if (groupCols.size() == 1 && dimCols.size() == 1) {
            // With exactly one group and one dimension, rows are split by the group column's
            // value, and the base is chosen along the rows of each group. Example: rows
            // (Q1,A),(Q2,A),(Q1,B), with group values A and B, give parts [(Q1,A),(Q2,A)] and
            // [(Q1,B)].
            String groupColName = groupCols.get(0).getAliasName();
            // These parts hold copies of the rows made by groupDGByDim, so the results are written
            // into the copies.
            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDim(dg, groupColName);

            ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<TreeMap<String, Object>>();
            for (ArrayList<TreeMap<String, Object>> subDg : newDg) {
                tempoDataGridCategory(subDg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);

                dimGroupDg.addAll(subDg); // 组装成新的tempoDataGrid
            }

            // The caller's list is refilled in place, so the same object reaches reviewColumnName.
            // Rows come back ordered part by part: in the example above the output order is
            // (Q1,A),(Q2,A),(Q1,B), not the input order.
            dg.clear();
            dg.addAll(dimGroupDg);
        } else {
            List<String> dimsColName = new ArrayList<String>();
            // The loop stops one short of the end, which leaves the last dimension out of the key.
            // With one dimension it adds nothing.
            for (int i = 0; i < dimCols.size() - 1; i++) {
                dimsColName.add(dimCols.get(i).getAliasName());
            }

            // The key is every group column plus every dimension except the last. Inside one part
            // only the last dimension varies, and the calculation runs along it.
            for (int i = 0; i < groupCols.size(); i++) {
                dimsColName.add(groupCols.get(i).getAliasName());
            }


            // groupDGByDims puts the original row objects into the parts, so the results land on
            // the rows that are added back.
            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDims(dg, dimsColName);
            ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<TreeMap<String, Object>>();
            for (ArrayList<TreeMap<String, Object>> subDg : newDg) {
                tempoDataGridCategory(subDg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);

                dimGroupDg.addAll(subDg); // 组装成新的tempoDataGrid
            }

            dg.clear();
            dg.addAll(dimGroupDg);
        }
    }

    /**
     * 该方法的说明：组内计算tempoData
     */
    private void tempoDataGridGroupInner(ArrayList<TreeMap<String, Object>> dg, String measureNewColName, String baseValue, String resultCalType, List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) {
        // 根据维度字段先拆分tempoDataGrid，得到多个tempoDataGrid，再逐个按类目计算
        if (dimCols.size() == 1 && groupCols.size() == 1) {
            // With one dimension and one group column, rows are split by the dimension value.
            // Within each category, the base is then chosen along its rows in order.
            String dimColName = dimCols.get(0).getAliasName();
            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDim(dg, dimColName);

            ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<TreeMap<String, Object>>();
            for (ArrayList<TreeMap<String, Object>> subDg : newDg) {
                tempoDataGridCategory(subDg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);

                dimGroupDg.addAll(subDg); // 组装成新的tempoDataGrid
            }

            // The list is refilled in place, ordered by part. Rows of one dimension value end up
            // together even if they were interleaved before.
            dg.clear();
            dg.addAll(dimGroupDg);

        } else {
            List<String> dimsColName = new ArrayList<String>();
            // The key is every group column except the last plus all dimensions, so only the last
            // group column varies inside a part.
            for (int i = 0; i < dimCols.size(); i++) {
                dimsColName.add(dimCols.get(i).getAliasName());
            }

            // The loop stops one short, so the last group column stays out of the key. With a
            // single group column, only dimension values form the key.
            for (int i = 0; i < groupCols.size() - 1; i++) {
                dimsColName.add(groupCols.get(i).getAliasName());
            }
            // Each part is calculated on its own, so a FIRST or LAST base is that part's first or
            // last row, not the whole grid's.
            List<ArrayList<TreeMap<String, Object>>> newDg = groupDGByDims(dg, dimsColName);
            ArrayList<TreeMap<String, Object>> dimGroupDg = new ArrayList<TreeMap<String, Object>>();
            for (ArrayList<TreeMap<String, Object>> subDg : newDg) {
                tempoDataGridCategory(subDg, measureNewColName, baseValue, resultCalType, dimCols, groupCols);

                dimGroupDg.addAll(subDg); // 组装成新的tempoDataGrid
            }

            dg.clear();
            dg.addAll(dimGroupDg);
        }
    }

    /**
     * 该方法的说明：类目计算 tempoData
     */
    private void tempoDataGridCategory(ArrayList<TreeMap<String, Object>> dg, String measureNewColName, String baseValue, String resultCalType, List<UDFSceneColumn> dimCols, List<UDFSceneColumn> groupCols) {


        // 根据参考值选择计算方式
        if (BASEVALUE_FIRST.equals(baseValue)) {
            // A base value other than the four constants leaves the rows untouched, still keyed by
            // the incoming name.
            tempoDataGridCategoryFirst(dg, measureNewColName, resultCalType);
        } else if (BASEVALUE_PREV.equals(baseValue)) {
            tempoDataGridCategoryPrev(dg, measureNewColName, resultCalType);
        } else if (BASEVALUE_NEXT.equals(baseValue)) {
            tempoDataGridCategoryNext(dg, measureNewColName, resultCalType);
        } else if (BASEVALUE_LAST.equals(baseValue)) {
            tempoDataGridCategoryLast(dg, measureNewColName, resultCalType);
        }
    }

    /**
     * 该方法的说明：类目计算 tempoData
     */
    private void tempoDataGridCategoryLast(ArrayList<TreeMap<String, Object>> dg, String measureNewColName, String resultCalType) {
        // The base is the last row's raw value, read before the loop changes anything. Example:
        // values 10, 15, 12 with DIFF give -2, 3, 0.
        Object baseV = dg.get(dg.size() - 1).get(measureNewColName);
        // 绝对差异
        if (RESULTCALTYPE_DIFF.equals(resultCalType)) {
            for (TreeMap<String, Object> o : dg) {
                Object measureCol = o.get(measureNewColName);
                // The result is put under the output key before the incoming key is removed. The
                // value was already read into measureCol.
                o.put(measureColName, diff(baseV, measureCol));
                o.remove(measureNewColName);
            }
        }
        // 百分比差异
        else if (RESULTCALTYPE_PERCENT_DIFF.equals(resultCalType)) {
            for (TreeMap<String, Object> o : dg) {
                Object measureCol = o.get(measureNewColName);
                o.put(measureColName, percentDiff(baseV, measureCol));
                o.remove(measureNewColName);
            }
        }
        // 占比
        else if (RESULTCALTYPE_PERCENT.equals(resultCalType)) {
            for (TreeMap<String, Object> o : dg) {
                Object measureCol = o.get(measureNewColName);
                o.put(measureColName, percent(baseV, measureCol));
                o.remove(measureNewColName);
            }
        }
    }

    /**
     * 该方法的说明：类目计算 tempoData
     */
    private void tempoDataGridCategoryNext(ArrayList<TreeMap<String, Object>> dg, String measureNewColName, String resultCalType) {
        // 绝对差异
        if (RESULTCALTYPE_DIFF.equals(resultCalType)) {
            // Rows except the last are compared with the row after them. That row's raw value is
            // still present because rows are processed front to back. Example: 10, 15, 12 with
            // DIFF give -5 and 3.
            for (int i = 0; i < dg.size() - 1; i++) {
                Object baseV = dg.get(i + 1).get(measureNewColName);
                TreeMap<String, Object> o = dg.get(i);
                Object measureCol = o.get(measureNewColName);
                o.put(measureColName, diff(baseV, measureCol));
                o.remove(measureNewColName);
            }
            // The last row has no successor, so it is compared with itself. This gives 0 for DIFF,
            // 0.0 for PERCENT_DIFF and 1.0 for PERCENT when the value parses, and for the two
            // ratio kinds it must also pass the isZore check.
            TreeMap<String, Object> o = dg.get(dg.size() - 1);
            Object lastV = o.get(measureNewColName);
            o.put(measureColName, diff(lastV, lastV));
            o.remove(measureNewColName);
        }
        // 百分比差异
        else if (RESULTCALTYPE_PERCENT_DIFF.equals(resultCalType)) {
            for (int i = 0; i < dg.size() - 1; i++) {
                Object baseV = dg.get(i + 1).get(measureNewColName);
                TreeMap<String, Object> o = dg.get(i);
                Object measureCol = o.get(measureNewColName);
                o.put(measureColName, percentDiff(baseV, measureCol));
                o.remove(measureNewColName);
            }
            TreeMap<String, Object> o = dg.get(dg.size() - 1);
            Object lastV = o.get(measureNewColName);
            o.put(measureColName, percentDiff(lastV, lastV));
            o.remove(measureNewColName);
        }
        // 占比
        else if (RESULTCALTYPE_PERCENT.equals(resultCalType)) {
            for (int i = 0; i < dg.size() - 1; i++) {
                Object baseV = dg.get(i + 1).get(measureNewColName);
                TreeMap<String, Object> o = dg.get(i);
                Object measureCol = o.get(measureNewColName);
                o.put(measureColName, percent(baseV, measureCol));
                o.remove(measureNewColName);
            }
            TreeMap<String, Object> o = dg.get(dg.size() - 1);
            Object lastV = o.get(measureNewColName);
            o.put(measureColName, percent(lastV, lastV));
            o.remove(measureNewColName);
        }
    }

    /**
     * 该方法的说明：类目计算 tempoData
     */
    private void tempoDataGridCategoryPrev(ArrayList<TreeMap<String, Object>> dg, String measureNewColName, String resultCalType) {
        // The base starts at the first row, so the first row is compared with itself.
        Object baseV = dg.get(0).get(measureNewColName);
        // 绝对差异
        if (RESULTCALTYPE_DIFF.equals(resultCalType)) {
            for (TreeMap<String, Object> o : dg) {
                Object measureCol = o.get(measureNewColName);
                o.put(measureColName, diff(baseV, measureCol));
                o.remove(measureNewColName);
                // The raw value captured before the key was removed becomes the next base. Each
                // row is therefore measured against the previous raw value, not its result.
                // Example: 10, 15, 12 with DIFF give 0, 5, -3.
                baseV = measureCol;
            }
        }
        // 百分比差异
        else if (RESULTCALTYPE_PERCENT_DIFF.equals(resultCalType)) {
            for (TreeMap<String, Object> o : dg) {
                Object measureCol = o.get(measureNewColName);
                o.put(measureColName, percentDiff(baseV, measureCol));
                o.remove(measureNewColName);
                baseV = measureCol;
            }
        }
        // 占比
        else if (RESULTCALTYPE_PERCENT.equals(resultCalType)) {
            for (TreeMap<String, Object> o : dg) {
                Object measureCol = o.get(measureNewColName);
                o.put(measureColName, percent(baseV, measureCol));
                o.remove(measureNewColName);
                baseV = measureCol;
            }
        }
    }

    /**
     * 该方法的说明：类目计算 tempoData
     */
    private void tempoDataGridCategoryFirst(ArrayList<TreeMap<String, Object>> dg, String measureNewColName, String resultCalType) {
        // Every row uses the first row's raw value. Example: 10, 15, 12 with PERCENT_DIFF give
        // 0.0, 0.5, 0.2.
        Object baseV = dg.get(0).get(measureNewColName);
        // 绝对差异
        if (RESULTCALTYPE_DIFF.equals(resultCalType)) {
            for (TreeMap<String, Object> o : dg) {
                Object measureCol = o.get(measureNewColName);
                o.put(measureColName, diff(baseV, measureCol));
                o.remove(measureNewColName);
            }
        }
        // 百分比差异
        else if (RESULTCALTYPE_PERCENT_DIFF.equals(resultCalType)) {
            for (TreeMap<String, Object> o : dg) {
                Object measureCol = o.get(measureNewColName);
                o.put(measureColName, percentDiff(baseV, measureCol));
                o.remove(measureNewColName);
            }
        }
        // 占比
        else if (RESULTCALTYPE_PERCENT.equals(resultCalType)) {
            for (TreeMap<String, Object> o : dg) {
                Object measureCol = o.get(measureNewColName);
                o.put(measureColName, percent(baseV, measureCol));
                o.remove(measureNewColName);
            }
        }
    }

    private void reviewColumnName(ArrayList<TreeMap<String, Object>> dg, String measureNewColName) {
        // This local name shadows the field and is the text before the first _TEMPO_UDF_. For
        // sales_TEMPO_UDF_2 it is sales, and a name without the marker is kept whole.
        String measureColName = measureNewColName.split("_TEMPO_UDF_")[0];
        // The row list must also implement IGridResult, or this cast throws ClassCastException.
        String[] columnNames = ((IGridResult) dg).getColumnNames();
        // If the header array lacks the incoming name, indexOf returns -1 and nothing is renamed.
        int idx = ArrayUtils.indexOf(columnNames, measureNewColName);
        if (idx >= 0) {
            columnNames[idx] = measureColName;
        }
    }

    /**
     * Splits rows by one column's value into parts ordered by first appearance. Each part holds
     * shallow TreeMap copies, so nested values stay shared with the input rows.
     */
    private List<ArrayList<TreeMap<String, Object>>> groupDGByDim(ArrayList<TreeMap<String, Object>> dg, String dimColName) {
        // 使用dimIdx在newDg中存储子DG的位置，1r1c则为0，2r2c则为1，依次类推
        List<ArrayList<TreeMap<String, Object>>> newDg = new ArrayList<ArrayList<TreeMap<String, Object>>>();

        // 存储已出现的维度值
        List<Object> dimColTempVal = new ArrayList<Object>();

        for (TreeMap<String, Object> row : dg) {

            Object dimVal = row.get(dimColName); // 当前行数据该维度值

            // Values are compared with equals by linear search, so the cost grows with rows times
            // distinct values. Rows lacking the column share one part for null.
            if (!dimColTempVal.contains(dimVal)) {
                dimColTempVal.add(dimVal);
                newDg.add(new ArrayList<TreeMap<String, Object>>());//初始化分类二维数组
            }

            // 将数据放入其所对应的newDg下标中
            int dimIdx = dimColTempVal.indexOf(dimVal);
            // No part is ever empty, because a part is created only when a row with a new value
            // arrives.
            newDg.get(dimIdx).add((TreeMap<String, Object>) row.clone());

        }

        return newDg;
    }

    /**
     * Splits rows into parts keyed by several columns' values, ordered by first appearance.
     */
    private List<ArrayList<TreeMap<String, Object>>> groupDGByDims(ArrayList<TreeMap<String, Object>> dg, List<String> dimsColName) {
        List<ArrayList<TreeMap<String, Object>>> newDg = new ArrayList<ArrayList<TreeMap<String, Object>>>();

        // 存储维度连接值及其子DG在newDg中的位置（下标+1）
        Map<List<Object>, Object> keyMap = new HashMap<List<Object>, Object>();

        for (TreeMap<String, Object> row : dg) {
            // A fresh key list is built for each row. HashMap matches lists element by element, so
            // rows with equal values in the same column order share a part, and a missing column
            // contributes null.
            List<Object> dimValues = new ArrayList<Object>();
            for (String dimKey : dimsColName) {
                Object dimVal = row.get(dimKey); // 当前行数据该维度连接值
                // The key is the list of the values. For Region=East and Product=A it is [East, A].
                dimValues.add(dimVal);
            }
            // 存储所有行的多个维度信息
            if (!keyMap.containsKey(dimValues)) {
                ArrayList<TreeMap<String, Object>> subList = new ArrayList<TreeMap<String, Object>>();
                subList.add(row);
                newDg.add(subList);
                // The stored number is the part's position plus one. For keys [East,A], [West,A],
                // [East,A] the map holds [East,A]=1 and [West,A]=2, and the third row joins part
                // 0.
                keyMap.put(dimValues, newDg.size());
                continue;
            }
            // 将数据放入其所对应的newDg下标中
            int subListIndex = (Integer) keyMap.get(dimValues);
            newDg.get(subListIndex - 1).add(row);
        }
        return newDg;
    }

    /**
     * 该方法的说明：类目 tempoDataFrame
     */
    private List tempoDataFrameCategory(String baseValue, String resultCalType, List measureCol) {
        // One result is produced per input value, in order. An unmatched base or result kind
        // returns an empty list, which the caller stores.
        List newMeasureCol = new ArrayList();
        if (BASEVALUE_FIRST.equals(baseValue)) {
            // The caller only reaches this with a non-empty column, so index 0 exists.
            Object baseV = measureCol.get(0);
            // 绝对差异
            if (RESULTCALTYPE_DIFF.equals(resultCalType)) {
                for (Object o : measureCol) {
                    newMeasureCol.add(diff(baseV, o));
                }
            }
            // 百分比差异
            else if (RESULTCALTYPE_PERCENT_DIFF.equals(resultCalType)) {
                for (Object o : measureCol) {
                    newMeasureCol.add(percentDiff(baseV, o));
                }
            }
            // 占比
            else if (RESULTCALTYPE_PERCENT.equals(resultCalType)) {
                for (Object o : measureCol) {
                    newMeasureCol.add(percent(baseV, o));
                }
            }
        } else if (BASEVALUE_PREV.equals(baseValue)) {
            Object baseV = measureCol.get(0);
            // 绝对差异
            if (RESULTCALTYPE_DIFF.equals(resultCalType)) {
                for (Object o : measureCol) {
                    newMeasureCol.add(diff(baseV, o));
                    // The base moves to the raw value just used. Example: 10, 15, 12 give 0, 5,
                    // -3.
                    baseV = o;
                }
            }
            // 百分比差异
            else if (RESULTCALTYPE_PERCENT_DIFF.equals(resultCalType)) {
                for (Object o : measureCol) {
                    newMeasureCol.add(percentDiff(baseV, o));
                    baseV = o;
                }
            }
            // 占比
            else if (RESULTCALTYPE_PERCENT.equals(resultCalType)) {
                for (Object o : measureCol) {
                    newMeasureCol.add(percent(baseV, o));
                    baseV = o;
                }
            }
        } else if (BASEVALUE_NEXT.equals(baseValue)) {
            // 绝对差异
            if (RESULTCALTYPE_DIFF.equals(resultCalType)) {
                // Each value is compared with the one after it. Example: 10, 15, 12 with PERCENT
                // give 10/15 and 15/12.
                for (int i = 0; i < measureCol.size() - 1; i++) {
                    Object baseV = measureCol.get(i + 1);
                    Object o = measureCol.get(i);
                    newMeasureCol.add(diff(baseV, o));
                }
                Object lastV = measureCol.get(measureCol.size() - 1);
                // The final value is compared with itself, so the result list stays as long as the
                // input.
                newMeasureCol.add(diff(lastV, lastV));
            }
            // 百分比差异
            else if (RESULTCALTYPE_PERCENT_DIFF.equals(resultCalType)) {
                for (int i = 0; i < measureCol.size() - 1; i++) {
                    Object baseV = measureCol.get(i + 1);
                    Object o = measureCol.get(i);
                    newMeasureCol.add(percentDiff(baseV, o));
                }
                Object lastV = measureCol.get(measureCol.size() - 1);
                newMeasureCol.add(percentDiff(lastV, lastV));
            }
            // 占比
            else if (RESULTCALTYPE_PERCENT.equals(resultCalType)) {
                for (int i = 0; i < measureCol.size() - 1; i++) {
                    Object baseV = measureCol.get(i + 1);
                    Object o = measureCol.get(i);
                    newMeasureCol.add(percent(baseV, o));
                }
                Object lastV = measureCol.get(measureCol.size() - 1);
                newMeasureCol.add(percent(lastV, lastV));
            }
        } else if (BASEVALUE_LAST.equals(baseValue)) {
            // Example: base 12 with PERCENT_DIFF gives (10-12)/12, (15-12)/12 and 0.0.
            Object baseV = measureCol.get(measureCol.size() - 1);
            // 绝对差异
            if (RESULTCALTYPE_DIFF.equals(resultCalType)) {
                for (Object o : measureCol) {
                    newMeasureCol.add(diff(baseV, o));
                }
            }
            // 百分比差异
            else if (RESULTCALTYPE_PERCENT_DIFF.equals(resultCalType)) {
                for (Object o : measureCol) {
                    newMeasureCol.add(percentDiff(baseV, o));
                }
            }
            // 占比
            else if (RESULTCALTYPE_PERCENT.equals(resultCalType)) {
                for (Object o : measureCol) {
                    newMeasureCol.add(percent(baseV, o));
                }
            }
        }
        return newMeasureCol;
    }


    // region 差值计算方法

    private Object diff(Object baseNum, Object calNum) {
        // A missing or blank input yields INVALID_VALUE instead of a number.
        if (isNullOrBlank(baseNum) || isNullOrBlank(calNum)) {
            return INVALID_VALUE;
        }

        Object res = null;
        try {
            // Both values are parsed from their string form, so Number objects and numeric strings
            // both work. The result is the current value minus the base: base 10 and value 15 give
            // 5.0.
            res = Double.parseDouble(calNum.toString()) - Double.parseDouble(baseNum.toString());
        } catch (NumberFormatException e) {
            // Text that does not parse as a double yields INVALID_VALUE rather than propagating
            // the exception.
            res = INVALID_VALUE;
        }
        return res;
    }

    private Object percentDiff(Object baseNum, Object calNum) {
        // The base is checked with isZore before dividing, and when that check holds,
        // INVALID_VALUE is returned.
        if (isNullOrBlank(baseNum) || isNullOrBlank(calNum) || isZore(baseNum)) {
            return INVALID_VALUE;
        }
        Object res = null;
        try {
            // The change relative to the base is a plain fraction, not scaled by 100. Base 10 and
            // value 15 give (15-10)/10 = 0.5.
            res = (Double.parseDouble(calNum.toString()) - Double.parseDouble(baseNum.toString())) / Double.parseDouble(baseNum.toString());
        } catch (NumberFormatException e) {
            res = INVALID_VALUE;
        }
        return res;
    }

    private Object percent(Object baseNum, Object calNum) {
        if (isNullOrBlank(baseNum) || isNullOrBlank(calNum) || isZore(baseNum)) {
            return INVALID_VALUE;
        }
        Object res = null;
        try {
            // This is the value divided by the base. Base 10 and value 15 give 1.5.
            res = Double.parseDouble(calNum.toString()) / Double.parseDouble(baseNum.toString());
        } catch (NumberFormatException e) {
            res = INVALID_VALUE;
        }
        return res;
    }

    // endregion

}

/*
 * Turns a flat grid of query rows into nested treemap nodes with name, value and children keys.
 * Dimension columns become tree levels in their given order, and a measure column supplies the
 * sizes. makeTree runs once per level, grouping the rows held at the deepest nodes into children.
 * visitTree then sums the measure at the leaves and pushes the totals up, removing each node's
 * rows once used.
 */
package com.valdarex.tempo.chart.treemap.service.impl;

import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;

public class TreemapUtil {


    private static final String LAYER_FIELD = "dimension";
    private static final String SIZE_FIELD = "measure";

    /**
     * NumberFormat is not thread-safe, hence the synchronized use. With grouping off, 1234.5
     * renders as 1234.5, not 1,234.5.
     */
    private static NumberFormat nf = NumberFormat.getInstance();

    static {
        nf.setGroupingUsed(false);
        nf.setMaximumFractionDigits(10);
    }

    /**
     * 将从库里取出来的结果集转换成树型json结构
     * @param columns
     * @param dataGrid
     * @return
     */
    public static List<Map<String, Object>> transformDataGrid2Tree(List<SceneColumn> columns, TempoDataGrid dataGrid) {
        List<SceneColumn> layers = new ArrayList<>();
        //获取维度和度量
        SceneColumn sizeField = null;
        boolean isD = false;
        for (SceneColumn col : columns) {
            if (LAYER_FIELD.equals(col.getAreaType())) {
                isD = true;
                layers.add(col);
            } else if (SIZE_FIELD.equals(col.getAreaType())) {
                sizeField = col;
            }
        }
        // No grid or no measure gives an empty list. Without dimensions, the raw rows come back
        // unchanged.
        if (dataGrid == null || sizeField == null) {
            //返回空数据
            return new ArrayList<>();
        }
        if (!isD) {
            //无维度 直接将结果集返回
            List<Map<String, Object>> list = new ArrayList<>();
            for (Map item : dataGrid) {
                list.add(item);
            }
            return list;
        }

        //有维度
        //创建root节点
        Map<String, Object> node = new HashMap<>();
        node.put("name", "root");
        node.put("data", dataGrid);
        // For columns region then city, pass 0 groups the root's rows by region and pass 1 groups
        // each region's rows by city.
        for (int i = 0; i < layers.size(); i++) {
            //按字段生成子节点
            makeTree(node, layers.get(i), i);
        }
        //深度遍历 生成value
        visitTree(node, sizeField, layers.size() - 1, layers.size());
        // Only the root's children are returned, so the grand total stored on the root is
        // discarded.
        return (List<Map<String, Object>>) node.get("children");
    }

    /**
     * 深度遍历节点
     *
     * @param node  节点
     * @param sizeField 数值字段
     * @param start 起始处（已深入的层次）
     * @param total 总向下深度
     */
    public static double visitTree(Map<String, Object> node, SceneColumn sizeField, int start, int total) {
        double value = 0;
        // A negative start marks leaf depth: with two levels, the root gets 1, regions get 0 and
        // cities get -1, and the cities' rows are summed. Inner nodes store the sum of their
        // children.
        if (start < 0) {
            //数据子节点
            if (node.containsKey("data")) {
                value = getChildData(node, sizeField);
            }
        } else if (node.containsKey("children")) {
            List<Map<String, Object>> queue = (List<Map<String, Object>>) node.get("children");
            //字节点向下深入
            for (Map<String, Object> child : queue) {
                value += visitTree(child, sizeField, start - 1, total);
            }
            //节点属性向上带
            node.put("value", value);
        } else {
            value = getChildData(node, sizeField);
        }
        return value;

    }

    /**
     * 汇总结果集
     *
     * @param node
     * @param sizeField
     * @return
     */
    private static double getChildData(Map<String, Object> node, SceneColumn sizeField) {
        Double value = 0d;
        List<Map<String, Object>> data = (List<Map<String, Object>>) node.get("data");
        for (Map<String, Object> d : data) {
            // Null counts as 0 and the string form is parsed, so 3, null and "4.5" give 7.5. Any
            // other text throws NumberFormatException.
            Object val = d.get(sizeField.getAliasName());
            if (val == null) {
                val = 0;
            }
            value += Double.parseDouble(String.valueOf(val));
        }
        node.put("value", value);
        node.remove("data");
        return value;
    }

    /**
     * 根据前台给的字段顺序生成树
     *
     * @param node
     * @param sceneColumn
     * @param i
     */
    public static void makeTree(Map<String, Object> node, SceneColumn sceneColumn, int i) {
        // Calls must come in increasing i, since reaching depth i needs the children built by
        // earlier calls.
        if (i == 0) {
            buildTree(node, sceneColumn.getAliasName(), i);
        } else {
            List<Map<String, Object>> queue = (List<Map<String, Object>>) node.get("children");
            for (Map<String, Object> child : queue) {
                makeTree(child, sceneColumn, i - 1);
            }
        }
    }

    /**
     * build 树的一层
     *
     * @param child
     * @param column
     */
    public static List<Map<String, Object>> buildTree(Map<String, Object> child, String column, int i) {
        List<Map<String, Object>> queue = new ArrayList<>();
        List<TreeMap<String, Object>> grid = (List<TreeMap<String, Object>>) child.get("data");
        Map<String, Object> group = groupByKey(grid, column);
        // The groups come from a TreeMap, so children are ordered by their string keys, where "10"
        // sorts before "9".
        for (String key : group.keySet()) {
            Map<String, Object> ele = new HashMap<>();
            ele.put("name", key);
            ele.put("data", group.get(key));
            queue.add(ele);
        }
        child.put("children", queue);
        child.remove("data");
        return queue;
    }


    public static Map<String, Object> groupByKey(List<TreeMap<String, Object>> grid, Object column) {
        Map<String, Object> buckets = new TreeMap<>();
        for (TreeMap<String, Object> row : grid) {

            Object key = row.get(column);
            // Rows lacking this column's value, or holding <NULL>, are left out of the tree and
            // out of every sum.
            if(key==null||"<NULL>".equals(key)){
                continue;
            }
            // Numbers are keyed by their formatted text, so Integer 3 and Double 3.0 both become
            // "3" and fall into one bucket.
            if (key instanceof Number) {
                synchronized (nf) {
                    key = nf.format(key);
                }
            } else {
                key = String.valueOf(key);
            }
            List<TreeMap<String, Object>> children = new ArrayList<>();
            if (buckets.containsKey(key)) {
                children = (List<TreeMap<String, Object>>) buckets.get(key);
            }
            children.add(row);
            buckets.put((String) key, children);
        }
        return buckets;
    }
    /**
     * 除掉度量字段值为0的值
     *
     * @param result
     * @return
     */
    public static List<Map<String, Object>> filter(List<Map<String, Object>> result) {
        if (result == null) {
            return null;
        }
        Stack<Integer> undo = new Stack<>();
        // Only top-level items are checked. A missing value parses as "null", fails and is
        // dropped.
        for (int i = 0; i < result.size(); i++) {
            Map<String, Object> item = result.get(i);
            try {
                double b = Double.parseDouble(String.valueOf(item.get("value")));
                if (b <= 0) {
                    undo.push(i);
                }
            }catch(NumberFormatException e){
                //度量值为非数字 则跳过该条数据
                undo.push(i);
            }
        }

        // Popping yields indices from highest to lowest, so removals never shift pending ones. The
        // input list itself is modified.
        while (!undo.isEmpty()) {
            result.remove(undo.pop().intValue());
        }
        return result;
    }
}

/*
 * Queries a chart's data grid and reshapes its rows into a nested tree for a filter-tree view.
 * getData queries under a row limit and trims an over-long result. convertDataToTree then replaces
 * the grid with a list of root node maps. Each dimension column, in column order, becomes one tree
 * level. buildChildren walks a row down those levels, reusing a child whose name matches and
 * otherwise creating one through createNode.
 */
package com.valdarex.tempo.chart.filtertree.service;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.model.SceneColumn;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.springframework.stereotype.Service;

@Service
public class FiltertreeService extends ChartBaseService {


    /**
     * The same limit drives both the query and the over-length check, whose message fmtMsg builds
     * from the localized filtertree.showDataLimit text and the limit; the tree is built only after
     * trimming.
     */
    public ChartDataResult getData(ChartParams chartParams,Object userParams,ChartLimitBean limit) {
        ChartDataResult result = super.queryDataGrid(chartParams,limit);
        cutIfOverLength(result,limit,super.fmtMsg(I18nUtils.getMessage("filtertree.showDataLimit"),limit));
        convertDataToTree(result,chartParams);
        return result;
    }



    /**
     * A null or empty grid leaves an empty list as the data. Otherwise every row is merged into
     * the tree, and result ends up holding root nodes in first-seen order instead of the grid.
     */
    private void convertDataToTree(ChartDataResult result,ChartParams chartParams) {
        List<SceneColumn> dimCols = filterDimCol(chartParams.getColumns());
        TempoDataGrid tdr = (TempoDataGrid)result.getData();
        List<Map<String,Object>> treeData = new ArrayList<>();
        if (tdr == null || tdr.size()==0){
            result.setData(treeData);
            return ;
        }

        List<Integer> firstIds = new ArrayList<Integer>();
        // firstNames runs parallel to treeData as well and holds each root's name.
        List<String> firstNames = new ArrayList<String>();
        String firstLevelAliasName = dimCols.get(0).getAliasName();
        for (int i = 0; i < tdr.size(); i++) {
            TreeMap<String,Object> rowData = tdr.get(i);
            // Rows with the same first-level value share one root, keyed by that value's name.
            Object firstValue = rowData.get(firstLevelAliasName);
            // Root ids hash the raw value, so a null first-level value gives id 0, while child ids
            // hash the path string.
            Integer firstId = Objects.hashCode(firstValue);
            // Lookup uses the stringified value, so a null value and a missing key both match the
            // root named with the empty string.
            int index = firstNames.indexOf(this.getValue(rowData,firstLevelAliasName));
            if (index < 0) {
                Map<String, Object> treeNode = createNode(rowData,dimCols,0,firstId,null);
                firstIds.add(firstId);
                firstNames.add(this.getValue(treeNode,"name"));
                // The root's name seeds the path; for example, root East with a row child Tokyo
                // gives the path East_Tokyo.
                buildChildren(rowData,treeNode,dimCols,1,this.getValue(treeNode,"name"));
                treeData.add(treeNode);
            } else {
                buildChildren(rowData,treeData.get(index),dimCols,1,this.getValue(treeData.get(index),"name"));
            }
        }
        result.setData(treeData);
    }


    //构建当前节点的子节点
    private void buildChildren(TreeMap<String,Object> rowData, Map<String,Object> treeNode, List<SceneColumn> dimCols, Integer level, String parentIdValue) {
        // Recursion stops past the last dimension column, so nodes at the deepest level never get
        // children or childrenIds keys.
        if (level>=dimCols.size()){
            return ;
        }
        List<Map<String,Object>> children = null;
        // Both lists are created on a node's first child and reused for later rows, so children
        // from different rows accumulate under one parent.
        if (treeNode.get("children")==null) {
            children = new ArrayList<>();
            treeNode.put("children",children);
        } else {
            children = (List<Map<String,Object>>)treeNode.get("children");
        }

        List<Integer> childrenIds = null;
        if (treeNode.get("childrenIds")==null) {
            childrenIds = new ArrayList<>();
            treeNode.put("childrenIds",childrenIds);
        } else {
            childrenIds = (List<Integer>)treeNode.get("childrenIds");
        }
        String childValue = this.getValue(rowData,dimCols.get(level).getAliasName());
        //parentIdValue 的组成 是从根节点开始到当前节点的所有的节点值的拼接，用于区分同级不同父节点的同名子节点。
        parentIdValue = parentIdValue+"_"+childValue;
        // Same-named children under different parents get different paths and so, usually,
        // different ids.
        Integer childId =  parentIdValue.hashCode();

        // children and childrenIds are parallel lists. A child is found by its name, since distinct
        // names can share a path hashCode.
        int index = -1;
        for (int i = 0; i < children.size() && index < 0; i++) {
            if (childValue.equals(this.getValue(children.get(i), "name"))) {
                index = i;
            }
        }
        // A matched child is only descended into; its id was fixed when it was first created.
        if (index>-1) {
            buildChildren(rowData,children.get(index),dimCols,level+1,parentIdValue);
        } else {
            // The new child is filled with this row's descendants, then appended along with its
            // id, keeping both lists at equal length.
            Map<String, Object> childNode = createNode(rowData,dimCols,level,childId,treeNode);
            buildChildren(rowData, childNode, dimCols, level+1,parentIdValue);
            children.add(childNode);
            childrenIds.add(childId);
        }
    }

    private Map<String, Object> createNode(TreeMap<String,Object> rowData, List<SceneColumn> dimCols, Integer level, Integer id, Map<String, Object> parentNode) {
        Map<String,Object> treeNode = new HashMap<>();
        String aliasName = dimCols.get(level).getAliasName();
        String name = this.getValue(rowData,aliasName);
        treeNode.put("id",id);
        treeNode.put("name", name);
        treeNode.put("level", level);
        treeNode.put("aliasName", aliasName);
        treeNode.put("colName", dimCols.get(level).getName());
        if (parentNode != null) {
            // parentId holds the string form of the parent's Integer id, for example 12345 becomes
            // "12345"; roots get no parentId key.
            treeNode.put("parentId",this.getValue(parentNode,"id"));
        }
        return treeNode;
    }


    /**
     * Null values and absent keys both yield the empty string, so callers treat them alike.
     */
    private String getValue(Map<String,Object> treeNode, String key) {
        if (treeNode.get(key)!=null)
            return treeNode.get(key).toString();
        return "";
    }

    /**
     * Keeps only columns whose area type is exactly dimension, in input order, and these set the
     * tree levels from top to bottom; a null list yields null.
     */
    private List<SceneColumn> filterDimCol(List<SceneColumn> columns) {
        if (columns==null)
            return null;
        List<SceneColumn> cols = new ArrayList<>();
        int len = columns.size();
        for (int i = 0; i < len; i++) {

            SceneColumn sc = columns.get(i);
            if ("dimension".equals(sc.getAreaType())){
                cols.add(sc);
            }
        }
        return cols;
    }

}

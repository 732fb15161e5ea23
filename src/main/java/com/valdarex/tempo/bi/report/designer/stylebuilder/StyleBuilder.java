/*
 * Produces the complete style element for a sheet. It first copies column and row resize sizes
 * from the SheetConfig into the cell styles, then joins the global, per-cell and condition CSS in
 * that order. The resize step must run before the global and cell builders read widths and
 * heights, and getStyleContent ensures this through prepareDealStyle. The three sub-builders are
 * created in the constructor and keep their own SheetConfig and Table references, which setSc and
 * setTable do not change.
 */
package com.valdarex.tempo.bi.report.designer.stylebuilder;

import com.valdarex.tempo.bi.report.core.builder.Table;
import com.valdarex.tempo.bi.report.designer.model.CellConfig;
import com.valdarex.tempo.bi.report.designer.model.CellStyle;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;

import java.util.List;
import java.util.Map;

public class StyleBuilder {
    private SheetConfig sc ;
    private Table table;

    private GlobalStyleBuilder globalStyleBuilder;

    private CellStyleBuilder cellStyleBuilder;

    private ConditionStyleBuilder conditionStyleBuilder;

    /**
     * Changes cell styles inside the SheetConfig before writing. A second call gives the same
     * output, because the update either writes the same sizes again or skips cells it already
     * changed.
     */
    public String getStyleContent(){
        prepareDealStyle();
        StringBuffer style = new StringBuffer();
        style.append("<style>");
        style.append(globalStyleBuilder.getStyleContent());
        style.append(cellStyleBuilder.getStyleContent());
        style.append(conditionStyleBuilder.getStyleContent());
        style.append("</style>");
        return style.toString();
    }

    //更新SheetConfig中的单元格宽高度
    public void updateHeightAndWidth(){
        // Returns early when neither resize map exists; if either map is present, every cell is
        // visited.
        if(sc.getColResizeWidth() == null && sc.getRowResizeHeight() == null) return;
        List<CellConfig> cellConfigs = sc.getAllCellConfigs();
        for(int i = 0 ; i < cellConfigs.size() ; i++){
             CellConfig cc = cellConfigs.get(i);
             updateCellWidth(cc);
             updateCellHeight(cc);
        }
    }

    /**
     * Applies the resize width only if the cell's column number is a key in the map. A missing
     * style is created first, and an existing width other than 90 is treated as set explicitly and
     * kept. With column 3 resized to 150, a cell there at width 90 becomes 150, while one at 120
     * stays at 120.
     */
    private void updateCellWidth(CellConfig cc) {
        Map<Integer,Integer> colResizeWidth = sc.getColResizeWidth();
        int cNum = cc.getCnum();
        if(colResizeWidth != null && colResizeWidth.containsKey(cNum)){
            if(cc.getStyle() == null){
                cc.setStyle(new CellStyle());
            }else{
                if(cc.getStyle().getWidth() != 90) return;
            }
            cc.getStyle().setWidth(colResizeWidth.get(cNum));
        }
    }

    /**
     * Uses the same rule for rows: the map is keyed by row number, and only a height of 25 or a
     * missing style is replaced.
     */
    private void updateCellHeight(CellConfig cc) {
        Map<Integer,Integer>  rowResizeHeight = sc.getRowResizeHeight();
        int rNum = cc.getRnum();
        if(rowResizeHeight != null && rowResizeHeight.containsKey(rNum)){
            if(cc.getStyle() == null){
                cc.setStyle(new CellStyle());
            }else{
                if(cc.getStyle().getHeight() != 25) return;
            }
            cc.getStyle().setHeight(rowResizeHeight.get(rNum));
        }
    }

    private void prepareDealStyle() {
        //更新SheetConfig中的单元格宽高度
        updateHeightAndWidth();
    }

    public StyleBuilder(SheetConfig sc,Table table){
        this.sc = sc;
        this.table = table;
        globalStyleBuilder = new GlobalStyleBuilder(sc,table);
        cellStyleBuilder = new CellStyleBuilder(sc,table);
        conditionStyleBuilder = new ConditionStyleBuilder(sc,table);
    }

    public SheetConfig getSc() {
        return sc;
    }

    public void setSc(SheetConfig sc) {
        this.sc = sc;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public GlobalStyleBuilder getGlobalStyleBuilder() {
        return globalStyleBuilder;
    }

    public void setGlobalStyleBuilder(GlobalStyleBuilder globalStyleBuilder) {
        this.globalStyleBuilder = globalStyleBuilder;
    }

    public CellStyleBuilder getCellStyleBuilder() {
        return cellStyleBuilder;
    }

    public void setCellStyleBuilder(CellStyleBuilder cellStyleBuilder) {
        this.cellStyleBuilder = cellStyleBuilder;
    }

    public ConditionStyleBuilder getConditionStyleBuilder() {
        return conditionStyleBuilder;
    }

    public void setConditionStyleBuilder(ConditionStyleBuilder conditionStyleBuilder) {
        this.conditionStyleBuilder = conditionStyleBuilder;
    }
}

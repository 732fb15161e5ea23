/*
 * Turns each cell configuration of a sheet into CSS rules scoped by the sheet id and cell name, in
 * the form ".sheetId .cellName {...}". For a styled cell it writes only the properties that differ
 * from a freshly built CellStyle. It then adds declarations from the table's CSS-name map, link or
 * drill markers, fixed width and height rules, and wrapping and indent rules. Unstyled cells get a
 * rule only when they have a map entry or a link or drill. StyleBuilder appends the returned
 * buffer after the global rules.
 */
package com.valdarex.tempo.bi.report.designer.stylebuilder;

import com.valdarex.tempo.bi.report.core.builder.Table;
import com.valdarex.tempo.bi.report.designer.model.CellConfig;
import com.valdarex.tempo.bi.report.designer.model.CellStyle;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;
import com.valdarex.tempo.bi.report.designer.model.utils.LinkDrillUtils;

import java.util.List;
import java.util.Map;

/**
 * Cell样式设置构造器（构建单元格样式）
 */
public class CellStyleBuilder {
    private SheetConfig sc;
    private Table table;

    public CellStyleBuilder(SheetConfig sc, Table table){
        this.sc = sc;
        this.table = table;
    }

    public StringBuffer getStyleContent() {
        StringBuffer style = new StringBuffer();
        List<CellConfig> cells = sc.getAllCellConfigs();
        Map<String,String> cssNameMap = table.getCssNameMap();

        // A new CellStyle is the baseline, and any property equal to its value is left out,
        // because the global td rule already writes those same defaults.
        CellStyle defaultStyle = new CellStyle();
        for(int i = 0 ; i < cells.size() ; i++){
            CellConfig cell = cells.get(i);
            CellStyle cs = cell.getStyle();
            // Computed once per cell, because both branches use it to add a pointer cursor and an
            // underline.
            boolean hasDrillOrLink = LinkDrillUtils.hasDrillOrLink(cell.getCellLink(),cell.getCellDrill());
            if(cs!=null){//有设置单元格样式
                style.append("."+ sc.getId()+" ." + cell.getCellName() + " {");
                if (!cs.getTextAlign().equals(defaultStyle.getTextAlign()))
                    style.append("text-align:" + cs.getTextAlign() + ";");
                if (!cs.getVerticalAlign().equals(defaultStyle.getVerticalAlign()))
                    style.append("vertical-align:" + cs.getVerticalAlign() + ";");
                String udfBorderHtmlStyle=cs.getUdfBorderHtmlStyle();
                if(udfBorderHtmlStyle!=null){
                    style.append(udfBorderHtmlStyle);
                    // The border text is appended as given, and a semicolon is added only when the
                    // trimmed text lacks one, so the next declaration does not run into it.
                    if(!udfBorderHtmlStyle.trim().endsWith(";")){
                        style.append(";");
                    }
                }


                if (!cs.getFontFamily().equals(defaultStyle.getFontFamily()))
                    style.append("font-family:" + cs.getFontFamily() + ";");

                if (!cs.getFontSize().equals(defaultStyle.getFontSize()))
                    style.append("font-size:" + cs.getFontSize() + ";");
                if (!cs.getFontWeight().equals(defaultStyle.getFontWeight()))
                    style.append("font-weight:" + cs.getFontWeight() + ";");
                if (!cs.getFontStyle().equals(defaultStyle.getFontStyle())) //font-style
                    style.append("font-style:" + cs.getFontStyle() + ";");
                if (!cs.getTextDecoration().equals(defaultStyle.getTextDecoration())) //text-decoration
                    style.append("text-decoration:" + cs.getTextDecoration() + ";");
                // This comes after the cell's own text-decoration, so within the same rule this
                // underline overrides it for linked or drilled cells.
                if(hasDrillOrLink){
                    style.append("cursor:pointer;");
                    style.append("text-decoration:underline;");
                }
                if (!cs.getColor().equals(defaultStyle.getColor()))
                    style.append("color:" + cs.getColor() + ";");
                if (!cs.getBackgroundColor().equals(
                        defaultStyle.getBackgroundColor()))
                    style.append("background-color:" + cs.getBackgroundColor()
                            + ";");
                // The table's entry for this cell name is raw declaration text appended last in
                // the rule, so its properties override the earlier ones.
                if (cssNameMap.get(cell.getCellName()) != null) {
                    style.append(cssNameMap.get(cell.getCellName()));
                }
                // Width and height go in separate rules with !important, and only when they differ
                // from 90 and 25, the column width and row height the global rules set. A width of
                // 120 yields width, max-width and min-width all at 120px.
                style.append("}");
                //单元格包含宽高设置
                if(cs.getWidth() != 90){
                    style.append("."+ sc.getId()+" ." + cell.getCellName() + "{");
                    style.append("width:" + cs.getWidth() + "px !important;");
                    style.append("max-width:" + cs.getWidth() + "px !important;");
                    style.append("min-width:" + cs.getWidth() + "px !important;");
                    style.append("}");
                }
                if(cs.getHeight() != 25){
                    style.append("."+ sc.getId()+" ." + cell.getCellName() + "{");
                    style.append("height:"+ cs.getHeight() +"px !important;");
                    style.append("}");
                }
            }else{
                // Without a style, a rule is written only for a map entry or a link or drill;
                // otherwise the cell gets nothing here.
                if (cssNameMap.get(cell.getCellName()) != null) {
                    style.append("."+ sc.getId()+" ." + cell.getCellName() + " {");
                    style.append(cssNameMap.get(cell.getCellName()));
                    if(hasDrillOrLink){
                        style.append("text-decoration:underline;");
                        style.append("cursor:pointer;");
                    }
                    style.append("}");
                }else if(hasDrillOrLink){
                    style.append("."+ sc.getId()+" ." + cell.getCellName() + " {");
                    style.append("text-decoration:underline;");
                    style.append("cursor:pointer;");
                    style.append("}");
                }
            }
            // This rule comes after the global td rule that sets nowrap, and it allows text to
            // break even inside words.
            if(cell.isContentWrap()){
                style.append("."+ sc.getId()+" ." + cell.getCellName() + " {");
                style.append("white-space:normal;");
                style.append("word-wrap:break-word;");
                style.append("word-break:break-all;");
                style.append("}");
            }

            // Cells with a component get text-indent 0, which overrides the 5px indent from the
            // global td rule.
            if(cell.getCellComponent()!=null){
                style.append("."+ sc.getId()+" ." + cell.getCellName() + " {");
                style.append("text-indent:0px;");
                style.append("}");

            }
        }
        return style;
    }

}

/*
 * Writes a rule ".className{...}" for each class name in the table's CSS-name list that begins
 * with the sheet id and has declarations in the table's CSS-name map, in list order.
 */
package com.valdarex.tempo.bi.report.designer.stylebuilder;

import com.valdarex.tempo.bi.report.core.builder.Table;
import com.valdarex.tempo.bi.report.designer.model.SheetConfig;

import java.util.List;
import java.util.Map;

/**
 * 条件格式样式设置构造器（构造条件格式样式）
 */
public class ConditionStyleBuilder {
    private SheetConfig sc;
    private Table table;

    public ConditionStyleBuilder(SheetConfig sc, Table table){
        this.sc = sc;
        this.table = table;
    }

    public StringBuffer getStyleContent() {
        StringBuffer style = new StringBuffer();

        Map<String,String> cssNameMap = table.getCssNameMap();
        List<String> cssNameList = table.getCssNameList();
        // Returns an empty buffer when the map is missing or the list has no entries.
        if(cssNameMap==null || cssNameList.size() ==0){
            return style;
        }
        String tableId = sc.getId();
        for(int i = 0;i < cssNameList.size() ; i++ ){
            String className = cssNameList.get(i);
            if(className==null){
                continue;
            }
            // Names are matched by prefix only, so for sheet id t1 a name such as t1_a passes, and
            // so does t10_a.
            if(!className.startsWith(tableId) ){
                continue;
            }
            if(cssNameMap.get(className)!=null){
                style.append("."+className+"{");
                style.append(cssNameMap.get(className));
                style.append("}");
            }
        }
        return style;
    }
}

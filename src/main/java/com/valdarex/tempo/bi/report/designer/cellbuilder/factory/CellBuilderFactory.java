/*
 * Picks the cell builder for a cell configuration from its blank state and insert type. A new
 * builder instance is created on each call.
 */
package com.valdarex.tempo.bi.report.designer.cellbuilder.factory;

import com.valdarex.tempo.bi.report.designer.cellbuilder.BlankCellBuilder;
import com.valdarex.tempo.bi.report.designer.cellbuilder.ExprCellBuilder;
import com.valdarex.tempo.bi.report.designer.cellbuilder.FieldCellBuilder;
import com.valdarex.tempo.bi.report.designer.cellbuilder.TextCellBuilder;
import com.valdarex.tempo.bi.report.designer.model.CellConfig;
import com.valdarex.tempo.bi.report.designer.util.ReportBaseUtil;

public class CellBuilderFactory {
    public static CellBuilder getBuilder(CellConfig cellConfig){
        String cellInsertType = cellConfig.getCellInsertType();
        CellBuilder builder = null;
        // The blank check comes first, so a configuration judged blank gets the blank builder
        // whatever its insert type.
        if(ReportBaseUtil.isBlankCell(cellConfig)){
            builder = new BlankCellBuilder();
        }else if("field".equals(cellInsertType)){
            builder = new FieldCellBuilder();
        }else if("normalText".equals(cellInsertType) || cellInsertType == null){
            builder = new TextCellBuilder();
        }else if("expression".equals(cellInsertType)){
            builder = new ExprCellBuilder();
        }else {
            builder = new BlankCellBuilder();
        }
        return builder;
    }
}

/*
 * Builds an empty cell and gives it the shared name, position, parent, span and extend settings
 * from the cell configuration.
 */
package com.valdarex.tempo.bi.report.designer.cellbuilder;

import com.valdarex.tempo.bi.report.core.model.Cell;
import com.valdarex.tempo.bi.report.designer.cellbuilder.factory.CellBuilder;
import com.valdarex.tempo.bi.report.designer.model.CellConfig;
import com.valdarex.tempo.bi.report.designer.util.ReportBaseUtil;

import java.util.Map;

public class BlankCellBuilder extends CellBuilder{

    public Cell build(Map<String, Object> params) throws Exception {
        CellConfig cc =(CellConfig) params.get("cellConfig");
        // The blank cell gets no value or formatter, so only the settings copied by
        // buildPublicProperty distinguish it.
        Cell cell=ReportBaseUtil.createBlankCell();
        buildPublicProperty(cell, cc);
        return cell;
    }
}

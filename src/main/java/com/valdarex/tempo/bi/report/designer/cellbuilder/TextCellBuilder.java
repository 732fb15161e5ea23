/*
 * Builds a cell whose value is the configured plain text as a SimpleValue, plus the shared
 * properties from the configuration.
 */
package com.valdarex.tempo.bi.report.designer.cellbuilder;

import com.valdarex.tempo.bi.report.core.model.Cell;
import com.valdarex.tempo.bi.report.core.model.value.CellValue;
import com.valdarex.tempo.bi.report.core.model.value.SimpleValue;
import com.valdarex.tempo.bi.report.designer.cellbuilder.factory.CellBuilder;
import com.valdarex.tempo.bi.report.designer.model.CellConfig;

import java.util.Map;

public class TextCellBuilder extends CellBuilder{
    @Override
    public Cell build(Map<String, Object> params) throws Exception {
        CellConfig cc = (CellConfig)params.get("cellConfig");
        Cell cell=new Cell();
        // No formatter, condition formatter or range is set for text cells, unlike the field and
        // expression builders.
        CellValue value=new SimpleValue(cc.getNormalText());
        cell.setValue(value);
        buildPublicProperty(cell,cc);
        return cell;
    }
}

/*
 * Turns an expression cell configuration into a cell whose value is an ExpressionValue. The
 * configured expression is rewritten first by ExpressionUtil.dealExpression with the chart
 * parameters, then by dealHuanbi, dealTongbi and dealLeijia in that order. The result gets a
 * decimal formatter and an extend direction. build then adds the condition formatter, the shared
 * properties and the range on top.
 */
package com.valdarex.tempo.bi.report.designer.cellbuilder;

import com.valdarex.tempo.bi.report.core.exception.ReportParseException;
import com.valdarex.tempo.bi.report.core.model.Cell;
import com.valdarex.tempo.bi.report.core.model.format.DecimalFormator;
import com.valdarex.tempo.bi.report.core.model.value.ExpressionValue;
import com.valdarex.tempo.bi.report.designer.cellbuilder.factory.CellBuilder;
import com.valdarex.tempo.bi.report.designer.model.CellConfig;
import com.valdarex.tempo.bi.report.designer.util.ExpressionUtil;
import com.valdarex.tempo.bi.report.designer.util.ReportBaseUtil;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;

import java.util.HashMap;
import java.util.Map;

public class ExprCellBuilder extends CellBuilder {
    @Override
    public Cell build(Map<String, Object> params) throws ReportParseException {
        CellConfig cc =(CellConfig) params.get("cellConfig");
        ChartParams chartParams=(ChartParams) params.get("chartParams");
        // An empty or null expression yields a blank cell here, yet the steps below still apply
        // the condition formatter, the shared properties and the range to it.
        Cell cell = getFieldCellByExpression(cc,chartParams);
        
        setConditionFormatterToCell(cc.getCellConditionFormatter(), cell,chartParams);
        buildPublicProperty(cell,cc);
        cell.setRange(cc.getRange());
        return cell;
    }

    private Cell getFieldCellByExpression(CellConfig cc, ChartParams chartParams) throws ReportParseException {
        String expression=cc.getExpression();
        // Both null and the empty string count as "no expression"; a string of spaces does not and
        // goes on to be processed.
        if(expression==null||"".equals(expression)){
            return ReportBaseUtil.createBlankCell();
        }else{
            Cell cell = new Cell();
            Map<String, Object> params = new HashMap<String,Object>();
            params.put("chartParams",chartParams);
            // dealExpression runs before the three other rewrites, so they see its output, not the
            // raw configured text.
            expression = ExpressionUtil.dealExpression(expression,params);

            // Any exception from the three rewrites is rethrown as ReportParseException carrying
            // only the original message, so the stack trace of the cause is lost.
            try{
                expression=ExpressionUtil.dealHuanbi(expression);
                expression=ExpressionUtil.dealTongbi(expression);
                expression=ExpressionUtil.dealLeijia(expression);
            }catch (Exception e){
                throw new ReportParseException(e.getMessage());
            }

            DecimalFormator format=cc.getDecimalFormatter();
            // A missing formatter is replaced by a default DecimalFormator so that
            // prepareUdfFormat always gets a non-null argument.
            format=(format==null)?new DecimalFormator():format;
            cell.setFormator(this.prepareUdfFormat(format));
            ExpressionValue exprValue = new ExpressionValue(expression);
            cell.setValue(exprValue);
            String extendType = cc.getExtendType();
            Cell.EDIRECTION edirection= getFieldCellDirection(extendType);
            cell.setDirection(edirection);
            return cell;
        }
    }
}

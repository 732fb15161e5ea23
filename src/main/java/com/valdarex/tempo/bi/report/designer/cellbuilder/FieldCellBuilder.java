/*
 * Builds a data-bound cell for a configured dataset field. The column is looked up by the field
 * alias and wrapped in an expanding DataSetCell that carries its direction, formatter, sort, link
 * and drill settings. An optional condition filter is rewritten through ExpressionUtil and stored
 * as the cell's filter expression. Shared properties, condition formatting, page options and range
 * are applied afterwards.
 */
package com.valdarex.tempo.bi.report.designer.cellbuilder;

import com.valdarex.tempo.bi.report.core.model.Cell;
import com.valdarex.tempo.bi.report.core.model.DataSetCell;
import com.valdarex.tempo.bi.report.core.model.data.Column;
import com.valdarex.tempo.bi.report.core.model.data.DataSet;
import com.valdarex.tempo.bi.report.designer.cellbuilder.factory.CellBuilder;
import com.valdarex.tempo.bi.report.designer.model.CellConfig;
import com.valdarex.tempo.bi.report.designer.util.ExpressionUtil;
import com.valdarex.tempo.bi.report.designer.util.ReportBaseUtil;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;

import java.util.HashMap;
import java.util.Map;

public class FieldCellBuilder extends CellBuilder {



    public Cell build(Map<String, Object> params) throws Exception {
        DataSet dataSet = (DataSet) params.get("dataSet");
        CellConfig cellConfig =(CellConfig) params.get("cellConfig");
        ChartParams chartParams=(ChartParams) params.get("chartParams");

        Cell cell = getFieldCell(dataSet,cellConfig);
        // When a condition filter is set, chartParams and its data source model must be non-null,
        // since the data source code is read from them.
        if(cellConfig.getCellConditionFilter()!=null){
            Map<String, Object> paramTmp = new HashMap<String, Object>();
            paramTmp.put("chartParams",chartParams);
            paramTmp.put("dataSourceCode",chartParams.getDataSourceModel().getCode());
            // The filter object is turned into text with toString and then rewritten with both the
            // chart parameters and the data source code before it is stored.
            String exp = cellConfig.getCellConditionFilter().toString();
            exp=ExpressionUtil.dealExpression(exp,paramTmp);
            cell.setFilterExpr(exp);
        }


        buildPublicProperty(cell,cellConfig);

        setConditionFormatterToCell(cellConfig.getCellConditionFormatter(), cell,chartParams);

        //下钻单元格页签设置
        cell.setPageOpt(cellConfig.getPageOpt());
        cell.setRange(cellConfig.getRange());
        return cell;
    }

    private Cell getFieldCell(DataSet dataset, CellConfig cc) throws Exception {
        String extendType = cc.getExtendType();
        // The column is found by the alias of the configured field, so the field info must be
        // present and its alias must match a column name in the dataset.
        Column column= ReportBaseUtil.getColumnByColName(dataset, cc.getFieldInfo().getAlias());
        Cell.EDIRECTION edirection= getFieldCellDirection(extendType);
        DataSetCell dsc=ReportBaseUtil.creatExpandDCell(dataset,column,cc,edirection);

        // setFormatter only replaces the formatter for aggregated cells; for other aggregation
        // types the cell keeps whatever formatter creatExpandDCell gave it.
        setFormatter(cc,dsc);
        dsc.setSortOpt(cc.getSortOpt());

        //链接
        dsc.setCellLink(cc.getCellLink());
        //下钻
        dsc.setCellDrill(cc.getCellDrill());
        return dsc;
    }

}

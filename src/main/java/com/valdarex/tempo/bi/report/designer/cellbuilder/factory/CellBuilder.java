/*
 * Base builder with shared helpers for the cell builders. Subclasses override build, read what
 * they need from the params map and call these helpers. buildPublicProperty copies name, position,
 * parents, spans and extend flags. setConditionFormatterToCell rewrites condition expressions.
 * getFieldCellDirection maps the extend type to a direction. setFormatter and prepareUdfFormat
 * turn a user-defined scale and unit setting into cumulative scale and unit lists on the
 * DecimalFormator.
 */
package com.valdarex.tempo.bi.report.designer.cellbuilder.factory;

import com.valdarex.tempo.bi.report.core.builder.agg.EAGGTYPE;
import com.valdarex.tempo.bi.report.core.model.Cell;
import com.valdarex.tempo.bi.report.core.model.DataSetCell;
import com.valdarex.tempo.bi.report.core.model.format.DecimalFormator;
import com.valdarex.tempo.bi.report.designer.model.CellConfig;
import com.valdarex.tempo.bi.report.designer.model.CellExtend;
import com.valdarex.tempo.bi.report.designer.model.condition.CellConditionFormatter;
import com.valdarex.tempo.bi.report.designer.model.condition.ConditionFormatter;
import com.valdarex.tempo.bi.report.designer.model.condition.ConditionFormatterItem;
import com.valdarex.tempo.bi.report.designer.util.ExpressionUtil;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class CellBuilder {

    /**
     * The default build ignores its params and returns a bare Cell; only the subclasses chosen by
     * CellBuilderFactory fill it in.
     */
    public Cell build(Map<String, Object> params) throws Exception {
    	return new Cell();
    }

    public void buildPublicProperty(Cell cell,CellConfig cc) {
        cell.setName(cc.getCellName());
        cell.setSheetColIdx(cc.getCnum());
        cell.setSheetRowIdx(cc.getRnum());
        cell.setCellComponent(cc.getCellComponent());
        // A parent is only attached when its name is non-blank and differs from the cell's own
        // name. The parent is a placeholder Cell holding just that name, so it can be resolved to
        // a real cell by name later.
        if (!StringUtils.isBlank(cc.getTopParentName()) && !cc.getTopParentName().equals(cell.getName())) {
            Cell parentTop = new Cell();
            parentTop.setName(cc.getTopParentName());
            cell.setTopParentCell(parentTop);
        }
        if (!StringUtils.isBlank(cc.getLeftParentName()) && !cc.getLeftParentName().equals(cell.getName())) {
            Cell parentLeft = new Cell();
            parentLeft.setName(cc.getLeftParentName());
            cell.setLeftParentCell(parentLeft);
        }
        cell.setRowSpan(cc.getRowspan());
        cell.setCosSpan(cc.getColspan());


        //扩展属性
        CellExtend cellExtend=cc.getCellExtend();
        // With no extend settings, a default CellExtend supplies the three extend flags.
        cellExtend=cellExtend==null?new CellExtend():cellExtend;
        cell.setUseExtend(cellExtend.getUseExtend());
        cell.setExtendHori(cellExtend.getExtendHori());
        cell.setExtendVet(cellExtend.getExtendVet());
    }

    public void setConditionFormatterToCell(CellConditionFormatter cellConditionFormatter, Cell cell,ChartParams chartParams) {
        // Nothing happens when the formatter or its item list is null or empty, and in that case
        // no cell formatter is set.
        if (cellConditionFormatter != null&&cellConditionFormatter.getConditionFormatterItem()!=null&& cellConditionFormatter.getConditionFormatterItem().size()>0) {
            List<ConditionFormatterItem> cfis = cellConditionFormatter.getConditionFormatterItem();
            Map<String, Object> params = new HashMap<>();
            params.put("chartParams",chartParams);

            for(ConditionFormatterItem cfi:cfis) {
                List<ConditionFormatter> cfs = cfi.getConditionFormatter();
                for(ConditionFormatter cf:cfs) {
                    String expression=cf.getExpressionContent();
                    // The expressions are rewritten in place on the configuration's own
                    // ConditionFormatter objects, and that same formatter object is then attached
                    // to the cell.
                    expression =  ExpressionUtil.dealExpression(expression,params);
                    cf.setExpressionContent(expression);
                }
            }
            cell.setCellFormatter(cellConditionFormatter);
        }
    }

    /**
     * Only "none" and "down" are recognized; null or any other value, such as "right", gives
     * RIGHT.
     */
    public Cell.EDIRECTION getFieldCellDirection(String extendType) {
        Cell.EDIRECTION edirection=Cell.EDIRECTION.RIGHT;
        if ("none".equals(extendType)) {
            edirection=Cell.EDIRECTION.NONE;
        }else if("down".equals(extendType)){
            edirection=Cell.EDIRECTION.DOWN;
        }
        return edirection;
    }

    public void setFormatter(CellConfig cc,DataSetCell dsc) {


        EAGGTYPE aggType=dsc.getAggType();
        // Only these six aggregation types get a decimal formatter; cells without aggregation keep
        // their existing formatter.
        if (aggType == EAGGTYPE.AVG ||
                aggType == EAGGTYPE.SUM ||
                aggType == EAGGTYPE.MAX ||
                aggType == EAGGTYPE.MIN ||
                aggType == EAGGTYPE.COUNT ||
                aggType == EAGGTYPE.UNIQUECOUNT) {
            DecimalFormator format=cc.getDecimalFormatter();
            if(format==null){
                format=new DecimalFormator();
            }

            dsc.setFormator(this.prepareUdfFormat(format));
        }
    }

    /**
     * 前台使用自定义格式化处理，转化这里的参数为临时参数
     * @param format
     * @return
     */
    public DecimalFormator prepareUdfFormat(DecimalFormator format){
        // When the user-defined format is disabled, the formatter is returned untouched and its
        // udf lists and valid flag are not set.
        if(!format.getUdfEnable()){
            return format;
        }
        String scales=format.getUdfScale();
        String unit=format.getUdfUnit();
        // When neither scale nor unit is configured, the defaults give scales of 1000, 1000 and
        // 1000 with units K, M and B.
        if(StringUtils.isEmpty(scales) && StringUtils.isEmpty(unit)){
            scales="1000,1000,1000";
            unit="K,M,B";
        }

        // With units but no scales, only the first unit is kept; for example "K,M" becomes "K",
        // which is then prepended to the suffix.
        if(StringUtils.isEmpty(scales) && unit!=null){//仅配置单位的
           unit=unit.split(",")[0];
        }

        // This branch is reached only with a non-empty unit, because empty scales with an empty
        // unit were already replaced by the defaults.
        if(StringUtils.isEmpty(scales)){
            format.setSuffix(unit+format.getSuffix());
            return format;
        }

        String[] tmpScales=scales.split(",");
        Boolean valid=true;
        List<String> udfUnitList=this.getUnitList(format,unit);
        List<Float> udfScaleList=new ArrayList<Float>();

        // A parse failure sets valid to false, and the check at the top of the next pass returns
        // the invalid format. A failure on the last entry is caught by the check after the loop
        // instead.
        for(int i=0;i<tmpScales.length;i++){
            if(!valid){
                format.setUdfFormatValid(false);
                return format;
            }

            // Empty entries are skipped, so "1000,,1000" yields the same scales as "1000,1000".
            if(StringUtils.isEmpty(tmpScales[i])){//如果数字为空则继续循环
                continue;
            }

            // The number of scales taken is capped at the number of units; for example, scales
            // "10,100,1000" with units "K,M" stop after two. With a null unit the unit list is
            // empty, so the loop stops at once and the format ends up invalid.
            if(udfScaleList.size()==udfUnitList.size()){//刻度与单位数量一致
                break;
            }

            try{
                float s=Float.parseFloat(tmpScales[i]);
                if(s<=0){
                    format.setUdfFormatValid(false);
                    return format;
                }

                // Each scale is cumulative, meaning the parsed factor times the previous product.
                // With the defaults, 1000, 1000, 1000 becomes 1000, 1000000 and 1000000000.
                if(udfScaleList.size()==0){
                    udfScaleList.add(s);
                }else{
                    float preScale=udfScaleList.get(udfScaleList.size()-1);
                    udfScaleList.add(s*preScale);
                }
            }catch (Exception e){
                valid=false;
            }
        }

        // If a scale could not be parsed or no usable scale was parsed, the format is marked invalid.
        if(!valid || udfScaleList.size()==0){
            format.setUdfFormatValid(false);
            return format;
        }

        format.setUdfFormatValid(true);
        format.setUdfUnitList(udfUnitList);
        format.setUdfScaleList(udfScaleList);
        return format;
    }

    /*
    获取显示单位列表
     */
    private List<String> getUnitList(DecimalFormator format,String unit){
        // A null unit gives an empty list. The entries are split on commas and kept in order,
        // without trimming.
        String[] tmpUnit=unit==null?new String[0]:unit.split(",");
        List<String> udfUnitList=new ArrayList<String>();
        for(int i=0;i<tmpUnit.length;i++){
            udfUnitList.add(tmpUnit[i]);
        }
        return udfUnitList;
    }
}

/*
 * Base for user-defined functions: default invoke methods, area-type and grouping-mode constants,
 * and helpers for missing markers and zero values. A subclass overrides whichever invoke form it
 * needs; getFunctionName stays abstract.
 */
package com.valdarex.tempo.udf.function;

import com.valdarex.tempo.udf.context.IUDFContext;
import com.valdarex.tempo.udf.exception.UDFException;
import com.valdarex.tempo.udf.model.UDFExpr;

public abstract class BaseFunction implements IFunction{

    public static final String DIMENSION = "dimension";
    public static final String MEASURE = "measure";
    public static final String LEGEND = "legend";

    /*累计分组依据*/
    public static final String ACCORDINGTO_GROUP_INNER = "GROUP_INNER";
    public static final String ACCORDINGTO_GROUP_AMONG = "GROUP_AMONG";
    public static final String ACCORDINGTO_CATEGORY = "CATEGORY";

    /**
     * Null marker returned for a value that cannot be computed.
     */
    public final static String INVALID_VALUE = null;

    @Override
    public Object invoke(IUDFContext context, UDFExpr epxr) throws UDFException {
        return invoke(epxr);
    }

    @Override
    public Object invoke(UDFExpr epxr) throws UDFException {
        return null;
    }

    /**
     * 字段是否为空或空字符串，否则返回false
     * @param colVal
     * @return
     */
    public boolean isNullOrBlank(Object colVal){
        if(colVal==null)
            return true;
        if("".equals(colVal.toString()))
            return true;
        if("<Blank>".equals(colVal.toString()))
            return true;
        if("<NULL>".equals(colVal.toString()))
            return true;
        return false;
    }

    /**
     * 是否为0，目前主要数字字符串情况
     * @param numStr
     * @return
     */
    public boolean isZore(Object numStr){
        double zore = 0;
        // Throws NumberFormatException for non-numeric text; "0.0" and "-0" both count as zero.
        if(zore == Double.parseDouble(numStr.toString()))
            return true;
        return false;
    }
}

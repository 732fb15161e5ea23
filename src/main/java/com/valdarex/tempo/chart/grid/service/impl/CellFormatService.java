/*
 * Supplies jxl cell formats for Excel export. Number formats are built from a measure's format
 * options and cached on the instance, one per format string. A single wrap format is created
 * lazily and shared by the whole class.
 */
package com.valdarex.tempo.chart.grid.service.impl;

import com.valdarex.tempo.chart.grid.bean.MeasureFormatOption;

import java.util.HashMap;
import java.util.Map;

import jxl.write.NumberFormat;
import jxl.write.WritableCellFormat;
import jxl.write.WriteException;

public class CellFormatService {
    /**
     * 数字格式表
     */
    private Map<String, WritableCellFormat> celFormat = new HashMap<String, WritableCellFormat>();

    private static WritableCellFormat noWrapCellFormat = null;

    /**
     * 
     * 描述: 根据用户选择数字类型获取对应的数字格式
     * 方法名: getNumCellFormatByText
     */
    public WritableCellFormat getNumCellFormatByText(MeasureFormatOption formatOpt) {
        // Option sets that produce the same format text share one WritableCellFormat, so the
        // format is built only on the first request for that text.
        String formatText = GridUtils.buildNumberFormatStr(formatOpt);
        WritableCellFormat numCellFormat = null;
        if (!celFormat.containsKey(formatText)) {
            NumberFormat nf = new NumberFormat(formatText);
            numCellFormat = new WritableCellFormat(nf);
            celFormat.put(formatText, numCellFormat);
        } else {
            numCellFormat = celFormat.get(formatText);
        }
        return numCellFormat;
    }

    /**
     * 单元格wrap样式
     */
    public static WritableCellFormat getNoWrapCellFormat() {
        // The static format is created on first use and then shared by every caller. If setWrap
        // throws, the stack trace is printed and the format is still kept and returned without
        // wrapping.
        if (noWrapCellFormat == null) {
            noWrapCellFormat = new WritableCellFormat();
            try {
                noWrapCellFormat.setWrap(true);
            } catch (WriteException e) {
                e.printStackTrace();
            }

        }
        return noWrapCellFormat;
    }
}

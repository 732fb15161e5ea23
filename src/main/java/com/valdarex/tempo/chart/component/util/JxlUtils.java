package com.valdarex.tempo.chart.component.util;

import jxl.format.Colour;

/**
 * jxl 导出 Excel 的公共设置.
 */
public class JxlUtils {

	/**
	 * 可在工作簿中重新定义 RGB 的颜色: 调色板中图表填充与线条用的 16 个位置(下标 24-39, jxl 把其中一个拼作 TURQOISE2), 单元格默认格式不用它们,
	 * 导出时按出现顺序把页面上的颜色依次写入这些位置.
	 */
	public static final Colour[] JXL_CAN_CUSTOM_COLOUR = { Colour.PERIWINKLE, Colour.PLUM2, Colour.IVORY,
			Colour.LIGHT_TURQUOISE2, Colour.DARK_PURPLE, Colour.CORAL, Colour.OCEAN_BLUE, Colour.ICE_BLUE,
			Colour.DARK_BLUE2, Colour.PINK2, Colour.YELLOW2, Colour.TURQOISE2, Colour.VIOLET2, Colour.DARK_RED2,
			Colour.TEAL2, Colour.BLUE2 };
}

/*
 * Maps report style values (alignment strings and RGB triples) to jxl formatting constants.
 */
package com.valdarex.tempo.chart.report.util;

import jxl.format.Alignment;
import jxl.format.Colour;
import jxl.format.RGB;
import jxl.format.VerticalAlignment;

import org.apache.commons.lang3.StringUtils;

/**
 * 格式转换util
 */
public class ReportStyleConvertUtil {

    /**
     * Case-insensitive; null or any unknown value gives LEFT.
     */
    public static Alignment convertTextAlign(String align) {
        if (StringUtils.equalsIgnoreCase(align, "center")) {
            return Alignment.CENTRE;
        }
        if (StringUtils.equalsIgnoreCase(align, "right")) {
            return Alignment.RIGHT;
        }
        return Alignment.LEFT;
    }

    /**
     * Case-insensitive; anything other than top or bottom, including null, gives CENTRE.
     */
    public static VerticalAlignment convertVerticalAlign(String verticalAlign) {
        if (StringUtils.equalsIgnoreCase(verticalAlign, "top")) {
            return VerticalAlignment.TOP;
        }
        if (StringUtils.equalsIgnoreCase(verticalAlign, "bottom")) {
            return VerticalAlignment.BOTTOM;
        }
        return VerticalAlignment.CENTRE;
    }

    /**
     * Picks the palette colour with the smallest sum of absolute channel differences; for example,
     * (10,20,30) is 60 away from (0,0,0). Ties keep the earlier colour, and if no colour comes
     * within 254 the first palette entry is returned. rgbArr must hold at least three integer
     * strings.
     */
    public static Colour convetJsonColor(String[] rgbArr) {
        Colour[] colours = Colour.getAllColours();
        int index = 0;
        int mixFix = 255;
        int coloursLength[] = new int[colours.length];

        for (int i = 0; i < colours.length; i++) {
            RGB rgb = colours[i].getDefaultRGB();
            coloursLength[i] = Math.abs(rgb.getRed() - Integer.parseInt(rgbArr[0]))
                    + Math.abs(rgb.getGreen() - Integer.parseInt(rgbArr[1])) + Math.abs(rgb.getBlue() - Integer.parseInt(rgbArr[2]));
            if (coloursLength[i] < mixFix) {
                mixFix = coloursLength[i];
                index = i;
            }
        }
        return colours[index];
    }
}

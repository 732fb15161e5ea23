/*
 * Holds the number display settings for one measure: whether it is shown, zero padding, the fixed
 * number of decimals, prefix and suffix text, and a thousands separator. It is carried inside
 * MeasureFormatOption.
 */
package com.valdarex.tempo.chart.grid.bean;

public class DataFormat {

    /**
     * Defaults: shown, no zero fill, two decimals, empty prefix and suffix, and no thousands
     * separator. The fields are boxed, so a setter can store null and the getter returns it as is.
     */
    private Boolean show = true;

    private Boolean fillzero = false;

    private Integer fixnumber = 2;

    private String prefix = "";

    private String suffix = "";

    private Boolean thousandsplitchar = false;

    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }

    public Boolean getFillzero() {
        return fillzero;
    }

    public void setFillzero(Boolean fillzero) {
        this.fillzero = fillzero;
    }

    public Integer getFixnumber() {
        return fixnumber;
    }

    public void setFixnumber(Integer fixnumber) {
        this.fixnumber = fixnumber;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public Boolean getThousandsplitchar() {
        return thousandsplitchar;
    }

    public void setThousandsplitchar(Boolean thousandsplitchar) {
        this.thousandsplitchar = thousandsplitchar;
    }

}

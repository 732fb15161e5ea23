/*
 * Holds custom scale and unit text for a measure, plus a show flag that defaults to false. It is
 * used as the selfDataFormat part of MeasureFormatOption.
 */
package com.valdarex.tempo.chart.grid.bean;

public class SelfDataFormat {

    private Boolean show = false;

    /**
     * selfscale and selfunit have no defaults and start as null.
     */
    private String selfscale;

    private String selfunit;

    public Boolean getShow() {
        return show;
    }

    public void setShow(Boolean show) {
        this.show = show;
    }

    public String getSelfscale() {
        return selfscale;
    }

    public void setSelfscale(String selfscale) {
        this.selfscale = selfscale;
    }

    public String getSelfunit() {
        return selfunit;
    }

    public void setSelfunit(String selfunit) {
        this.selfunit = selfunit;
    }
}

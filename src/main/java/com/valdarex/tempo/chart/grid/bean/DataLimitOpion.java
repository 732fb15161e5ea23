/*
 * Pairs an on/off switch for limiting data with a maximum value. Both stay null with the
 * no-argument constructor, or are set together through the two-argument one.
 */
package com.valdarex.tempo.chart.grid.bean;

public class DataLimitOpion {
        /**
         * These fields are package-private, so classes in this package can read them directly
         * without the getters.
         */
        Boolean  dataLimitEnable;
        Integer dataLimitMax;

    public DataLimitOpion(){}

    public DataLimitOpion(Boolean dataLimitEnable,Integer dataLimitMax){
        this.dataLimitEnable=dataLimitEnable;
        this.dataLimitMax=dataLimitMax;
    }

    public Boolean getDataLimitEnable() {
        return dataLimitEnable;
    }

    public void setDataLimitEnable(Boolean dataLimitEnable) {
        this.dataLimitEnable = dataLimitEnable;
    }

    public Integer getDataLimitMax() {
        return dataLimitMax;
    }

    public void setDataLimitMax(Integer dataLimitMax) {
        this.dataLimitMax = dataLimitMax;
    }
}

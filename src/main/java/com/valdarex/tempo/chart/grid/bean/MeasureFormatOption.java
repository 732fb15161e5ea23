/*
 * Describes how one chart column is formatted: its alias, area type, field id, a standard
 * DataFormat and a SelfDataFormat. CellFormatService passes it to GridUtils.buildNumberFormatStr
 * and caches a cell format for each resulting format string.
 */
package com.valdarex.tempo.chart.grid.bean;

public class MeasureFormatOption {

    private String aliasName;

    private String areaType;

    private String fid;

    /**
     * Both nested format objects start as null and nothing here creates them, so code that reads
     * them must handle null.
     */
    private DataFormat dataFormat;

    private SelfDataFormat selfDataFormat;

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getAreaType() {
        return areaType;
    }

    public void setAreaType(String areaType) {
        this.areaType = areaType;
    }

    public String getFid() {
        return fid;
    }

    public void setFid(String fid) {
        this.fid = fid;
    }

    public DataFormat getDataFormat() {
        return dataFormat;
    }

    public void setDataFormat(DataFormat dataFormat) {
        this.dataFormat = dataFormat;
    }

    public SelfDataFormat getSelfDataFormat() {
        return selfDataFormat;
    }

    public void setSelfDataFormat(SelfDataFormat selfDataFormat) {
        this.selfDataFormat = selfDataFormat;
    }
}

/*
 * Mutable holder for the three things a function call reads: the result data, the scene column
 * list and the chart type string. Each field is stored as given and returned unchanged, with no
 * copying or checks, so a function that changes the returned list or data changes what this
 * context holds.
 */
package com.valdarex.tempo.udf.context.impl;

import com.valdarex.tempo.udf.context.IUDFContext;
import com.valdarex.tempo.udf.context.IUDFDataResultContext;
import com.valdarex.tempo.udf.context.model.UDFSceneColumn;

import java.util.List;

public class UDFContext implements IUDFContext{

    private IUDFDataResultContext dataResultContext;
    private List<UDFSceneColumn> sceneColumnContext;

    private String chartNodeType;

    public UDFContext(){}

    /**
     * Leaves the chart type null; it must be set separately for functions that tell chart kinds
     * apart.
     */
    public UDFContext(IUDFDataResultContext dataResultContext, List<UDFSceneColumn> sceneColumnContext){
        this.dataResultContext = dataResultContext;
        this.sceneColumnContext = sceneColumnContext;
    }

    @Override
    public IUDFDataResultContext getDataResultContext() {
        return dataResultContext;
    }

    @Override
    public void setDataResultContext(UDFDataResultContext dataResultContext) {
        this.dataResultContext = dataResultContext;
    }

    @Override
    public List<UDFSceneColumn> getSceneColumnContext() {
        return sceneColumnContext;
    }

    @Override
    public void setSceneColumnContext(List<UDFSceneColumn> sceneColumnContext) {
        this.sceneColumnContext = sceneColumnContext;
    }

    @Override
    public String getChartNodeType() {
        return chartNodeType;
    }

    @Override
    public void setChartNodeType(String chartNodeType) {
        this.chartNodeType = chartNodeType;
    }
}

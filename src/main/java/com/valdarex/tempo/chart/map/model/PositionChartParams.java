/*
 * Chart parameter bean that adds a single map configuration, read and set through a plain getter
 * and setter, to the shared chart parameters.
 */
package com.valdarex.tempo.chart.map.model;

import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;

/**
 * 图形属性描述类
 */
public class PositionChartParams extends ChartParams {
    private static final long serialVersionUID = 1L;

    private MapConfig mapConfig;

    public MapConfig getMapConfig() {
        return mapConfig;
    }

    public void setMapConfig(MapConfig mapConfig) {
        this.mapConfig = mapConfig;
    }

}

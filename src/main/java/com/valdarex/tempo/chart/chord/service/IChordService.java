package com.valdarex.tempo.chart.chord.service;

import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;

/**
 * @description chord图的业务逻辑处理接口
 */

public interface IChordService {
    /**
     * @description 用于获取数据
     */
    public ChartDataResult getData(ChartParams chartParams, Object userParams);
}

/*
 * Serves imgmap chart data in two steps. It runs the inherited queryDataFrame with the caller's
 * limit, then hands that result to cutIfOverLength. Alongside it goes the localized
 * "imgmap.showMaxData" text, formatted with the same limit by fmtMsg.
 */
package com.valdarex.tempo.chart.imgmap.service.impl;

import com.valdarex.tempo.chart.component.bean.ChartLimitBean;
import com.valdarex.tempo.chart.component.service.impl.ChartBaseService;
import com.valdarex.tempo.chart.imgmap.service.IImgmapService;
import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.dataset.utils.ChartDataResult;
import com.valdarex.tempo.utils.I18nUtils;

import org.springframework.stereotype.Service;

/***
 * 地图报表service
 */
@Service
public class ImgmapService extends ChartBaseService implements IImgmapService {

    /***
     * 获取数据
     * 
     * @param chartParams
     * @param userParams
     * @param limit
     * @return
     */
	@Override
    public ChartDataResult getData(ChartParams chartParams, Object userParams, ChartLimitBean limit) {
        //查询后台数据
    	ChartDataResult dataResult = super.queryDataFrame(chartParams, limit);
        // 将超过查询数据限制的数据剔除
        super.cutIfOverLength(dataResult, limit,super.fmtMsg(I18nUtils.getMessage("imgmap.showMaxData"), limit));
        // The object returned by queryDataFrame is returned as is. Any cut made by cutIfOverLength
        // shows here only if it changed that object in place.
        return dataResult;
    }

}

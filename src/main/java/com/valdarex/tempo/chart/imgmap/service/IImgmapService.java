package com.valdarex.tempo.chart.imgmap.service;

/**
 * 地图报表service
 */
public interface IImgmapService {

}

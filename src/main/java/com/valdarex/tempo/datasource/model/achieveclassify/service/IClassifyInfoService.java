package com.valdarex.tempo.datasource.model.achieveclassify.service;

/**
 * 成果归类的服务(门户的成果树由 IOutLookTreeService 读取).
 */
public interface IClassifyInfoService {
}

/*
 * Defines the map-data operations keyed by a map type: listing map plugins with localized text,
 * finding region nodes by code path from a map's root, filling node names into nested rule data,
 * and copying each level's node configurations up to a chosen level. Only the two request-taking
 * methods declare checked exceptions.
 */
package com.valdarex.tempo.mapdata.service;

import com.valdarex.tempo.mapdata.model.MapElementModel;
import com.valdarex.tempo.mapdata.model.MapModel;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public interface IMapDataService {

    /**
     * 获取地图组件列表
     */
    List<MapModel> getMapPlugin(HttpServletRequest request) throws Exception;

    /**
     * 按编码路径获取上级地域节点
     */
    Map<String, Object> getParentPositions(HttpServletRequest request, String mapType, List<String> pcodesArray) throws Exception;

    /**
     * 更新规则数据中地域位置的名称
     */
    void updateRulePositionName(Map<String, Object> ruleData, String mapType, List<String> baseLevels);

    /**
     * 按编码路径获取节点
     */
    MapElementModel getMapData(String mapType, List<String> codePath);

    /**
     * 获取地图的根节点
     */
    MapElementModel getTopMapData(String mapType);

    /**
     * 获取各层级节点的基础配置，直到指定的最后层级
     */
    Map<String, Map<String, MapElementModel>> getElementAbstractConfigs(String mapType, List<String> levelNames);
}

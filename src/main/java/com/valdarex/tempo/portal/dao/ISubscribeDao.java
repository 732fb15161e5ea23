package com.valdarex.tempo.portal.dao;

import com.valdarex.tempo.portal.model.SubscribeModel;

import java.util.List;
import java.util.Map;

public interface ISubscribeDao{

    /**
     * Returns whether the subscription was stored.
     */
    boolean save(SubscribeModel subscribe);

    /**
     * 功能描述: 根据当前用户ID，查询其对应的订阅。
     * @param userId
     * @return : java.util.List<com.valdarex.tempo.portal.model.SubscribeModel>
     */
    List<SubscribeModel> listByUserId(String userId);

    /**
     * 功能描述: 根据当前资源ID，查询其对应的的收藏目录.
     * @param userId, code
     * @return : com.valdarex.tempo.portal.model.SubscribeModel
     */
    SubscribeModel searchBycode(String userId, String code);

    /**
    * 功能描述: 根据当前资源ID，保存其对应的的资源状态.
    * @param resourceId, status, flag, type
    * @return : java.lang.Boolean
    */
    Boolean saveSubscribeBycode(String resourceId, String status, String flag, String type, String s);

    /**
     * 功能描述: 获取所有的目录或是场景或报告.
     * @param userId
     * @return : java.util.List<com.valdarex.tempo.portal.model.SubscribeModel>
     */
    List<SubscribeModel> listCollectByUserId(String userId);
    /**
     * 功能描述: 获取所有的分析成果.
     * @param userId, orgId
     * @return : java.util.List<java.util.Map<String,Object>>
     */
    List<Map<String,Object>> listCollectResourceByUserId(String userId, String orgId);
}

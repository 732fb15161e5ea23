package com.valdarex.tempo.portal.dao;

import com.valdarex.tempo.datasource.model.achieveclassify.model.ClassifyInfo;
import com.valdarex.tempo.organization.model.TempoAssign;
import com.valdarex.tempo.portal.model.PortalModel;
import com.valdarex.tempo.user.model.User;

import java.util.List;

/**
 * Mobile portal queries. The lists returned are filtered to resources that have a mobile runtime
 * variant.
 */
public interface IMobilePortalDao {

    /**
     *功能描述: 根据用户ID，查询其对应的分析成果
     * @param userId ,code
     * @return : java.util.List<com.valdarex.tempo.organization.model.TempoAssign>
     */
    List<TempoAssign> listResourceByUserInfo(String userId, String code);

    /**
     * 功能描述: 获取是当前文件夹下的分析成果.
     * @param folderId
     * @return : List<ClassifyInfo>
     */
    List<ClassifyInfo> listAchieveResource(String folderId);

    /** 获取用户权限内的所有分析成果
     * @param currentUser, originId
     * @return : List<PortalModel>
     */
    List<PortalModel> listAllAchieveByUser(User currentUser, String originId);
}

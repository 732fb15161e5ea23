package com.valdarex.tempo.portal.dao;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.organization.model.TempoAssign;
import com.valdarex.tempo.portal.model.ClassifyInfoResource;

import java.util.List;

/**
 * Queries behind the outlook-style tree: user assignments, child directories, organisation users,
 * and all achievements with their directories.
 */
public interface IOutLookTree {

    /**
     * 功能描述: 根据用户ID，查询其对应的分析成果
     *
     * @param parentId
     * @return : java.util.List<com.valdarex.tempo.organization.model.TempoAssign>
     */
    List<TempoAssign> getUrlByUserId(String parentId, String code);

    /**
     * 功能描述: 返回对应父节点的子目录.
     *
     * @param parentId
     * @return : java.util.List<com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource>
     */
    List<RuntimeResource> getSubCollect(String parentId);


    /**
     * 功能描述: 返回对应父节点的子目录.
     *
     * @param parentId
     * @return : java.util.List<com.valdarex.tempo.portal.model.ClassifyInfoResource>
     */
    List<ClassifyInfoResource> listSubCollect(String parentId);

    /**
     * 功能描述: 返回对应父节点的子目录.
     *
     * @param parentId
     * @return : java.util.List<com.valdarex.tempo.portal.model.ClassifyInfoResource>
     */
    List<ClassifyInfoResource> listSubCollect(String parentId, String orgId);

    /**
     * 功能描述: 根据code获取用户信息.
     *
     * @param code
     * @return : com.valdarex.tempo.organization.model.OrgUser
     */
    OrgUser getOrgUser(String code);


    /**
     * 功能描述: 获取所有分析成果、目录.
     *
     * @return : java.util.List<com.valdarex.tempo.portal.model.ClassifyInfoResource>
     */
    List<ClassifyInfoResource> listClassifyInfoResource();

    /**
     * 功能描述: 获取所属用户的分析成果、目录（包含收藏的资源）.
     *
     * @param code
     * @return : java.util.List<com.valdarex.tempo.portal.model.ClassifyInfoResource>
     */
    List<ClassifyInfoResource> listClassifyInfoResource(String code);

}

package com.valdarex.tempo.designer.mine.dao;

import com.valdarex.tempo.designer.mine.model.MineResource;

import java.util.List;

/**
 * Persistence of mine resources, removable or listable by flow or theme id.
 */
public interface IMineResourceDao {

    /**
     * 保存资源
     * @param resource
     */
    MineResource save(MineResource resource) ;

    /**
     * 根据流程id删除资源
     * @param id
     */
    void removeByFlowId(String id);

    /**
     * 修改资源
     * @param resource
     */
    MineResource update(MineResource resource) ;

    /**
     * 根据id查询资源对象
     * @param id
     */
    MineResource get(String id);

    /**
     * 根据主题级id删除子资源
     * @param id
     */
    void removeByThemeId(String id);

    /**
     * 根据主题id查询子资源
     * @param id
     */
    List<MineResource> listByThemeId(String id);
}

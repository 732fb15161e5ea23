/*
 * Declares data access for user-defined node models: paged GridView listings (all, by type,
 * awaiting approval), lookups by node id, insert-or-update, status and approval changes, removal,
 * and listing published models.
 */
package com.valdarex.tempo.designer.mine.dao;

import com.valdarex.tempo.designer.mine.model.UserDefinedModel;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;

public interface IMineUserDefinedDao {
    GridView select(PageAble pageable);

    GridView select(String type, PageAble pageable);

    List<UserDefinedModel> selectNode();

    UserDefinedModel selectOne(String nodeId);

    int insertOrUpdate(UserDefinedModel model);

    UserDefinedModel selectModelIcon(String nodeId);

    void remove(String nodeId);

    UserDefinedModel select(String nodeId);

    int updateStatus(String username, String status, String nodeId);
    
    void approve(String nodeId);
    
    GridView selectApprove(PageAble pageable);

	List<UserDefinedModel> listPublished(boolean indexDatabase);
}

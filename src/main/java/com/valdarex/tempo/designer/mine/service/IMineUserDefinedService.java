/*
 * Store for user-defined algorithm models: paged grids, lookup by id, name or icon file, insert or
 * update, status changes, approval and a list of the published models.
 */
package com.valdarex.tempo.designer.mine.service;

import com.valdarex.tempo.designer.mine.model.UserDefinedModel;
import com.valdarex.tempo.jpa.web.GridView;

import java.util.List;
import java.util.Map;

public interface IMineUserDefinedService {
    GridView select(Map<String, Object> param);

    /**
     * UserDefinedAlgListener uses this to load the model named in each Redis message.
     */
    UserDefinedModel selectOne(String id);

    int insertOrUpdate(UserDefinedModel model);

    UserDefinedModel selectModelIcon(String iconFile);

    void remove(String id);

    UserDefinedModel select(String name);

    int updateStatus(String id, String status, String message);

    boolean isExist(String id);

    GridView selectApprove(Map<String, Object> param);

    void approve(String id);

    List<UserDefinedModel> listPublished();
}

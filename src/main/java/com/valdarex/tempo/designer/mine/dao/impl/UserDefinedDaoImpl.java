/*
 * Stores and queries user-defined algorithm models, with paged listings for all models, for one
 * creator's models and for models open for approval, plus status changes, approval marking and the
 * published lists. Queries that show the creator's organization name join each model to UserInfo
 * and OrgUser and build the result through the model's multi-argument constructor. Status updates
 * and approval together decide which models listPublished returns.
 */
package com.valdarex.tempo.designer.mine.dao.impl;

import com.valdarex.tempo.designer.mine.dao.IMineUserDefinedDao;
import com.valdarex.tempo.designer.mine.model.UserDefinedModel;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class UserDefinedDaoImpl implements IMineUserDefinedDao {

    private @Autowired IBaseDao<UserDefinedModel, Long> basedao;

    /**
     * The 11th constructor argument is the creator's OrgUser name; the inner joins leave out
     * models whose creator has no matching UserInfo and OrgUser rows.
     */
    private static final String SELECT_ALL = "select new UserDefinedModel"
            + "(m.id, m.subType,  m.name, m.status,  m.lang,  m.remark,  m.createUser, m.createDate,  m.approveUser,  m.approveDate, o.name, m.nodeId, m.icon, m.approve) from "
            + "UserDefinedModel m, UserInfo u   , OrgUser o where m.createUser = u.id and u.userId = o.id ";

    /**
     * Unlike the joined queries, this passes the model's own name in the 11th constructor position
     * and adds no order by clause.
     */
    private static final String SELECT_BY_USER = "select new UserDefinedModel"
            + "(id, subType,  name, status,  lang,  remark,  createUser, createDate,  approveUser,  approveDate, name, nodeId, icon, approve) from "
            + "UserDefinedModel where createUser = ? ";

    private static final String SELECT_BY_APPROVE = "select new UserDefinedModel"
            + "(m.id, m.subType,  m.name, m.status,  m.lang,  m.remark,  m.createUser, m.createDate,  m.approveUser,  m.approveDate, o.name, m.nodeId, m.icon, m.approve) from "
            + "UserDefinedModel m, UserInfo u   , OrgUser o where m.createUser = u.id and u.userId = o.id and m.status = 'on' ";

    private static final String SELECT_ONE = "from UserDefinedModel where id = ? ";

    private static final String SELECT_ONE_ICON = "from UserDefinedModel where id = ? ";

    /**
     * A status change stamps the approver and the current time and clears approve to an empty
     * string, so a model must be approved again after each status change.
     */
    private static final String UPDATE_ONE = "update UserDefinedModel set status = ? , approveUser = ? , approveDate = ?, approve = '' where id = ? ";

    private static final String UPDATE_APPROVE = "update UserDefinedModel set approve = 'yes' where id = ? ";

    private static final String SELECT_ON = "from UserDefinedModel where status = 'on'";

    private static final String SELECT_ON_APPROVE = "from UserDefinedModel where status = 'on' and approve = 'yes'";

    @Override
    public GridView select(PageAble pageable) {
        return basedao.list(SELECT_ALL + " order by m.createDate desc", new Object[]{}, pageable);
    }

    @Override
    public GridView select(String user, PageAble pageable) {
        return basedao.list(SELECT_BY_USER, new Object[]{user}, pageable);
    }

    @Override
    public UserDefinedModel selectOne(String id) {
        return basedao.get(SELECT_ONE, new Object[]{id});
    }

    @Override
    public int insertOrUpdate(UserDefinedModel model) {
        // isBlank also covers null and whitespace ids, which get a fresh UUID before saveOrUpdate.
        if (StringUtils.isBlank(model.getId())) {
            model.setId(IDGenerator.getUUID());
        }
        return basedao.saveOrUpdate(model);
    }

    @Override
    public UserDefinedModel selectModelIcon(String id) {
        return basedao.get(SELECT_ONE_ICON, new Object[]{id});
    }

    @Override
    public void remove(String id) {
        basedao.delete("delete from UserDefinedModel where id = ? ", new Object[]{id});
    }

    @Override
    public UserDefinedModel select(String id) {
        // Looks up by id through the joined query, so unlike selectOne it returns the creator's
        // organization name and does not match a model whose creator lacks the joined user rows.
        return basedao.get(SELECT_ALL + " and m.id = ?", new Object[]{id});
    }

    @Override
    public int updateStatus(String id, String status, String userId) {
        return basedao.update(UPDATE_ONE, new Object[]{status, userId, new Date(), id});
    }

    @Override
    public List<UserDefinedModel> selectNode() {
        return basedao.list(SELECT_ALL);
    }

    @Override
    public GridView selectApprove(PageAble pageable) {
        return basedao.list(SELECT_BY_APPROVE + " order by m.createDate desc", new Object[]{}, pageable);
    }

    @Override
    public void approve(String id) {
        basedao.update(UPDATE_APPROVE, new Object[]{id});
    }

    @Override
    public List<UserDefinedModel> listPublished(boolean approve) {
        // With approve true, only models with status on and approve yes are returned; otherwise
        // every model with status on is returned.
        if (approve) {
            return basedao.list(SELECT_ON_APPROVE);
        }
        return basedao.list(SELECT_ON);
    }

}

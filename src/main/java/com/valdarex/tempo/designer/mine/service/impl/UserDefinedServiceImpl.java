/*
 * Exposes user-defined models by passing calls on to IMineUserDefinedDao, adding a small amount of
 * logic. select builds paging from the request map and filters by user only when one is given.
 * isExist scans the node list in memory. listPublished passes the approval setting so the DAO can
 * apply it.
 */
package com.valdarex.tempo.designer.mine.service.impl;

import com.valdarex.tempo.base.util.BusinessAudit;
import com.valdarex.tempo.designer.mine.dao.IMineUserDefinedDao;
import com.valdarex.tempo.designer.mine.model.UserDefinedModel;
import com.valdarex.tempo.designer.mine.service.IMineUserDefinedService;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserDefinedServiceImpl implements IMineUserDefinedService {
    @Autowired
    private IMineUserDefinedDao userDefinedDao;

    @Override
    public GridView select(Map<String, Object> param) {
        // A missing, empty or whitespace-only "user" value falls back to the unfiltered page;
        // paging is read from the same map.
        String user = (String)param.get("user");
        PageAble pageable = PageAble.createPage(param);
        if(StringUtils.isNotBlank(user)){
            return userDefinedDao.select(user,pageable);
        }else{
            return userDefinedDao.select(pageable);
        }

    }

    @Override
    public UserDefinedModel selectOne(String id) {
        return userDefinedDao.selectOne(id);
    }

    @Override
    public int insertOrUpdate(UserDefinedModel model) {
       return userDefinedDao.insertOrUpdate(model);
    }

    @Override
    public UserDefinedModel selectModelIcon(String id) {
        return userDefinedDao.selectModelIcon(id);
    }

    @Override
    public void remove(String id) {
        userDefinedDao.remove(id);
    }

    @Override
    public UserDefinedModel select(String id) {
        return userDefinedDao.select(id);
    }

    @Override
    public int updateStatus(String id, String status, String userId) {
        return userDefinedDao.updateStatus(id, status, userId);
    }

    @Override
    public boolean isExist(String nodeId) {
        // Linear scan over all node entries; an empty list returns false, and a null nodeId throws
        // as soon as the list has an entry.
        List<UserDefinedModel> list = userDefinedDao.selectNode();
        for(UserDefinedModel m : list){
            if(nodeId.equals(m.getNodeId())){
                return true;
            }
        }
        return false;
    }

    @Override
    public GridView selectApprove(Map<String, Object> param) {
        PageAble pageable = PageAble.createPage(param);
        return userDefinedDao.selectApprove(pageable);
    }

    @Override
    public void approve(String id) {
        userDefinedDao.approve(id);
    }

    @Override
    public List<UserDefinedModel> listPublished() {
        // Whether approval is enabled is read from BusinessAudit for argument 2 and passed to the
        // DAO.
        boolean approve = BusinessAudit.isEnableApprove(2);
        return userDefinedDao.listPublished(approve);
    }

}

/*
 * Wraps the job queue DAO with result maps for create and edit. Save and edit check name
 * uniqueness, then code uniqueness, and on the first clash return success false with a message
 * instead of writing. On success the queue is returned under "data". The other methods pass
 * straight through, apart from unpacking filter keys for the candidate-user search and summing
 * per-id delete counts.
 */
package com.valdarex.tempo.mine.jobproxy.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.mine.jobproxy.dao.IJobQueueDao;
import com.valdarex.tempo.mine.jobproxy.model.JobQueue;
import com.valdarex.tempo.mine.jobproxy.model.JobQueueUser;
import com.valdarex.tempo.mine.jobproxy.service.IJobQueueService;
import com.valdarex.tempo.organization.model.OrgUser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class JobQueueServiceImpl implements IJobQueueService {

    @Autowired
    private IJobQueueDao dao;

    @Override
    public Map<String, Object> save(JobQueue queue) {
        Map<String, Object> result = new HashMap<>();
        if (this.existsName(queue)) {
            result.put("success", false);
            result.put("msg", "队列名称已存在");
            return result;
        }
        if (this.existsCode(queue)) {
            result.put("success", false);
            result.put("msg", "队列编码已存在");
            return result;
        }

        dao.save(queue);
        // After dao.save the queue must carry an id; a blank one is reported as a save failure
        // with no data entry.
        if (StringUtils.isBlank(queue.getId())) {
            result.put("success", false);
            result.put("msg", "保存失败");
            return result;
        }
        result.put("success", true);
        result.put("data", queue);
        return result;
    }

    private boolean existsCode(JobQueue queue) {
        return dao.existsCode(queue);
    }

    private boolean existsName(JobQueue queue) {
        return dao.existsName(queue);
    }

    @Override
    public Map<String, Object> edit(JobQueue queue) {
        Map<String, Object> result = new HashMap<>();
        // An unchanged name or code passes these checks because the DAO excludes the queue's own
        // id.
        if (this.existsName(queue)) {
            result.put("success", false);
            result.put("msg", "队列名称已存在");
            return result;
        }
        if (this.existsCode(queue)) {
            result.put("success", false);
            result.put("msg", "队列编码已存在");
            return result;
        }

        dao.edit(queue);
        result.put("success", true);
        result.put("data", queue);
        return result;
    }

    @Override
    public boolean removeQueues(String[] ids) {
        return dao.removeQueues(ids);
    }

    @Override
    public GridView page(Map params) {
        return dao.page(params);
    }

    @Override
    public GridView pageUsers(Map params) {
        return dao.pageUsers(params);
    }

    @Override
    public List<OrgUser> listUnSelectUserByQueueId(Map params) {
        // A missing name defaults to "", which the DAO turns into the pattern "%%" that matches
        // every name.
        String name = MapUtils.getString(params, "name", "");
        String queueId = MapUtils.getString(params, "queueId", null);
        String dLevelCode = MapUtils.getString(params, "dLevelCode", null);
        return dao.listUnSelectUserByQueueId(name, queueId, dLevelCode);
    }

    @Override
    public void saveUsers(List<JobQueueUser> users) {
        dao.saveUsers(users);
    }

    @Override
    public int deleteUsers(List<String> ids) {
        // Sums the rows deleted for each id; an id that matches nothing adds 0.
        int count = 0;
        for (String id : ids) {
            int num = dao.deleteUser(id);
            count += num;
        }
        return count;
    }

    @Override
    public JobQueue getQueueByUserid(String userid) {
        return dao.getQueueByUserid(userid);
    }
}

/*
 * Reads and writes analysis resources such as themes and flows, plus execution records, through
 * three injected generic DAOs. basedao runs HQL on TempoResource, baseinfoDao handles AppInfo, and
 * basenameDao runs native SQL that returns column maps. Every query is a fixed string with
 * positional parameters, bound from Object arrays in declaration order. The boolean writers report
 * success as an affected row count above zero or a non-null save result.
 */
package com.valdarex.tempo.designer.mine.dao.impl;

import com.valdarex.tempo.designer.mine.dao.IMineDao;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jxl.common.Logger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class MineDaoImpl implements IMineDao {

    private static final Logger LOG = Logger.getLogger(MineDaoImpl.class);

    @Autowired
    private IBaseDao<TempoResource, Long> basedao;

    @Autowired
    private IBaseDao<AppInfo, Long> baseinfoDao;
    
    @Autowired
    private IBaseDao<String, String> basenameDao;

    private static final String QUERY_RESOURCE_BYID = "from TempoResource t where t.id = ?";

    /**
     * A constructor projection loads only the listed columns into new TempoResource objects, while
     * QUERY_RESOURCEINFO_BYPID loads full entities; both order children by sort.
     */
    private static final String QUERY_RESOURCE_BYPID = "select new TempoResource(id, name, type, appId, parentId, sort, description, author, createTime, visitTime, state, pubdate, visitUser, code, device) from TempoResource t where parentId = ? order by sort";
    
    private static final String QUERY_RESOURCEINFO_BYPID = "from TempoResource t where parentId = ? order by sort";

    private static final String QUERY_MAXINDEX_BYPID = "select max(sort) from TempoResource where parentId = ?";

    private static final String DELETE_BYID = "delete from TempoResource where id = ?";

    private static final String UPDATE_PROGRESS_NAME = "update TempoResource t set t.name = ? where t.id = ?";

    /**
     * Finds a sibling with the same name under the same parent but a different id, so keeping a
     * resource's current name is not a conflict.
     */
    private static final String PROGRESS_NAME_IS_EXIST = "from TempoResource where name = ? and parentId = ? and id != ?";

    /**
     * Newest first, so the first row in queryAppInfo is the latest record for the execution id.
     */
    private static final String QUERY_APPINFO_BYID = "from AppInfo where exeId = ? order by time desc ";

    /**
     * Walks up two levels: from the resource with the given id to its parent row (the theme), then
     * left-joins the project on the theme's parent_id, so the project name is null when no project
     * row matches.
     */
    private static final String QUERY_THEMENAMEANDPNAME_BYID = "select t3.name themeNAME ,T2.NAME PNAME from (select t.* from pf_tempo_resource t where id=(select parent_id from pf_tempo_resource where id = ?)) t3 left join pf_tempo_project t2 on t3.parent_id = t2.id";

    private static final String QUERY_PROJECTNAME_BYID = "select name  from pf_tempo_project where id = ?";

    /**
     * 根据流程id查询所属主题名称和项目名称
     * 
     * @param exeId
     */
    @Override
    public Map<String, Object> queryThemenameAndPnameById(String exeId) {
        Map<String, Object> map = basenameDao.findOneByNativeSQLToMap(QUERY_THEMENAMEANDPNAME_BYID, new Object[] { exeId });
        return map;
    }
    
    /**
     * 根据项目id查询所属项目名称
     * 
     * @param projectId
     */
    @Override
    public Map<String, Object> queryProjectNameByProjectId(String projectId) {
        Map<String, Object> map = basenameDao.findOneByNativeSQLWithAlias(QUERY_PROJECTNAME_BYID, new Object[] { projectId },new String[]{"name"});
        return map;
    }

    /**
     * 通过id获取主题
     * 
     * @param id
     */
    @Override
    public TempoResource queryAnaylseThemeById(String id) {
        List<TempoResource> list = basedao.list(QUERY_RESOURCE_BYID, new Object[] { id });
        // Only the first row is returned when several match; a null or empty list yields null.
        return (list == null || list.size() == 0) ? null : list.get(0);
    }

    /**
     * 获取最小主题所有数据项目和流程
     * 
     * @param pid
     */
    @Override
    public List<TempoResource> loadAnalyseThemeAll(String pid) {
        return basedao.list(QUERY_RESOURCE_BYPID, new Object[] { pid });
    }
    
    /**
     * 获取流程所有数据
     * 
     * @param pid
     */
    @Override
    public List<TempoResource> loadAnalyseInfoByThemeId(String pid) {
        return basedao.list(QUERY_RESOURCEINFO_BYPID, new Object[] { pid });
    }

    /**
     * 创建流程的时候 需要指定所属分析项目
     * 
     * @param flow
     */
    @Override
    public boolean createAnalyseFlow(TempoResource flow) {
        // The next sort index among siblings is max(sort) + 1, or 1 when the parent has no
        // children yet and max returns null. E.g. siblings sorted 1..3 give 4. The cast needs sort
        // to come back as an Integer.
        Object obj = basedao.get(QUERY_MAXINDEX_BYPID, new Object[] { flow.getParentId() });
        flow.setSort(obj == null ? 1 : (((Integer) obj).intValue() + 1));

        return basedao.save(flow) != null;
    }

    /**
     * 删除流程
     */
    @Override
    public boolean removeProgress(String id) {
        // True only when at least one row was deleted, so an unknown id yields false.
        return basedao.delete(DELETE_BYID, new Object[] { id }) > 0;
    }

    /**
     * 修改分析流程名称
     * 
     * @param id
     * @param name
     */
    @Override
    public boolean updateProgressName(String id, String name) {
        // The id must exist: get(0) on an empty result throws IndexOutOfBoundsException rather
        // than returning false.
        String parentId = ((TempoResource) ((List<?>) basedao.list(QUERY_RESOURCE_BYID, new Object[] { id })).get(0)).getParentId();

        // Matches names made of the localized default flow label followed only by digits.
        String REGEX = "^" + I18nUtils.getMineI18nValue("mine_flow") + "(\\d+)$";
        Pattern pattern = Pattern.compile(REGEX);
        Matcher matcher = pattern.matcher(name);
        int idx = 0;
        if (matcher.matches()) {
            try {
                // The pattern admits only digits, so the only failure is overflow: a suffix above
                // 2147483647 makes the rename return false before the duplicate check.
                idx = Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                return false;
            }
        }

        // The duplicate check runs before the update; a clashing sibling name returns false and
        // nothing is written.
        boolean isExist = ((List<?>) basedao.list(PROGRESS_NAME_IS_EXIST, new Object[] { name, parentId, id })).size() > 0;
        if (!isExist) {
            return basedao.update(UPDATE_PROGRESS_NAME, new Object[] { name, id }) > 0;
        } else {
            return false;
        }

    }

    @Override
    public AppInfo queryAppInfo(String exId) {
        List<AppInfo> appInfos = baseinfoDao.list(QUERY_APPINFO_BYID, new Object[] { exId });
        AppInfo appInfo = appInfos.size() > 0 ? appInfos.get(0) : null;
        return appInfo;
    }

    @Override
    public void updateFlowStatusByKill(AppInfo appInfo) {
        // Saves the AppInfo exactly as passed; no field is checked here, unlike updateFlowAppId.
        baseinfoDao.save(appInfo);
    }

    @Override
    public void updateFlowAppId(AppInfo appInfo) {
        // A null appId skips the save and only logs a warning, leaving the stored record
        // unchanged.
        if (appInfo.getAppId() != null) {
            baseinfoDao.save(appInfo);
        } else {
            LOG.warn("Attribute appId is null when invoke updateFlowAppId method!");
        }
    }

}

/*
 * Looks up the users behind mail subscriptions and the runtime resources each subscription covers,
 * and keeps SubscribeSend records of send times. The list and update methods split subscription
 * ids into batches of 1000. For each batch they build one "?" per id into native SQL or HQL,
 * through an open "in (" or a #replace / #replace# token. All database access goes through the
 * injected baseDao. listResources runs the scene, visual and report queries in that order for each
 * batch and writes them all into one map keyed by subscription id, so a later query's entry for an
 * id replaces an earlier one.
 */
package com.valdarex.tempo.pa.mail.mail.dao.impl;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.pa.mail.mail.dao.ICaptureSendMailDao;
import com.valdarex.tempo.portal.model.SubscribeSend;
import com.valdarex.tempo.utils.Clob2StringUtil;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.JSONUtils;

import java.sql.Clob;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * LIST_REPORT_RESOURCES carries its #replace token twice, once in each union branch.
 * LIST_USER_INFOS ends in an unclosed "in (" that listUserInfos closes itself.
 */
@Repository
public class CaptureSendMailDao implements ICaptureSendMailDao {

    /**
     * HQL with one positional parameter, used by saveSubscribeSend to check whether a send record
     * already exists for a subscription id.
     */
    private static final String QUERY_SUBSCRIBESEND_BYID = " from SubscribeSend where subscribeId = ?";

    //得到订阅者的用户信息及邮箱地址
    private static final String LIST_USER_INFOS = "select s.id as SUBID,u.user_id as USER_ID,u.user_name as USER_CODE, o.name as USER_NAME,"
            + "\to.email as EMAIL"
            + "\tfrom pf_org_user o"
            + "\tinner join pf_user_info u"
            + "\ton u.user_id = o.id"
            + "\tinner join pf_tempo_subscribe s on u.user_id = s.userid"
            + "\twhere s.issubscribe=1 and s.id in (";

    //得到场景资源信息
    private static final String LIST_SCENE_RESOURCES = "select t.* from (select s.id        as SUBID, "
            + "r.id        ID, "
            + "r.code      as CODE, "
            + "r.name      as NAME, "
            + "r.parent_id as PARENT_ID, "
            + "r.sort      as SORT, "
            + "r.type      as TYPE, "
            + "r.tables    as TABLES, "
            + "r.appid     as APPID, "
            + "r.content   as CONTENT, "
            + "r.has_resourcetree   as HASRESOURCETREE "
            + "from pf_tempo_subscribe s "
            + "inner join pf_tempo_runtime_resource r "
            + "on r.type = 'scene' and r.code = s.code and r.device = 'desktop' "
            + "where s.resType = 'scene' and s.issubscribe = 1 "
            + "and (r.publishState = '1' or r.publishState is null) "
            + "and s.id in (#replace))  t "
            + "inner join pf_tempo_achieve_resource r on t.code = r.code ";

    //得到报表资源，以及同一父节点下的场景资源信息
    private static final String LIST_REPORT_RESOURCES = "select t.* from (select s.id  as SUBID, "
            + "r.id        ID, "
            + "r.code      as CODE, "
            + "r.name      as NAME,  "
            + "r.parent_id as PARENT_ID,  "
            + "r.sort      as SORT,  "
            + "r.type      as TYPE, "
            + "r.tables    as TABLES, "
            + "r.appid     as APPID,  "
            + "r.content   as CONTENT, "
            + "r.has_resourcetree   as HASRESOURCETREE "
            + "from pf_tempo_subscribe s "
            + "inner join pf_tempo_runtime_resource r "
            + "on r.type = 'report' and r.code = s.code and r.device = 'desktop' "
            + "inner join pf_tempo_achieve_resource ar  "
            + "on ar.code = r.code "
            + "where s.resType = 'report' and s.issubscribe = 1 "
            + " and (r.publishState = '1' or r.publishState is null) "
            + "and s.id in (#replace)"
            + " union all"
            + " select s.id     as SUBID, "
            + "r1.id        ID, "
            + "r1.code      as CODE, "
            + "r1.name      as NAME, "
            + "r1.parent_id as PARENT_ID, "
            + "r1.sort      as SORT, "
            + "r1.type      as TYPE, "
            + "r1.tables    as TABLES, "
            + "r1.appid     as APPID, "
            + "r1.content   as CONTENT, "
            + "r1.has_resourcetree   as HASRESOURCETREE "
            + "from pf_tempo_subscribe s"
            + " inner join pf_tempo_runtime_resource r2 on (r2.type = 'report')"
            + " and r2.code = s.code and r2.device = 'desktop'"
            + " and (r2.publishState = '1' or r2.publishState is null)"
            + " inner join pf_tempo_runtime_resource r1 on r2.parent_id = r1.parent_id  "
            + " and r1.type = 'scene' where s.id in (#replace) and s.issubscribe = 1) t ";

    //得到智能可视化资源，以及其可视化下场景信息
    private static final String LIST_VISUAL_RESOURCES = "select p.subid as SUBID, "
            + "pr.id        as ID, "
            + "pr.code      as CODE, "
            + "pr.name      as NAME, "
            + "pr.parent_id as PARENT_ID, "
            + "pr.sort      as SORT, "
            + "pr.type      as TYPE, "
            + "pr.tables    as TABLES, "
            + "pr.appid     as APPID, "
            + "pr.has_resourceTree   as HASRESOURCETREE "
            + "from pf_tempo_runtime_resource pr "
            + "inner join (select s.id as SUBID, r.id        ID, "
            + "r.code      as CODE, "
            + "r.name      as NAME, "
            + "r.parent_id as PARENT_ID, "
            + "r.sort      as SORT "
            + "from pf_tempo_subscribe s "
            + "inner join pf_tempo_runtime_resource r "
            + "on r.type = 'visual' and r.id = s.code and s.resType = 'visual' "
            + "and s.issubscribe = 1 "
            + "and s.id in (#replace#)) p "
            + "on (p.id = pr.id or p.id = pr.parent_id) "
            + "and (((pr.publishState='1' or pr.publishState is null) and pr.type in ('scene','report')) or (pr.type='visual'))";

    //更新订阅发送信息
    private static final String UPDATE_SENDMAILTIME = "update SubscribeSend set sendTime = ? where subscribeId in (#replace#)";

    //删除某资源相关的订阅发送记录
    private static final String DELETE_SUBSCRIBE_SENDED_BY_RESOURCE = "delete from SubscribeSend where subscribeId in (select sub.id from SubscribeModel as sub where sub.code = ? and sub.isSubscribe = 1)";

    //查询某资源的订阅记录，用于生成订阅发送记录
    private static final String LIST_SUBSCRIBE_SENDED_BY_RESOURCE = "select new SubscribeSend('e', sub.id, 'e') from SubscribeModel sub where sub.code = ? and sub.isSubscribe = 1";

    /**
     * Typed to SubscribeSend with Long keys, but it also runs the native SQL queries that return
     * rows as column-name maps.
     */
    @Autowired
    private IBaseDao<SubscribeSend, Long> baseDao;

    /**
     * Maps each subscription id to an OrgUser built from its row, and only active subscriptions
     * with matching user rows appear. An empty id list gives zero batches, so no query runs and
     * the map comes back empty.
     */
    @Override
    public Map<String, OrgUser> listUserInfos(List<String> subscribeIds) {
        Map<String, OrgUser> userinfos = new HashMap<>();
        int size = subscribeIds.size();
        int step = 1000;
        // Ceiling division, for example 2500 ids give (2500 + 999) / 1000 = 3 batches of 1000,
        // 1000 and 500.
        int time = (size + step - 1) / step;

        for (int i = 0; i < time; i++) {
            // Takes what is left, capped at step: with 2500 ids and i = 2, 2500 - 2000 = 500,
            // which is below 1000, so len is 500.
            int len = size - (i * step) < step ? size - (i * step) : step;

            List<String> qms = new ArrayList<>(len);
            List<String> params = new ArrayList<>(len);
            // Copies the slice from i*step up to i*step+len and pairs each id with one "?" so the
            // placeholders and parameters stay the same length.
            for (int j = i*step; j < i*step + len; j++) {
                qms.add("?");
                params.add(subscribeIds.get(j));
            }

            // The template stops at "in (", so the closing parenthesis has to be added after the
            // joined placeholders.
            String sql = LIST_USER_INFOS
                    + StringUtils.join(qms, ",")
                    + ")";
            List<Map<String, Object>> result = baseDao.findByNativeSQLToListMap(sql, params.toArray());
            OrgUser user;
            for (Map<String, Object> re : result) {
                // SUBID, USER_ID, USER_NAME and USER_CODE are read with toString and must not be
                // null; EMAIL alone may be null.
                String subscribeId = re.get("SUBID").toString();
                user = new OrgUser();
                user.setUserId(re.get("USER_ID").toString());
                user.setUserName(re.get("USER_NAME").toString());
                user.setCode(re.get("USER_CODE").toString());
                user.setEmail(re.get("EMAIL")!= null? re.get("EMAIL").toString(): null);
                // If several rows share a SUBID, the last one read is kept.
                userinfos.put(subscribeId, user);
            }

        }

        return userinfos;
    }

    @Override
    public void deleteSubscribeSendedByResource(String resourceCode) {
        // Removes the send records of every active subscription whose code equals resourceCode;
        // the single-element array binds the one "?".
        baseDao.delete(DELETE_SUBSCRIBE_SENDED_BY_RESOURCE, new String[]{resourceCode});
    }

    /**
     * Rebuilds the send records for one resource code. The old ones are deleted first, then one
     * new record per active subscription is written, stamped with today's formatted date. Running
     * the delete first keeps the old and new records for a subscription from piling up side by
     * side.
     */
    @Override
    public void updateSubscribeSendedByResource(String resourceCode) {
        deleteSubscribeSendedByResource(resourceCode);
        String today = DateUtils.format(new Date());
        // The HQL constructor expression makes one SubscribeSend per active subscription carrying
        // its id; the id and send time are overwritten below before saving.
        List<SubscribeSend> list = baseDao.list(LIST_SUBSCRIBE_SENDED_BY_RESOURCE, new String[]{resourceCode});
        for (SubscribeSend send : list) {
            // A fresh UUID makes saveOrUpdate insert a new row.
            send.setId(IDGenerator.getUUID());
            send.setSendTime(today);
            baseDao.saveOrUpdate(send);
        }
    }

    /**
     * Adds a send record with an empty send time for each id that has none yet, and leaves ids
     * that already have one alone. It returns false in every case.
     */
    @Override
    public boolean saveSubscribeSend(List<String> subscribeIds) {

        for (String id : subscribeIds) {
            if(baseDao.get(QUERY_SUBSCRIBESEND_BYID, new Object[]{id}) == null){
                SubscribeSend send = new SubscribeSend();
                send.setId(IDGenerator.getUUID());
                send.setSubscribeId(id);
                // updateSubscribeSend later sets this to the formatted current date.
                send.setSendTime("");
                baseDao.save(send);
            }
        }
        return false;
    }

    /**
     * Builds the resource list for each subscription id. A scene subscription gives its scene. A
     * visual subscription gives the visual followed by its child scenes. A report subscription
     * gives the report followed by the scenes named in its content that are found in the result.
     */
    @Override
    public Map<String, List<RuntimeResource>> listResources(List<String> subscribeIds) {
        Map<String, List<RuntimeResource>> resources = new HashMap<>();
        int size = subscribeIds.size();
        int step = 1000;
        int time = (size + step - 1) / step;

        for (int i = 0; i < time; i++) {
            int len = size - (i * step) < step ? size - (i * step) : step;

            List<String> qms = new ArrayList<>(len);
            List<String> params = new ArrayList<>(len);
            for (int j = i*step; j < i*step + len; j++) {
                qms.add("?");
                params.add(subscribeIds.get(j));
            }

            // replaceAll reads "#replace" as a regex. The replacement holds only "?" and commas,
            // which have no special meaning in a replacement string.
            String sql = LIST_SCENE_RESOURCES.replaceAll("#replace", StringUtils.join(qms, ","));
            List<Map<String, Object>> sceneRes = baseDao.findByNativeSQLToListMap(sql, params.toArray());
            RuntimeResource re;
            List<String> ids = new ArrayList<>();
            // Each scene row becomes a one-element list under its SUBID.
            for (Map<String, Object> scene : sceneRes) {
                re = pickRes(scene);
                ids.add(re.getId());
                List<RuntimeResource> r = new ArrayList<>();
                r.add(re);
                resources.put(scene.get("SUBID").toString(), r);
            }

            // The literal replace fills the single #replace# token in the visual query.
            String visualResSql = LIST_VISUAL_RESOURCES.replace("#replace#", StringUtils.join(qms, ","));
            List<Map<String, Object>> visualRes = baseDao.findByNativeSQLToListMap(visualResSql, params.toArray());
            // Scene rows are grouped by parent id before the loop, so each visual row can pick up
            // the scenes whose parent is that visual's id.
            Map<String, List<RuntimeResource>> pickVsScene = pickVsScene(visualRes);
            RuntimeResource r;
            // Only rows of type visual make entries, each as [visual, child scenes...]. They
            // replace any scene entry already stored for the same SUBID.
            for (Map<String, Object> v : visualRes) {
                if(v.get("TYPE").toString().equals("visual")){
                    r = pickRes(v);
                    List<RuntimeResource> rs = new ArrayList<>();
                    String subId = v.get("SUBID").toString();
                    rs.add(r);
                    if(pickVsScene.get(r.getId()) != null){
                        rs.addAll(pickVsScene.get(r.getId()));
                    }
                    resources.put(subId, rs);
                }
            }

            // 报表查询中占位符出现两次，参数需重复一遍
            List<String> newParams = new ArrayList<>(len*2);
            // Both union branches use the placeholder list, so the ids are bound twice: ids [a, b]
            // give [a, b, a, b].
            newParams.addAll(params);
            newParams.addAll(params);
            String reportSql = LIST_REPORT_RESOURCES.replaceAll("#replace", StringUtils.join(qms, ","));
            List<Map<String, Object>> reportRes = baseDao.findByNativeSQLToListMap(reportSql, newParams.toArray());
            // Report rows and the scene rows that share their parent are all indexed by code here.
            // Rows with the same code from different subscriptions collapse to the last one read.
            Map<String, RuntimeResource> res = transReportScenes(reportRes);
            List<String> scenes;
            for (Map<String, Object> v : reportRes) {
                // Calling equals on the constant avoids a NullPointerException when TYPE is null.
                if("report".equals(v.get("TYPE"))){
                    RuntimeResource resource = res.get(v.get("CODE").toString());
                    // The report is looked up by its own code, and its content is read as JSON
                    // whose "scenes" entry lists scene codes.
                    scenes = pickReportSceneCodes(resource.getContent());
                    // A report whose content names no scenes adds no entry, so whatever was stored
                    // before for that SUBID stays.
                    if(scenes != null && scenes.size() > 0){
                        List<RuntimeResource> rs = new ArrayList<>();
                        rs.add(resource);
                        for (String scene : scenes) {
                            // Only codes that came back as rows in this batch's report query are
                            // added; any others are skipped.
                            RuntimeResource rr = res.get(scene);
                            if(rr != null){
                                rs.add(rr);
                            }
                        }
                        resources.put(v.get("SUBID").toString(), rs);
                    }

                }
            }

        }

        return resources;
    }

    /**
     * 从查询结果中选出资源内容
     */
    private RuntimeResource pickRes(Map<String, Object> res) {
        // Turns one result row into a RuntimeResource. ID, NAME, PARENT_ID and TYPE are required.
        // CODE falls back to null, SORT to -1, TABLES to "", and HASRESOURCETREE to "0", while
        // APPID and CONTENT are left unset when missing.
        RuntimeResource re = new RuntimeResource();
        Clob clob;
        re.setId(res.get("ID").toString());
        re.setCode(res.get("CODE") != null? res.get("CODE").toString(): null);
        re.setName(res.get("NAME").toString());
        re.setParentId(res.get("PARENT_ID").toString());
        // SORT goes through its string form, so a numeric column value such as 3 becomes "3" and
        // then the int 3.
        re.setSort(res.get("SORT") != null? Integer.parseInt(res.get("SORT").toString()): -1);
        re.setType(res.get("TYPE").toString());
        if(res.get("TABLES") != null){
            re.setTables(res.get("TABLES").toString());
        }else{
            re.setTables("");
        }
        if(res.get("APPID") != null){
            re.setAppId(res.get("APPID").toString());
        }
        if(res.get("CONTENT") != null){
            // Drivers may hand back large text columns as a Clob, which needs reading into a
            // String. The visual query has no CONTENT column, so its resources keep no content.
            if(res.get("CONTENT") instanceof Clob) {
                clob = (Clob) res.get("CONTENT");
                re.setContent(Clob2StringUtil.clob2String(clob));
            } else {
                re.setContent(res.get("CONTENT").toString());
            }
        }
        if(res.get("HASRESOURCETREE") != null){
            re.setHasResourceTree(res.get("HASRESOURCETREE").toString());
        }else{
            re.setHasResourceTree("0");
        }
        return re;
    }

    /**
     * 从查询结果选出可视化下的场景信息，按父节点id分组
     */
    private Map<String, List<RuntimeResource>> pickVsScene(List<Map<String, Object>> visualRes) {
        // Keeps only the scene rows from the visual query and groups them by parent id; visual and
        // report rows are skipped.
        Map<String, List<RuntimeResource>> result = new HashMap<>();

        RuntimeResource r;
        String parentId;
        for (Map<String, Object> m : visualRes) {
            if(m.get("TYPE").toString().equals("scene")){
                r = pickRes(m);
                parentId = r.getParentId();
                // The list for a parent id is made the first time that parent is seen.
                if(result.get(parentId) == null){
                    result.put(parentId, new ArrayList<RuntimeResource>());
                }
                result.get(parentId).add(r);
            }
        }

        return result;
    }

    /**
     * 选出资源的内容属性中使用到的场景资源编码
     */
    @SuppressWarnings("unchecked")
    private List<String> pickReportSceneCodes(String content) {
        // A null or empty content gives an empty list. Otherwise the content is parsed as a JSON
        // object and its "scenes" value is returned, which is null when that key is absent, a case
        // the caller checks for.
        if(content == null || content.isEmpty()){
            return new ArrayList<>();
        }
        Map<String, Object> map = (Map<String, Object>) JSONUtils.json2JavaBean(content, Map.class);
        List<String> scenes = (List<String>) map.get("scenes");
        return scenes;
    }

    /**
     * 将报表及场景查询结果转换成编码对应资源实体的map
     */
    private Map<String, RuntimeResource> transReportScenes(List<Map<String, Object>> reportRes) {
        // Indexes rows by code, and the last row read wins for a repeated code.
        Map<String, RuntimeResource> res = new HashMap<>();

        RuntimeResource r;
        for (Map<String, Object> m : reportRes) {
            r = pickRes(m);
            res.put(r.getCode(), r);
        }

        return res;
    }

    /**
     * Stamps the send time of each given subscription with the formatted current date, batch by
     * batch, and returns false in every case.
     */
    @Override
    public boolean updateSubscribeSend(List<String> subscribeIds) {
        int size = subscribeIds.size();
        int step = 1000;
        int time = (size + step - 1) / step;

        for (int i = 0; i < time; i++) {
            int len = size - (i * step) < step ? size - (i * step) : step;

            List<String> qms = new ArrayList<>(len);
            // The date comes first to match the "?" for sendTime, which precedes the id
            // placeholders in the update, so the capacity is len + 1.
            List<String> params = new ArrayList<>(len + 1);
            params.add(DateUtils.format(new Date()));
            for (int j = i*step; j < i*step + len; j++) {
                qms.add("?");
                params.add(subscribeIds.get(j));
            }

            if(params != null && params.size() > 0){
                baseDao.update(UPDATE_SENDMAILTIME.replace("#replace#", StringUtils.join(qms, ",")), params.toArray());
            }

        }
        return false;
    }

}

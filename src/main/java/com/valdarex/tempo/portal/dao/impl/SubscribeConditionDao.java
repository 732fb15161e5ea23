/*
 * Reads subscription, user, datasource and runtime-resource data for the portal and turns query
 * rows into SubInfo, RuntimeResource and OrgUser objects. Query texts live in static constants set
 * in the static initializer. Several of them contain a "#replace" marker that each method swaps
 * for a run of "?" placeholders (or "1 = 1") sized to its parameter list, so the bound array must
 * match both the count and the order of the placeholders. Native SQL goes through the
 * SubscribeSend-typed DAO and comes back as maps keyed by column alias, while HQL goes through the
 * RuntimeResource-typed DAO and comes back as entities. Report resources carry JSON content whose
 * "scenes" list names other resource codes, which are fetched in a second query and attached as
 * children.
 */
package com.valdarex.tempo.portal.dao.impl;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.organization.model.OrgUser;
import com.valdarex.tempo.portal.dao.ISubscribeConditionDao;
import com.valdarex.tempo.portal.model.SubInfo;
import com.valdarex.tempo.portal.model.SubscribeModel;
import com.valdarex.tempo.portal.model.SubscribeSend;
import com.valdarex.tempo.utils.Clob2StringUtil;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.JSONUtils;

import java.sql.Clob;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SubscribeConditionDao implements ISubscribeConditionDao {

    /**
     * Runs every native SQL query here and returns rows as alias-keyed maps, whatever entity type
     * it is declared with.
     */
    @Autowired
    private IBaseDao<SubscribeSend, Long> baseDao;

    /**
     * Runs the HQL constants (LIST_RESOURCE_BY_PIDS, LIST_ALL_REPORT_SCENES) and returns
     * RuntimeResource entities directly.
     */
    @Autowired
    private IBaseDao<RuntimeResource, Long> baseDao1;


    /**
     * Active subscriptions (issubscribe = 1, non-null restype) whose code also exists in
     * pf_tempo_achieve_resource; the left join yields one row per send record, or one row with a
     * null SENDTIME when there is none.
     */
    private static final String LIST_ALL_SUBS;

    /**
     * Users having at least one active subscription; only some of the selected columns are read
     * back by changeMapToOrgUser.
     */
    private static final String LIST_ALL_SUB_USER;

    /**
     * Placeholder order is the "#replace" code list first, then the single type "?"; mobile-device
     * resources and resources without an active subscription are excluded.
     */
    private static final String LIST_ALL_SUB_RESOURCE_BY_TYPE;

    /**
     * Takes one "?" bound to a formatted date; subscriptions whose sendtime starts with it are
     * dropped, and the join matches a subscription to a resource by code or by id, so one resource
     * can come back in several rows.
     */
    private static final String LIST_ALL_RESOURCES;

    /**
     * The "#replace" marker sits inside parentheses already, so callers substitute only the "?,?"
     * list, not a full condition.
     */
    private static final String LIST_RESOURCE_BY_CODES;

    /**
     * HQL over entity fields, so it uses parentId rather than the parent_id column.
     */
    private static final String LIST_RESOURCE_BY_PIDS;

    private static final String LIST_ALL_DSINFO;

    /**
     * HQL limited to desktop resources; mobile or null-device scenes are never attached to reports
     * in listAllResource.
     */
    private static final String LIST_ALL_REPORT_SCENES;


    // Builds "field in (?,?,...)" for the given codes, or an always-true condition when there are none
    private String buildCodesSQL(String field, List<String> codes) {

        // With no codes the condition becomes "1 = 1", so the query runs unfiltered and callers
        // bind no code parameters.
        if (codes == null || codes.isEmpty()) {

            return "1 = 1";
        }

        List<String> newList = new ArrayList<>();

        // One placeholder per element, duplicates included, so the array built from the same list
        // binds one-to-one; for field "sub.code" and codes ["a","b"] the result is "sub.code in
        // (?,?)".
        for (int i = 0; i < codes.size(); i++) {
            newList.add("?");
        }


        String codeSql = field + " in (" + StringUtils.join(newList.toArray(), ",") + ")";
        return codeSql;
    }


    @Override
    public List<SubInfo> listSubs(List<String> codes) {

        // A null list turns into an empty one, which makes buildCodesSQL return "1 = 1" and
        // toArray an empty parameter array, so every active subscription is returned.
        if (codes == null) {
            codes = new ArrayList<>(0);
        }

        String sql = LIST_ALL_SUBS.replace("#replace", this.buildCodesSQL("sub.code", codes));
        List<Map<String, Object>> subs = baseDao.findByNativeSQLToListMap(sql, codes.toArray());
        List<SubInfo> infs = new ArrayList<>();

        for (Map<String, Object> s : subs) {
            SubInfo info = new SubInfo();
            // SENDTIME is the only column checked for null because the left join leaves it empty
            // for never-sent subscriptions; RES_TYPE is non-null by the query's own filter.
            if (s.get("SENDTIME") != null) {
                info.setSendTime(s.get("SENDTIME").toString());
            }
            SubscribeModel model = new SubscribeModel();
            model.setCode(s.get("RES_CODE").toString());
            model.setId(s.get("ID").toString());
            model.setResType(s.get("RES_TYPE").toString());
            model.setUserId(s.get("USER_ID").toString());
            info.setSubModel(model);
            infs.add(info);
        }


        return infs;
    }

    /**
     * Shared by the scene, report and code-lookup queries. The plain columns are cast straight to
     * String, so the driver must return them as strings, while RES_TABLES and CONTENT may arrive
     * as Clob and are converted.
     */
    private RuntimeResource changeMapToResource(Map<String, Object> map) {
        RuntimeResource resource = new RuntimeResource();
        String id = (String) map.get("RES_ID");
        String code = (String) map.get("RES_CODE");
        String name = (String) map.get("RES_NAME");
        String parentId = (String) map.get("RES_PARENTID");
        String type = (String) map.get("RES_TYPE");
        Object tables = map.get("RES_TABLES");
        String approvestatus = (String) map.get("RES_APPROVESTATUS");
        Object content = map.get("CONTENT");
        String hasResourceTree = (String) map.get("HASRESOURCETREE");

        // Rows without a has_resourceTree value are treated as "0".
        if (hasResourceTree == null) {
            hasResourceTree = "0";
        }

        resource.setId(id);
        resource.setCode(code);
        resource.setName(name);
        resource.setParentId(parentId);
        resource.setType(type);
        resource.setTables(changeClobToString(tables));
        resource.setApproveStatus(approvestatus);
        resource.setContent(changeClobToString(content));
        resource.setHasResourceTree(hasResourceTree);


        return resource;
    }

    /**
     * Returns subscribed desktop scenes keyed by code. When the achieve-resource join returns
     * several rows for one code, the later row overwrites the earlier one.
     */
    @Override
    public Map<String, RuntimeResource> listAllSubscribeScene(List<String> codes) {
        if (codes == null) {
            codes = new ArrayList<>(0);
        }

        Map<String, RuntimeResource> res = new HashMap<>();
        List<String> param = new ArrayList<>();
        String sql = LIST_ALL_SUB_RESOURCE_BY_TYPE.replace("#replace", this.buildCodesSQL("rr.code", codes));
        // The codes must be added before the type, matching the placeholder order in
        // LIST_ALL_SUB_RESOURCE_BY_TYPE.
        param.addAll(codes);
        param.add("scene");
        List<Map<String, Object>> result = baseDao.findByNativeSQLToListMap(sql, param.toArray());
        for (Map<String, Object> r : result) {
            RuntimeResource resource = this.changeMapToResource(r);
            res.put(resource.getCode(), resource);
        }


        return res;
    }

    /**
     * Same query as listAllSubscribeScene, with "report" bound to the trailing type placeholder.
     */
    @Override
    public Map<String, RuntimeResource> listAllSubscribeReport(List<String> codes) {
        if (codes == null) {
            codes = new ArrayList<>(0);
        }

        Map<String, RuntimeResource> res = new HashMap<>();
        List<String> param = new ArrayList<>();
        String sql = LIST_ALL_SUB_RESOURCE_BY_TYPE.replace("#replace", this.buildCodesSQL("rr.code", codes));
        param.addAll(codes);
        param.add("report");
        List<Map<String, Object>> result = baseDao.findByNativeSQLToListMap(sql, param.toArray());
        for (Map<String, Object> r : result) {
            RuntimeResource resource = this.changeMapToResource(r);
            res.put(resource.getCode(), resource);
        }

        return res;
    }


    /**
     * Reads a Clob fully into a String through Clob2StringUtil, turns any other non-String object
     * into a String with toString, and leaves null as null.
     */
    private String changeClobToString(Object value) {
        if (value != null) {
            if (value instanceof Clob) {
                value = Clob2StringUtil.clob2String((Clob) value);
            } else if (!(value instanceof String)) {
                value = value.toString();
            }
        }
        return (String) value;
    }

    /**
     * Builds a map whose lists start with the resource itself, followed by its children. Visual
     * resources are keyed by id and get the resources whose parentId matches. Report resources are
     * keyed by code and get the scenes listed in their JSON content. Any other type is keyed by
     * code and stays a single-element list.
     */
    @Override
    public Map<String, List<RuntimeResource>> listAllResource() {
        Map<String, List<RuntimeResource>> res = new HashMap<>();
        // Only subscriptions never sent, or whose sendtime does not begin with the current date as
        // DateUtils formats it, qualify.
        List<Map<String, Object>> result = baseDao.findByNativeSQLToListMap(
                LIST_ALL_RESOURCES
                , new Object[]{DateUtils.format(new Date())});
        List<String> needQueryChildrenIds = new ArrayList<>();
        Set<String> needQueryReportCodes = new HashSet<>();
        Map<String, List<String>> reportScenes = new HashMap<>();

        for (Map<String, Object> r : result) {
            RuntimeResource resource = new RuntimeResource();
            // RES_CODE is the only one of these columns checked for null; the others are
            // dereferenced directly.
            resource.setId(r.get("RES_ID").toString());
            if (r.get("RES_CODE") != null) {
                resource.setCode(r.get("RES_CODE").toString());
            }
            resource.setName(r.get("RES_NAME").toString());
            resource.setParentId(r.get("RES_PARENTID").toString());
            resource.setType(r.get("RES_TYPE").toString());
            resource.setTables(changeClobToString(r.get("RES_TABLES")));
            resource.setContent(changeClobToString(r.get("CONTENT")));
            if (r.get("HASRESOURCETREE") != null) {
                resource.setHasResourceTree(r.get("HASRESOURCETREE").toString());
            } else {
                resource.setHasResourceTree("0");
            }

            // A new list is created per row, so when the join returns a resource more than once,
            // the later row's list replaces the earlier one under the same key.
            List<RuntimeResource> resources = new ArrayList<>();
            resources.add(resource);

            // Visual resources are keyed by id because the child lookup below matches on parentId;
            // a duplicated visual row also adds its id to the list again.
            if ("visual".equals(resource.getType())) {
                needQueryChildrenIds.add(resource.getId());
                res.put(resource.getId(), resources);
            } else if ("report".equals(resource.getType())) {
                res.put(resource.getCode(), resources);
                String content = resource.getContent();
                // The content must parse to a JSON object with a "scenes" array of codes; the set
                // removes codes shared by several reports so each is queried once.
                Map<String, Object> config = (Map<String, Object>) JSONUtils.json2JavaBean(content, Map.class);
                List<String> scenes = (List<String>) config.get("scenes");
                needQueryReportCodes.addAll(scenes);
                reportScenes.put(resource.getCode(), scenes);
            } else {
                res.put(resource.getCode(), resources);
            }
        }

        // The HQL gets one "?" per collected parent id and is skipped entirely when there are
        // none, so no empty "in ()" is produced.
        if (needQueryChildrenIds.size() > 0) {

            String[] params = new String[needQueryChildrenIds.size()];
            Arrays.fill(params, "?");
            String hql = LIST_RESOURCE_BY_PIDS.replace("#replace", StringUtils.join(params, ","));
            List<RuntimeResource> queryCs = baseDao1.list(hql, needQueryChildrenIds.toArray());

            for (RuntimeResource r : queryCs) {
                // Children whose parentId has no entry in the map are dropped.
                List<RuntimeResource> rs = res.get(r.getParentId());
                if (rs != null) {
                    rs.add(r);
                }
            }
        }

        if (needQueryReportCodes.size() > 0) {

            String[] params = new String[needQueryReportCodes.size()];
            Arrays.fill(params, "?");
            String hql = LIST_ALL_REPORT_SCENES.replace("#replace", StringUtils.join(params, ","));
            List<RuntimeResource> queryCs = baseDao1.list(hql, needQueryReportCodes.toArray());
            // Scene resources indexed by code; if two share a code, the last one returned wins.
            Map<String, RuntimeResource> rm = new HashMap<>();

            for (RuntimeResource r : queryCs) {
                rm.put(r.getCode(), r);
            }

            // For example, a report R with scenes ["s1","s2"] where only s1 was found ends as [R,
            // s1]; order follows the report's own scenes list.
            for (Map.Entry<String, List<String>> m : reportScenes.entrySet()) {

                List<String> scenes = m.getValue();
                String code = m.getKey();
                List<RuntimeResource> rs = res.get(code);
                if (rs != null) {
                    for (String s : scenes) {
                        if (rm.get(s) != null) {
                            rs.add(rm.get(s));
                        }
                    }
                }
            }
        }

        return res;
    }

    @Override
    public Map<String, String> listAllDsName() {
        // Rows missing either ID or NAME are skipped; a repeated ID keeps the last NAME read.
        List<Map<String, Object>> result = baseDao.findByNativeSQLToListMap(LIST_ALL_DSINFO);
        Map<String, String> dsMapping = new HashMap<>();

        for (Map<String, Object> r : result) {
            if (null == r.get("NAME") || null == r.get("ID")) {
                continue;
            }
            dsMapping.put(r.get("ID").toString(), r.get("NAME").toString());
        }

        return dsMapping;
    }

    @Override
    public Map<String, OrgUser> listAllSubOrgUser() {
        // Keyed by user id, so one entry per subscribed user.
        Map<String, OrgUser> res = new HashMap<>();
        List<Map<String, Object>> result = baseDao.findByNativeSQLToListMap(LIST_ALL_SUB_USER);

        for (Map<String, Object> r : result) {
            OrgUser user = this.changeMapToOrgUser(r);

            res.put(user.getId(), user);
        }

        return res;
    }

    /**
     * Columns are cast straight to String, and only id, code, department, email, name and WeChat
     * number are copied.
     */
    private OrgUser changeMapToOrgUser(Map<String, Object> map) {
        OrgUser ou = new OrgUser();
        String id = (String) map.get("ID");
        String code = (String) map.get("CODE");
        String dept_id = (String) map.get("DEPT_ID");
        String email = (String) map.get("EMAIL");
        String name = (String) map.get("NAME");
        String weixin_no = (String) map.get("WEIXIN_NO");
        ou.setId(id);
        ou.setCode(code);
        ou.setDeptId(dept_id);
        ou.setEmail(email);
        ou.setName(name);
        ou.setWeixinNo(weixin_no);

        return ou;
    }

    /**
     * Maps each report's code to its scene resources without the report itself, unlike
     * listAllResource. The collection must not be null, and every report's content must hold a
     * "scenes" list. A report whose scenes are all missing maps to an empty list.
     */
    @Override
    public Map<String, List<RuntimeResource>> listReportChildrenResource(Collection<RuntimeResource> values) {
        Map<String, List<RuntimeResource>> result = new HashMap<>();

        if (values.size() > 0) {

            Set<String> needQueryReportCodes = new HashSet<>();
            Map<String, Map<String, Object>> reportConfigMap = new HashMap<>();
            HashMap<String, RuntimeResource> searchResult = new HashMap<>();

            for (RuntimeResource reportResource : values) {
                Map<String, Object> config = (Map<String, Object>) JSONUtils.json2JavaBean(reportResource.getContent(), Map.class);
                // Configs are kept by report id so each JSON is parsed once and reused in the
                // second loop.
                reportConfigMap.put(reportResource.getId(), config);
                List<String> scenes = (List<String>) config.get("scenes");
                needQueryReportCodes.addAll(scenes);
            }

            String[] params = new String[needQueryReportCodes.size()];
            Arrays.fill(params, "?");

            String sql = LIST_RESOURCE_BY_CODES.replace("#replace", StringUtils.join(params, ","));
            // The query is skipped when no report lists any scene, which avoids running "in ()"
            // with no placeholders.
            List<Map<String, Object>> items = needQueryReportCodes.isEmpty() ? new ArrayList<Map<String, Object>>()
                    : baseDao.findByNativeSQLToListMap(sql, needQueryReportCodes.toArray());

            for (Map<String, Object> r : items) {
                RuntimeResource resource = this.changeMapToResource(r);
                searchResult.put(resource.getCode(), resource);
            }

            // Results are keyed by code while configs are keyed by id, so two reports sharing a
            // code leave only the later one's children.
            for (RuntimeResource reportResource : values) {
                Map<String, Object> config = reportConfigMap.get(reportResource.getId());
                List<String> scenes = (List<String>) config.get("scenes");
                List<RuntimeResource> childrenList = new ArrayList<>();
                for (String childCode : scenes) {
                    RuntimeResource child = searchResult.get(childCode);
                    if (child != null) {
                        childrenList.add(child);
                    }
                }

                result.put(reportResource.getCode(), childrenList);
            }

        }
        return result;
    }


    static {
        // The upper-case aliases in these native queries are the map keys the mapping methods read
        // back, so renaming an alias here requires changing the matching get call.
        LIST_ALL_SUBS = "select sub.id        as ID," +
                " sub.code      as RES_CODE," +
                " sub.userid    as USER_ID," +
                " sub.restype   as RES_TYPE," +
                " send.sendtime as SENDTIME" +
                " from pf_tempo_subscribe sub" +
                " inner join pf_tempo_achieve_resource ar" +
                " on sub.code = ar.code " +
                " left join pf_tempo_subscribesend send" +
                " on sub.id = send.subscribeId" +
                " where  #replace and sub.restype is not null" +
                " and sub.issubscribe = 1";
        LIST_ALL_SUB_USER = "select ou.ID,ou.BIRTHDAY,ou.CODE," +
                "ou.CREATETIME,ou.CREATOR_ID,ou.DEPT_ID,ou.EDUCATION,ou.EMAIL," +
                "ou.FAMILY_PHONE,ou.FOLK,ou.HANDSET,ou.LAST_UPDATE_TIME,ou.NAME,ou.SEX," +
                "ou.SORTNO,ou.SYSTEM_USER,ou.USERSTATUS,ou.WEIXIN_NO " +
                " from pf_org_user ou where exists" +
                " (select 1 from pf_tempo_subscribe sub" +
                " where sub.issubscribe = 1" +
                " and sub.userid = ou.id)";
        LIST_ALL_SUB_RESOURCE_BY_TYPE = " select res.id        as RES_ID," +
                " res.code      as RES_CODE," +
                " res.name      as RES_NAME," +
                " res.parent_id as RES_PARENTID," +
                " res.type      as RES_TYPE," +
                " res.tables    as RES_TABLES," +
                " res.approvestatus   as RES_APPROVESTATUS," +
                " res.content   as CONTENT," +
                " res.has_resourceTree as HASRESOURCETREE " +
                " from" +
                " (select *" +
                " from pf_tempo_runtime_resource rr" +
                " where #replace and rr.type = ?" +
                " and (rr.device is null or rr.device <> 'mobile')" +
                " and exists (select sub.code" +
                " from pf_tempo_subscribe sub" +
                " where sub.issubscribe = 1 and sub.code = rr.code)" +
                ") res" +
                " inner join pf_tempo_achieve_resource ar" +
                " on res.code = ar.code";
        LIST_ALL_RESOURCES = "select res.id        as RES_ID," +
                " res.code      as RES_CODE," +
                " res.name      as RES_NAME," +
                " res.parent_id as RES_PARENTID," +
                " res.type      as RES_TYPE," +
                " res.tables    as RES_TABLES," +
                " res.content   as CONTENT," +
                " res.has_resourceTree as HASRESOURCETREE " +
                " from pf_tempo_runtime_resource res" +
                " inner join pf_tempo_achieve_resource ar on res.code = ar.code " +
                " inner join (select sub.id        as ID," +
                " sub.code      as RES_CODE," +
                " sub.userid    as USER_ID," +
                " sub.restype   as RESTYPE," +
                " send.sendtime as SENDTIME" +
                " from pf_tempo_subscribe sub" +
                " left join pf_tempo_subscribesend send" +
                " on sub.id = send.subscribeId" +
                " where sub.issubscribe = 1" +
                " and (send.sendtime is null or  send.sendtime not like concat(?, '%')))" +
                " r on r.RES_CODE = res.code or r.RES_CODE = res.id" +
                " where res.device != 'mobile' or res.device is null" +
                " order by res.sort";
        LIST_RESOURCE_BY_CODES = " select res.id        as RES_ID," +
                " res.code      as RES_CODE," +
                " res.name      as RES_NAME," +
                " res.parent_id as RES_PARENTID," +
                " res.type      as RES_TYPE," +
                " res.tables    as RES_TABLES," +
                " res.content   as CONTENT," +
                " res.has_resourceTree as HASRESOURCETREE " +
                " from " +
                " pf_tempo_runtime_resource res " +
                " where res.code in (#replace)";
        LIST_RESOURCE_BY_PIDS = "from RuntimeResource where  parentId in (#replace) ";
        LIST_ALL_DSINFO="select id as ID, source_code as NAME from pf_tempo_datasource ";
        LIST_ALL_REPORT_SCENES = "from RuntimeResource where code in (#replace) and device = 'desktop'";
    }
}

/*
 * Reads subscription, resource and data-source rows for the mail detection step, mostly with
 * native SQL that returns row maps, and turns them into plain model objects. listAllSubs returns
 * one entry per active subscription row whose send time does not start with the current formatted
 * date text. listAllResource builds lists keyed by resource id or code, each led by its main
 * resource and then extended with child or scene resources fetched by HQL. listAllDsName maps
 * data-source ids to names; the methods share no state and need no call order.
 */
package com.valdarex.tempo.pa.mail.mail.dao.impl;

import com.valdarex.tempo.designer.bicommon.runtime.model.RuntimeResource;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.pa.mail.mail.dao.IDetectMailDao;
import com.valdarex.tempo.portal.model.SubInfo;
import com.valdarex.tempo.portal.model.SubscribeModel;
import com.valdarex.tempo.portal.model.SubscribeSend;
import com.valdarex.tempo.utils.Clob2StringUtil;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DetectMailDao implements IDetectMailDao {

    private static Logger logger = Logger.getLogger(DetectMailDao.class);
    /**
     * Used here only for native SQL queries that come back as lists of row maps.
     */
    @Autowired
    private IBaseDao<SubscribeSend, Long> baseDao;
    /**
     * Used for the HQL lookups that return RuntimeResource objects.
     */
    @Autowired
    private IBaseDao<RuntimeResource, Long> baseDao1;

    /**
     * Active subscriptions (issubscribe = 1, restype set) whose code has an achieve_resource row;
     * the left join keeps subscriptions with no send record, and the single parameter is a prefix
     * that excludes send times starting with it, so a subscription with several send rows can
     * appear once per non-matching row.
     */
    private static final String LIST_ALL_SUBS =
            "select sub.id        as ID, "   +
            "sub.code      as RES_CODE, "   +
            "sub.userid    as USER_ID, "    +
            "sub.restype   as RES_TYPE, "   +
            "send.sendtime as SENDTIME "    +
            "from pf_tempo_subscribe sub "         +
            "inner join pf_tempo_achieve_resource ar "+
            "on sub.code = ar.code "+
            " left join pf_tempo_subscribesend send " +
            "on sub.id = send.subscribeId " +
            "where (send.sendtime is null " +
            " or  send.sendtime not like concat(?, '%')) " +
            "and sub.restype is not null " +
            "and sub.issubscribe = 1";
    /**
     * Runtime resources joined to pending subscriptions through either their code or their id, so
     * one resource can come back once per matching subscription row; the device filter keeps rows
     * not marked mobile or with no device, rows are ordered by res.sort, and the one parameter is
     * the same send-time prefix as in LIST_ALL_SUBS.
     */
    private static final String LIST_ALL_RESOURCES =
            "select res.id        as RES_ID, " +
            "res.code      as RES_CODE, " +
            "res.name      as RES_NAME, " +
            "res.parent_id as RES_PARENTID, " +
            "res.type      as RES_TYPE, " +
            "res.tables    as RES_TABLES, " +
            "res.content   as CONTENT, " +
            "res.has_resourceTree as HASRESOURCETREE  " +
            "from pf_tempo_runtime_resource res " +
            "inner join pf_tempo_achieve_resource ar "+
            "on res.code = ar.code "+
            " inner join " +
            "(select sub.id        as ID, " +
            "sub.code      as RES_CODE, " +
            "sub.userid    as USER_ID, " +
            "sub.restype   as RESTYPE, " +
            "send.sendtime as SENDTIME " +
            "from pf_tempo_subscribe sub " +
            "left join pf_tempo_subscribesend send " +
            "on sub.id = send.subscribeId " +
            "where sub.issubscribe = 1 "  +
            "and (send.sendtime is null " +
            "or  send.sendtime not like concat(?, '%'))) r " +
            "on r.RES_CODE = res.code " +
            "or r.RES_CODE = res.id " +
            "where res.device != 'mobile' " +
            "or res.device is null " +
            "order by res.sort";
    /**
     * HQL template whose #replace is swapped for a run of ? placeholders, one per parent id,
     * before it is run.
     */
    private static final String LIST_RESOURCE_BY_PIDS = "from RuntimeResource where " +
            " parentId in (#replace) ";
    private static final String LIST_ALL_DSINFO = "select id as ID, source_code as NAME from pf_tempo_datasource ";
    /**
     * Same #replace scheme, matching scene codes and keeping only desktop rows.
     */
    private static final String LIST_ALL_REPORT_SCENES = "from RuntimeResource where code in (#replace) and device = 'desktop'";

    @Override
    public List<SubInfo> listAllSubs() {
        // The parameter is the DateUtils text for now, used as a LIKE prefix, so a subscription
        // already sent under that prefix is left out.
        List<Map<String, Object>> subs = baseDao.findByNativeSQLToListMap(LIST_ALL_SUBS,
                DateUtils.format(new Date()));
        List<SubInfo> infs = new ArrayList<SubInfo>();
        for (Map<String, Object> s : subs) {
            SubInfo info = new SubInfo();
            if (s.get("SENDTIME") != null) {
                info.setSendTime(s.get("SENDTIME").toString());
            }
            SubscribeModel model = new SubscribeModel();
            // RES_CODE, ID, RES_TYPE and USER_ID are read with toString and no null check, so a
            // row with any of them null throws; only SENDTIME may be missing.
            model.setCode(s.get("RES_CODE").toString());
            model.setId(s.get("ID").toString());
            model.setResType(s.get("RES_TYPE").toString());
            model.setUserId(s.get("USER_ID").toString());
            info.setSubModel(model);
            infs.add(info);
        }
        return infs;
    }

    @Override
    public Map<String, List<RuntimeResource>> listAllResource() {
        // Key is the resource id for visual resources and the resource code otherwise; each value
        // list starts with that resource.
        Map<String, List<RuntimeResource>> res = new HashMap<String, List<RuntimeResource>>();
        List<Map<String, Object>> result = baseDao.findByNativeSQLToListMap(LIST_ALL_RESOURCES,
                DateUtils.format(new Date()));
        // Ids of visual resources whose children are fetched together in one query below.
        List<String> needQueryChildrenIds = new ArrayList<String>();
        // Scene codes from all reports, held in a set so each code is bound once in the query.
        Set<String> needQueryReportCodes = new HashSet<String>();
        // Report code to its own scene list, which keeps each report's scene order for the append
        // step.
        Map<String, List<String>> reportScenes = new HashMap<String, List<String>>();
        for (Map<String, Object> r : result) {
            RuntimeResource resource = new RuntimeResource();
            resource.setId(r.get("RES_ID").toString());
            if (r.get("RES_CODE") != null) {
                resource.setCode(r.get("RES_CODE").toString());
            }
            resource.setName(r.get("RES_NAME").toString());
            resource.setParentId(r.get("RES_PARENTID").toString());
            resource.setType(r.get("RES_TYPE").toString());
            if (r.get("RES_TABLES") != null) {
                resource.setTables(r.get("RES_TABLES").toString());
            }
            if (r.get("CONTENT") != null) {
                if (r.get("CONTENT") instanceof java.sql.Clob) {
                    resource.setContent(Clob2StringUtil.clob2String((java.sql.Clob) r.get("CONTENT")));
                } else {
                    resource.setContent(r.get("CONTENT").toString());
                }
            }
            if (r.get("HASRESOURCETREE") != null) {
                resource.setHasResourceTree(r.get("HASRESOURCETREE").toString());
            } else {
                // A missing flag is stored as "0", so hasDynamicPrivilege falls through to its
                // table-based test for such rows.
                resource.setHasResourceTree("0");
            }
            // A fresh list per row; when the subscription join returns the same resource twice,
            // the later put replaces the earlier list under the same key.
            List<RuntimeResource> resources = new ArrayList<RuntimeResource>();

            resources.add(resource);

            if ("visual".equals(resource.getType())) {
                needQueryChildrenIds.add(resource.getId());
                res.put(resource.getId(), resources);
            } else if ("report".equals(resource.getType())) {
                res.put(resource.getCode(), resources);
                String content = resource.getContent();
                // Report content must be JSON whose scenes entry is a list of scene codes; that
                // list feeds the shared set and is remembered per report.
                Map<String, Object> config = (Map<String, Object>) JSONUtils.json2JavaBean(content, Map.class);
                List<String> scenes = (List<String>) config.get("scenes");
                needQueryReportCodes.addAll(scenes);
                reportScenes.put(resource.getCode(), scenes);
            } else {
                res.put(resource.getCode(), resources);
            }
        }

        // 如果visual下面有子的resource时,追加进去
        if (needQueryChildrenIds.size() > 0) {
            // One ? per id, e.g. three ids give "?,?,?", so the ids are bound as parameters rather
            // than written into the HQL.
            String[] params = new String[needQueryChildrenIds.size()];
            Arrays.fill(params, "?");
            String hql = LIST_RESOURCE_BY_PIDS.replace("#replace", StringUtils.join(params, ","));
            List<RuntimeResource> queryCs = baseDao1.list(hql, needQueryChildrenIds.toArray());
            for (RuntimeResource r : queryCs) {
                // Each child is appended to its parent visual's list; a child whose parentId is
                // not a key in res is dropped.
                List<RuntimeResource> rs = res.get(r.getParentId());
                if (rs != null) {
                    rs.add(r);
                }
            }
        }

        // 如果report下面有场景,追加进去
        if (needQueryReportCodes.size() > 0) {
            String[] params = new String[needQueryReportCodes.size()];
            Arrays.fill(params, "?");
            String hql = LIST_ALL_REPORT_SCENES.replace("#replace", StringUtils.join(params, ","));
            List<RuntimeResource> queryCs = baseDao1.list(hql, needQueryReportCodes.toArray());
            // Fetched scenes indexed by code so each report can pick its own in its own order.
            Map<String, RuntimeResource> rm = new HashMap<String, RuntimeResource>();
            for (RuntimeResource r : queryCs) {
                rm.put(r.getCode(), r);
            }
            for (Map.Entry<String, List<String>> m : reportScenes.entrySet()) {
                List<String> scenes = m.getValue();
                String code = m.getKey();
                List<RuntimeResource> rs = res.get(code);
                if (rs != null ) {
                    for (String s : scenes) {
                        // Scene codes with no desktop match are skipped; a scene listed by two
                        // reports is appended to both lists as the same object.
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
        List<Map<String, Object>> result = baseDao.findByNativeSQLToListMap(LIST_ALL_DSINFO);
        Map<String, String> dsMapping = new HashMap<String, String>();
        for (Map<String, Object> r : result) {
            // Rows without an id or a name are skipped, and when two rows share an id the later
            // one wins.
            if (null != r.get("NAME") && null != r.get("ID")) {
                dsMapping.put(r.get("ID").toString(), r.get("NAME").toString());
            }
        }
        return dsMapping;
    }
}

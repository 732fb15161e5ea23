/*
 * Serves the achievement-watch queries by calling the DAO and reshaping the rows it returns; the
 * only shared state is the injected DAO. For the project query, rows arrive once per project and
 * privilege pair; projectInfoHandle drops projects created outside the date window and folds the
 * remaining rows into one map per project with ADMINS and USES name lists. The resource total is
 * then fetched for the kept project IDs. The theme query merges rows that share a NAME into one
 * record whose ID joins both IDs and whose DEVICE becomes pc_mobile.
 */
package com.valdarex.tempo.achievemgt.achievewatch.service.impl;

import com.valdarex.tempo.achievemgt.achievewatch.dao.IAchieveWatchDao;
import com.valdarex.tempo.achievemgt.achievewatch.service.IAchieveWatchService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AchieveWatchService implements IAchieveWatchService {

    @Autowired
    private IAchieveWatchDao achieveWatchDao;

    /**
     * projectCount is the number of grouped projects left after date filtering, not the number of
     * raw DAO rows, so it can be smaller than the query result.
     */
    @Override
    public Map<String, Object> queryProjectAndInfo(String dLevelCode, String projectName, Long startDate, Long endDate,
                                                   Boolean hasDescendant) {
        Map<String, Object> result = new HashMap<>();
        List<Map<String, Object>> projects = achieveWatchDao.queryProject(dLevelCode, projectName, startDate,
                endDate, hasDescendant);
        // 处理项目信息
        projects = projectInfoHandle(projects, startDate, endDate);
        result.put("projectCount", projects.size());
        result.put("projects", projects);
        // Each PROJECTID is wrapped in single quotes before it reaches getResourceCount, so
        // project P1 is passed as 'P1'.
        List<String> ids = new ArrayList<>();
        for (Map<String, Object> map: projects) {
            ids.add("'" + (String)map.get("PROJECTID") + "'");
        }
        // With no surviving projects the count query is skipped and resourceCount is 0, so
        // getResourceCount never receives an empty list.
        if (ids.size() == 0) {
            result.put("resourceCount", 0);
        } else {
            Map<String ,Object> count = achieveWatchDao.getResourceCount(ids);
            result.put("resourceCount", count.get("COUNT_NUM"));
        }

        return result;
    }

    @Override
    public List<Map<String, Object>> queryResourceByProjectId(String projectId) {
        return achieveWatchDao.queryResourceByProjectId(projectId);
    }

    @Override
    public List<Map<String, Object>> queryResourceByThemeId(String themeId) {
        List<Map<String, Object>> scenes = achieveWatchDao.queryResourceByThemeId(themeId);
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Map<String, Object>> map = new HashMap<>();
        Map<String, Object> sceneData, temp;
        String name;
        // A null list from the DAO gives an empty result rather than an exception.
        if (scenes != null) {
            for(int i=0; i<scenes.size(); i++) {
                sceneData = scenes.get(i);
                // Rows with a null NAME all use the key "", so they merge with each other.
                name = null != sceneData.get("NAME") ? sceneData.get("NAME").toString() : "";
                // Merging mutates the first row kept for the name. If the first row A is desktop
                // and row B follows, the ID becomes A_B. Otherwise the newer ID goes first: mobile
                // A then B gives B_A. After one merge DEVICE is pc_mobile, so a third row C gives
                // C_A_B.
                if (map.containsKey(name)) {
                    temp = map.get(name);
                    if ("desktop".equals(temp.get("DEVICE"))) {
                        temp.put("ID", temp.get("ID") + "_" + sceneData.get("ID"));
                    } else {
                        temp.put("ID", sceneData.get("ID") + "_" + temp.get("ID"));
                    }
                    temp.put("DEVICE", "pc_mobile");
                    // The merged STATE is "0" only when both sides are "0"; any other pair,
                    // including a null, gives "1".
                    temp.put("STATE","0".equals(temp.get("STATE")) && "0".equals(sceneData.get("STATE")) ? "0":"1");
                } else {
                    map.put(name, sceneData);
                }
            }
        }

        // Output order follows HashMap iteration, not the order of the DAO rows.
        for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
            result.add(entry.getValue());
        }

        return result;
    }

    /**
     * index maps PROJECTID to that project's position in result, so each project appears once, in
     * the order of its first row.
     */
    private  List<Map<String, Object>> projectInfoHandle(List<Map<String, Object>> data, Long startDate, Long endDate) {
        List<Map<String, Object>> result = new ArrayList<>();
        Map<String, Integer> index =  new HashMap<>();
        Map<String, Object> map, project;
        Date createtime;
        String projectId;
        for(int i=0; i < data.size(); i++) {
            map = data.get(i);
            createtime = (Date) map.get("PROJECTCREATETIME");
            // 获取选定时间范围内的项目
            if ((createtime != null && startDate != null  && createtime.getTime() < startDate) ||
                    (createtime != null && endDate != null  && createtime.getTime() >= (endDate + 24 * 60 * 60 * 1000))) {
                continue;
            }
            projectId = (String) map.get("PROJECTID");
            if (index.containsKey(projectId)) {
                project = result.get(index.get(projectId));
                // A privilege name is collected only when the row's USERID differs from PRIVUID
                // and PRIVNAME is not blank. Type "1" goes to ADMINS and "2" to USES. Duplicate
                // names are not removed.
                if (map.get("USERID") != null  && !map.get("USERID").equals(map.get("PRIVUID"))) {
                    if ("1".equals(map.get("PRIVTYPE")) && StringUtils.isNotBlank((String)map.get("PRIVNAME"))) {
                        List<Object> admins = (List<Object>) project.get("ADMINS");
                        admins.add(map.get("PRIVNAME"));
                    } else if ("2".equals(map.get("PRIVTYPE")) && StringUtils.isNotBlank((String)map.get("PRIVNAME"))) {
                        List<Object> uses = (List<Object>) project.get("USES");
                        uses.add(map.get("PRIVNAME"));
                    }
                }
            } else {
                // The first row of a project supplies the project-level columns; later rows add
                // only privilege names.
                project = new HashMap<>();
                project.put("PROJECTID", map.get("PROJECTID"));
                project.put("PROJECTNAME", map.get("PROJECTNAME"));
                project.put("USERNAME", map.get("USERNAME"));
                project.put("PROJECTCREATETIME", map.get("PROJECTCREATETIME"));
                project.put("PROJECTORGID", map.get("PROJECTORGID"));
                project.put("USERID", map.get("USERID"));
                project.put("AUTHOR", map.get("AUTHOR"));
                project.put("ADMINS", new ArrayList<>());
                project.put("USES", new ArrayList<>());

                if (map.get("USERID") != null  && !map.get("USERID").equals(map.get("PRIVUID"))) {
                    if ("1".equals(map.get("PRIVTYPE")) && StringUtils.isNotBlank((String)map.get("PRIVNAME"))) {
                        List<Object> admins = (List<Object>) project.get("ADMINS");
                        admins.add(map.get("PRIVNAME"));
                    } else if ("2".equals(map.get("PRIVTYPE")) && StringUtils.isNotBlank((String)map.get("PRIVNAME"))) {
                        List<Object> uses = (List<Object>) project.get("USES");
                        uses.add(map.get("PRIVNAME"));
                    }
                }
                result.add(project);
                index.put((String)map.get("PROJECTID"), result.size()-1);
            }
        }
        index = null;
        return result;
    }
}

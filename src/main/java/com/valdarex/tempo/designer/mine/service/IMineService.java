/*
 * Workflow service over analysis themes, flows and projects: theme lookup, flow creation and
 * removal, execution state updates, project name queries and index ordering.
 */
package com.valdarex.tempo.designer.mine.service;

import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.user.model.User;

import java.util.List;
import java.util.Map;

/**
 * 工作流Service
 * 
 */

public interface IMineService {

	/**
	 * 根据主题ID查询主题对象
	 */
	TempoResource queryAnaylseThemeById(String themeId);
	
	/**
	 * 加载所有项目主题对象
	 */
	List<TempoResource> loadAllAnalyseChildrenById(String id);

	/**
	 * 创建分析流程
	 */
	boolean createAnalyseFlow(TempoResource mtr);

	Map<String, Object> deleteTheme(Map<String, Object> param);

	boolean removeProgress(String id);

    boolean updateProgressName(String progressId, String flowName);
    
    /**
     * The kill-status and app-id updates are both keyed by execution id, and queryAppIdByExeId
     * reads the stored app id back.
     */
    void updateFlowStatusByKill(String exeId,String status);

    void updateFlowAppId(String exeId,String appId);

    String queryAppIdByExeId(String exeId);
    
    Map<String, Object> queryThemenameAndPnameById(String projectId);
    
    Map<String, Object> executeFlow(String top,String tid,User user);

    /**
     * FlowJob uses this to fill a flow's missing projectName attribute.
     */
    String queryProjectNameByProjectId(String projectId);

    List<TempoResource> loadAnalyseInfoByThemeId(String id);

    void plusAllIdx(String projectId,String idx);

    void updateIdx(String id,String idx);
}

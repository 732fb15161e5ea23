package com.valdarex.tempo.mine.insight.dao;

import com.valdarex.tempo.mine.insight.model.InsightInfo;

import java.util.List;
import java.util.Map;

/**
 * Persistence operations for InsightInfo rows. Lookups that expect one row return null when
 * nothing matches. The list-by-pid variant returns rows without their info text, so callers
 * needing info must use another method.
 */
public interface IInsightDao {

	/**
	 * 保存标签描述信息
	 */
	public boolean saveInsightInfo(InsightInfo insightInfo);

	/**
	 * 查看标签列表
	 */
	public List<InsightInfo> listInsightInfo();

	/**
	 * 获取某个批次的所有标签
	 * 
	 * @param pid
	 *            批次id
	 * @return 标签列表
	 */
	public List<InsightInfo> listInsightInfoByPid(String pid);

	/**
	 * 获取标签描述列表
	 */
	public List<InsightInfo> listInsightInfoById(String insightId);

	/**
	 * 更新标签描述信息
	 */
	public boolean updateInsightInfo(InsightInfo insightInfo);

	/**
	 * 获取标签描述信息
	 */
	public InsightInfo getInsightInfo(Map<String, Object> params);

	/**
	 * 查询带目标分析流程的界面显示结果
	 * 
	 * @param flowId
	 */
	public InsightInfo getFlowInfoForView(String flowId);

	/**
	 * 查询流程标签描述信息
	 * 
	 * @param processId
	 */
	public Map getProcessInsightInfo(String processId);

	/**
	 * 查询各个end节点的界面效果图展示
	 * 
	 * @param insightId
	 */
	public Map getInsightInfoById(String insightId);

	/**
	 * 获取洞察结果
	 * 
	 * @param nodeId
	 * @param pid
	 */
	public List<InsightInfo> getInsightInfoByNodeId(String nodeId, String pid);

	/**
	 * 查询某个分析项目下所有的节点信息
	 * 
	 * @param pid
	 */
	public List<InsightInfo> listInsightAllInfoByPid(String pid);

	/**
	 * 查询一个项目下唯一的一个标签信息
	 * 
	 * @param pid
	 */
	public InsightInfo listInsightInfoByPidAndNodeType(String pid);

}

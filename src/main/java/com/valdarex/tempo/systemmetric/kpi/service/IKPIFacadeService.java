package com.valdarex.tempo.systemmetric.kpi.service;

import java.util.List;
import java.util.Map;

/**
 * Each getter computes one KPI on its own. KPIService maps each requested api name to exactly one
 * of these getters, so adding or renaming a KPI also needs a matching branch there. Counts are
 * returned as long; table space and coverage rate are returned as double.
 */
public interface IKPIFacadeService {
	/**
	 * 数据管理平台注册用户量
	 * @return 用户个数
	 */
	public long getBusinessUserRegNum();
	/**
	 * 平台在线人数
	 * @return 人数
	 */
	public long getBusinessSystemOnlineNum();
	/**
	 * 当日登录人数
	 * @return 人数
	 */
	public long getBusinessDayLoginNum();
	/**
	 * 当前平台累计访问次数
	 * @return 次数
	 */
	public long getBusinessVisitCount();
	/**
	 * 数据管理平台当前session数量
	 * @return session数量
	 */
	public long getBusinessSystemSessionNum();
	/**
	 * 平台响应时间
	 * @return 时间
	 */
	public long getBusinessSystemResponseTime();
	/**
	 * 平台运行时间
	 * @return 时间（秒）
	 */
	public long getBusinessSystemRunningTime();
	/**
	 * 平台数据表空间
	 * @return 表空间大小
	 */
	public double getBusinessDataTableSpace();
	/**
	 * 业务数据采集耗时
	 * @return 业务数据采集耗时
	 */
	public long getBusinessSystemDBTime();
	/**
	 * 当日登录用户信息
	 * @return 用户名单
	 */
	public List<Map<String,Object>> getBusinessSystemLoginRoll();
	/**
	 * 当前登录用户信息
	 * @return 用户名单
	 */
	public List<Map<String,Object>> getBusinessSystemOnlineRoll();
	/**
	 * 项目个数
	 * @return 个数
	 */
	public long getProjectNum();
	/**
	 * 可视化主题数量
	 * @return 主题个数
	 */
	public long getVisualTopicsNum();
	/**
	 * 可视化场景（看板）数量
	 * @return 场景个数
	 */
	public long getVisualSceneNum();
	/**
	 * 数据挖掘主题数量
	 * @return 主题个数
	 */
	public long getDataMiningTopicsNum();
	/**
	 * 已创建的数据挖掘流程个数
	 * @return 流程个数
	 */
	public long getDataMiningFlowNum();
	/**
	 * 已发布的可视化场景
	 * @return 场景个数
	 */
	public long getPublishVisualSceneNum();
	/**
	 * 已发布的数据挖掘流程
	 * @return 挖掘流程个数
	 */
	public long getPublishDataMiningFlowNum();
	/**
	 * 被访问场景个数
	 * @return 场景个数
	 */
	public long getVisulSceneVisitedNum();
	/**
	 * 数据挖掘流程运行次数
	 * @return 运行次数
	 */
	public long getDataMiningFlowRunningNum();
	/**
	 * 可视化场景访问覆盖率
	 * @return 场景访问率
	 */
	public double getVisualSceneVisitedCoverageRate();
}

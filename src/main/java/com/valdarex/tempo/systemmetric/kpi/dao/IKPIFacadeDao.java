package com.valdarex.tempo.systemmetric.kpi.dao;

import java.util.List;
import java.util.Map;

/**
 * 系统评价指标 Dao 接口
 */
public interface IKPIFacadeDao {

    /**
     * 注册人数
     * 
     * @return
     */
    public long queryBusinessUserRegNum();

    /**
     * 日登陆人数
     *
     * @return
     */
    public long queryBusinessDayLoginNum();

    /**
     * 累计访问人数
     *
     * @return
     */
    public long queryBusinessVisitCount();


    /**
     * 系统服务响应时长
     *
     * @return
     */
    public long queryBusinessSystemResponseTime();

    /**
     * 业务应用系统占用表空间大小
     * 
     * @return
     */
    public double queryBusinessDataTableSpace();

    /**
     * 数据库平均响应时长
     * 
     * @return
     */
    public long queryBusinessSystemDBTime();

    /**
     * 日登陆总人员名单
     * 
     * @return
     */
    public List<Map<String, Object>> queryBusinessSystemLoginRoll();

    /**
     * 工程构建数
     * 
     * @return
     */
    public long queryProjectNum();


    /**
     * 可视化业务主题数
     * 
     * @return
     */
    public long queryVisualTopicsNum();

    /**
     * 可视化场景数
     * 
     * @return
     */
    public long queryVisualSceneNum();

    /**
     * 挖掘业务主题数
     * 
     * @return
     */
    public long queryDMTopicsNum();

    /**
     * 挖掘模型流数
     * 
     * @return
     */
    public long queryDMFlowNum();

    /**
     * 可视化场景发布数
     * 
     * @return
     */
    public long queryPublishVisualSceneNum();

    /**
     * 可视化场景访问量
     * 
     * @return
     */
    public long queryVisulSceneVisitedNum();
    
    /**
     * 流程发布数量
     * @return
     */
    public long queryPublishDataMiningFlowNum();
    
    /**
     * 流程运行量
     * @return
     */
    public long queryDataMiningFlowRunningNum();
    
    /**
     * Visual scene access coverage. The implementation returns a percentage rather than a 0–1
     * fraction, for example 37.5 for 3 visited out of 8 published. The value is rounded half-up to
     * six decimals. When no scene is published it returns 0 instead of dividing.
     */
    public double queryVisualSceneVisitedCoverageRate();


}

package com.valdarex.tempo.designer.mine.dao;

import com.valdarex.tempo.mine.writemessage.model.AppInfo;

import java.util.List;
import java.util.Map;

/**
 * 获取日志接口
 *
 */
public interface IMineProcessDao {

    /**
     * 获取日志信息
     * @param params
     */
    String getExecuteLog(Map<String, String> params);

    /**
     * 获取执行状态
     * @param params
     */
    AppInfo getExecuteStatus(Map<String, String> params);

    /**
     * 查询未完成的任务，返回id集合
     */
    List<String> getUnfinishedApp();

    /**
     * 根据指定的id更新status为kill，更新endtime为当前时间
     * @param id
     * @param status
     */
    int updateApplicationId(String id, String status);
}

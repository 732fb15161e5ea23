package com.valdarex.tempo.jpa.log.dao;

import com.valdarex.tempo.jpa.model.Log;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;
import java.util.Map;

/**
 * Data access for Log rows. Counts by pattern use SQL LIKE, so the caller supplies the wildcards.
 */
public interface ILogDao{   
    /**
     * 保存日志
     * @param log
     */
    void saveLog(Log log);
    
    /**
     * Returns every Log row, unfiltered and unpaged.
     */
    List<Log> queryAllLogs();
    
    /**
     * 分页条件查询
     * @param params
     * @param pa
     * @return
     */ 
    GridView findLogsByPage(Map<String, Object> params, PageAble pa);
    
    /**
     * 根据查询条件查询出全部数据
     * @param params
     * @return
     */
    List<Log> listLogs(Map<String, Object> params);
    
    /**
     * 按funcModule和comment查询日志数量
     * @return
     */
    long countLog(String funcModel,String comment);
    
    /**
     * 按日志信息匹配模式查询日志数量
     * @return
     */
    long countLog(String string);
}

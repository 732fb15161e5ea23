/*
 * Declares the operations for managing web-interface data source definitions and the category tree
 * that groups them. These cover paging, duplicate-checked create and update, deletion, previewing
 * rows and counts fetched through a query connection, parsing and script validation by data type,
 * and tenant-scoped lookups. Most results are maps carrying a boolean flag with message or
 * error-type keys rather than thrown exceptions.
 */
package com.valdarex.tempo.datasource.webmem.service;

import com.valdarex.tempo.datasource.webmem.model.TempoDataSourceWebMem;
import com.valdarex.tempo.datasource.webmem.model.TempoWebMemType;
import com.valdarex.tempo.jpa.web.GridView;

import java.util.List;
import java.util.Map;

public interface IWebMemService {
    public GridView pager(Map<String, Object> params);
    public List<TempoDataSourceWebMem> getAll();
    public Map<String, Object> save(TempoDataSourceWebMem dataSourceWebMem);
    public Map<String,Object> update(TempoDataSourceWebMem dataSourceWebMem);
    public Map<String,Object> updateWithScript(TempoDataSourceWebMem dataSourceWebMem);
    /**
     * Takes a batch of ids, and the implementation answers with one flag for the whole batch
     * rather than one per id.
     */
    public Map<String,Object> delete(List<String> ids);
    public Map<String,Object> loadData(TempoDataSourceWebMem dataSourceWebMem);
    public Map<String,Object> loadDataCount(TempoDataSourceWebMem dataSourceWebMem);
    public Map<String,Object> saveOrUpdateType(TempoWebMemType tempoWebMemType);
    public Map<String,Object> deleteType(String id);
    public List<TempoWebMemType> getTypeByPid(String pid);
    public List<TempoDataSourceWebMem> getTypeContentsByPid(String pid);
    public Map<String,Object> parserXML(TempoDataSourceWebMem dataSourceWebMem);
    public List<TempoWebMemType> getTypeByPidAndTenantId(String pid, String tenantId);
    List<String> getAPITablesByTenantId(String tenantId);
    Map<String, Object> validScript(TempoDataSourceWebMem dataSourceWebMem);

}

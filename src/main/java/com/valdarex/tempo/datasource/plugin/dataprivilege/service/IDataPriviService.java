/*
 * Service contract for data-privilege rules: saving a rule together with its filter items and
 * chosen columns in one call, listing rules, items and column privileges, deleting a rule's data
 * and checking whether a name is taken. Request values and results travel in maps keyed by name.
 */
package com.valdarex.tempo.datasource.plugin.dataprivilege.service;

import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeCol;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeItem;
import com.valdarex.tempo.oda.ODAException;

import java.util.List;
import java.util.Map;

public interface IDataPriviService {
	
	Map<String, Object> saveOrUpdate(List<String> insertCols,List<TempoDataPrivilegeItem> dataPriviItems,Map<String,Object> paramMap);

	/**
	 * The only method here declared to throw ODAException, since it reads a table's columns.
	 */
	List<Map<String, Object>> getTableColumns(Map<String, Object> paramMap) throws ODAException;

	List<TempoDataPrivilege> listDataPrivilege();

	List<TempoDataPrivilegeItem> listDataPrivilegeItem();

	List<TempoDataPrivilegeCol> listDataPrivilegeCol();

	List<TempoDataPrivilegeItem> listDataPrivilegeItem(String dataPriviId);

	List<TempoDataPrivilege> listDataPrivilegesByTableId(Map<String, Object> map);

	List<TempoDataPrivilegeCol> queryPriviColumns(Map<String, Object> map);

	Map<String, Object> deletePriviRuleInfo(Map<String, Object> map);

	boolean isNameExist(Map<String, Object> map);

}

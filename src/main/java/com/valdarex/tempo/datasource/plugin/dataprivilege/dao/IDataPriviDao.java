package com.valdarex.tempo.datasource.plugin.dataprivilege.dao;

import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeCol;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeItem;

import java.util.List;
import java.util.Map;

/**
 * DAO for data privilege rules, their item rows and their column privileges. Item and column rows
 * point to their parent rule through refId.
 */
public interface IDataPriviDao {
	
	/**
	 * Returns true when the save call hands back a non-null result.
	 */
	boolean insertDataPrivilege(TempoDataPrivilege dp);
	
	boolean insertDataPrivilegeItem(TempoDataPrivilegeItem dpItem);
	
	boolean editDataPrivilege(TempoDataPrivilege dp);
	
	boolean editDataPrivilegeItem(TempoDataPrivilegeItem dpItem);
	
	List<TempoDataPrivilege> queryAllDataPrivilege();
	
	List<TempoDataPrivilegeItem> queryAllDataPrivilegeItem();
	/**
	 * 查询全部列数据权限
	 */
	List<TempoDataPrivilegeCol> queryAllDataPrivilegeCol();
	
	/**
	 * Returns the item rows whose refId equals the given rule id.
	 */
	List<TempoDataPrivilegeItem> queryAllItemByRefId(String dataPriviId);
	/**
	 * <p>根据ID删除相应的规则</p>
	 * @param id	规则ID	
	 * @return	true-删除成功	false-删除失败
	 */
	boolean deletePriviById(String id);
	/**
	 * <p>根据ID删除与之关联的规则名细</p>
	 * @param refId 规则ID
	 * @return true-删除成功	false-删除失败
	 */
	boolean deletePriviItemsByRefId(String refId);
	/**
	 * <p>返回实体</p>
	 * @param id 实体ID
	 * @return 实体数据对象
	 */
	TempoDataPrivilege queryDataPrivilege(String id);

	/**
	 * <p>根据逻辑表ID返回相应的规则</p>
	 * @param map
	 * 			tableId 逻辑表ID
	 * @return List<TempoDataPrivilege>	List<dataPrivilege>
	 */
	List<TempoDataPrivilege> queryDataPrivilegesByTableId(Map<String,Object> map);
	
	/**
	 * <p>根据数据权限Id删除其相应的列权限</p>
	 * @param refId 数据权限Id
	 * @return true-删除成功	false-删除失败
	 */
	boolean deletePriviColumns(String refId); 
	
	/**
	 * <p>保存列数据权限列表</p>
	 * @param priviColumn	列数据权限
	 * @return true-保存成功	false-保存失败
	 */
	boolean insertPriviColumn(TempoDataPrivilegeCol priviColumn);
	/**
	 * <p>根据数据权限ID返回相应的列数据权限</p>
	 * @param refId	数据权限ID
	 * @return	List<TempoDataPrivilegeCol>
	 */
	List<TempoDataPrivilegeCol> getPriviColumns(String refId);

	/**
	 * Returns rules whose id matches any of the given ids. The array should hold at least one id.
	 */
	List<TempoDataPrivilege> getDataPrivilegeByIDs(Object[] ids);
	/**
	 * <p>检查名称是否已存在</p>
	 */
	List<TempoDataPrivilege> getDataPrivilegeByName(Map<String,Object> map);

	
	/**
	 * Returns every rule bound to the given data source code.
	 */
	List<TempoDataPrivilege> queryDataPrivilegeByDscode(String dsCode);
}

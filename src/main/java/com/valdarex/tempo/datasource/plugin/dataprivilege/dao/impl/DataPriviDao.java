/*
 * Persists and queries data-privilege rules, their filter items and their column privileges
 * through three injected generic DAOs, one per entity. Each method hands a fixed entity query with
 * positional ? parameters, or an entity, to a DAO and maps its result to the interface's return. A
 * non-null save or update result becomes true, a delete count above zero becomes true, and lists
 * pass through unchanged. Two queries are assembled per call: the ID query grows one placeholder
 * per ID, and the name check appends an optional ID exclusion.
 */
package com.valdarex.tempo.datasource.plugin.dataprivilege.dao.impl;

import com.valdarex.tempo.datasource.plugin.dataprivilege.dao.IDataPriviDao;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilege;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeCol;
import com.valdarex.tempo.datasource.plugin.dataprivilege.model.TempoDataPrivilegeItem;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DataPriviDao implements IDataPriviDao {
	
	private static final String QUERY_ALL_DATA_PRIVIS = "from TempoDataPrivilege";
	private static final String QUERY_ALL_DATA_PRIVIS_ITEM = "from TempoDataPrivilegeItem";
	private static final String QUERY_ALL_DATA_PRIVIS_COLS = "from TempoDataPrivilegeCol";
	/**
	 * Items point to their parent rule through refId, so this query and the matching delete act on
	 * all items of one rule at once.
	 */
	private static final String QUERY_ALL_DATA_PRIVIS_ITEM_BY_REFID = "from TempoDataPrivilegeItem t where t.refId=?";
	private static final String DELETE_DATA_PRIVIS_ITEM_BY_REFID = "delete from TempoDataPrivilegeItem where refId = ?";

	private static final String DELETE_DATA_PRIVI_BY_ID = "delete from TempoDataPrivilege where id=?";
	private static final String QUERY_DATA_PRIVIS_BY_ID = "from TempoDataPrivilege where id=?";
	private static final String QUERY_DATA_PRIVIS_BY_TABLEID = "from TempoDataPrivilege where tableId = ?";
	private static final String DELETE_DATA_PRIVIS_COLUMNS = "delete TempoDataPrivilegeCol where refId = ?";
	private static final String QUERY_DATA_PRIVIS_COLUMNS_BY_REFID = "from TempoDataPrivilegeCol where refId = ?";
	/**
	 * The ID query is built from these two halves, with placeholders inserted between them by
	 * getDataPrivilegeByIDs.
	 */
	private static final String QUERY_DATA_PRIVIS_BY_IDS_LEFT = "from TempoDataPrivilege where id in (";
	private static final String QUERY_DATA_PRIVIS_BY_IDS_RIGHT = ")";
	/**
	 * The name check is scoped to one data source; the same name under another dataSourceCode does
	 * not match.
	 */
	private static final String QUERY_DATA_PRIVIS_BY_NAME = "from TempoDataPrivilege where name = ? and dataSourceCode = ?";
	private static final String QUERY_DATA_PRIVIS_BY_DSCODE = "from TempoDataPrivilege where dataSourceCode=?";


	@Autowired
	IBaseDao<TempoDataPrivilege, Long> priviDao;

	@Autowired
	IBaseDao<TempoDataPrivilegeItem, Long> priviItemDao;
	
	@Autowired
	IBaseDao<TempoDataPrivilegeCol, Long> priviColumnDao;


	@Override
	public boolean insertDataPrivilege(TempoDataPrivilege dp) {
		return priviDao.save(dp) != null;
	}

	@Override
	public boolean insertDataPrivilegeItem(TempoDataPrivilegeItem dpItem) {
		return priviItemDao.save(dpItem) != null;
	}
	
	@Override
	public boolean editDataPrivilege(TempoDataPrivilege dp) {
		return priviDao.update(dp) != null;
	}

	@Override
	public boolean editDataPrivilegeItem(TempoDataPrivilegeItem dpItem) {
		return priviItemDao.update(dpItem) != null;
	}

	@Override
	public List<TempoDataPrivilege> queryAllDataPrivilege() {
		return priviDao.list(QUERY_ALL_DATA_PRIVIS);
	}

	@Override
	public List<TempoDataPrivilegeItem> queryAllDataPrivilegeItem() {
		return priviItemDao.list(QUERY_ALL_DATA_PRIVIS_ITEM);
	}

	@Override
	public List<TempoDataPrivilegeCol> queryAllDataPrivilegeCol() {
		return priviColumnDao.list(QUERY_ALL_DATA_PRIVIS_COLS);
	}

	@Override
	public List<TempoDataPrivilegeItem> queryAllItemByRefId(String dataPriviId) {
		return priviItemDao.list(QUERY_ALL_DATA_PRIVIS_ITEM_BY_REFID, new Object[]{dataPriviId});
	}

	@Override
	public boolean deletePriviById(String id) {
		// True needs at least one deleted row; an id matching no row gives false.
		return priviItemDao.delete(DELETE_DATA_PRIVI_BY_ID, new Object[]{id}) > 0;
	}

	@Override
	public boolean deletePriviItemsByRefId(String refId) {
		// A rule that has no items also gives false, so false alone does not mean the delete
		// failed.
		return priviItemDao.delete(DELETE_DATA_PRIVIS_ITEM_BY_REFID, new Object[]{refId}) > 0;
	}

	@Override
	public TempoDataPrivilege queryDataPrivilege(String id) {
		return priviDao.get(QUERY_DATA_PRIVIS_BY_ID, new Object[]{id});
	}

	@Override
	public List<TempoDataPrivilege> queryDataPrivilegesByTableId(Map<String, Object> map) {
		// The table ID is read from the "tableId" key; a missing key passes null as the parameter,
		// and a non-String value fails the cast with ClassCastException.
		String tableId = (String) map.get("tableId");
		List<TempoDataPrivilege> list = priviDao.list(QUERY_DATA_PRIVIS_BY_TABLEID,new Object[]{tableId});
		return list;
	}
	
	@Override
	public boolean deletePriviColumns(String refId) {

		return priviDao.delete(DELETE_DATA_PRIVIS_COLUMNS, new Object[]{refId}) > 0;
		
	}

	@Override
	public boolean insertPriviColumn(TempoDataPrivilegeCol priviColumn) {
		return priviColumnDao.save(priviColumn) != null;
	}

	@Override
	public List<TempoDataPrivilegeCol> getPriviColumns(String refId) {
		return priviColumnDao.list(QUERY_DATA_PRIVIS_COLUMNS_BY_REFID,new Object[]{refId});
	}

	@Override
	public List<TempoDataPrivilege> getDataPrivilegeByIDs(Object[] ids) {
		// Adds one placeholder per ID so the array binds positionally: for three IDs the query
		// ends in "in (?,?,?)", with no comma after the last.
		StringBuffer sql=new StringBuffer(QUERY_DATA_PRIVIS_BY_IDS_LEFT);
		for(int i=0;i<ids.length;i++){
			sql.append("?");
			if(i!=ids.length-1)
				sql.append(",");
		}
		sql.append(QUERY_DATA_PRIVIS_BY_IDS_RIGHT);
		return priviDao.list(sql.toString(), ids);
	}

	@Override
	public List<TempoDataPrivilege> getDataPrivilegeByName(Map<String, Object> paramMap) {
		// The optional id excludes one record, so a rule being edited can keep its own name
		// without matching itself.
		String id = (String) paramMap.get("id");
		String name = (String) paramMap.get("name");
		String dataSourceCode = (String) paramMap.get("dataSourceCode");
		StringBuffer sql = new StringBuffer(QUERY_DATA_PRIVIS_BY_NAME);

		List<String> list = new ArrayList<String>();
		list.add(name);
		list.add(dataSourceCode);
		// Parameters bind in placeholder order, so id and its " AND id != ?" clause go last: name
		// "r1", code "ds", id "7" give [r1, ds, 7]. A null or empty id skips the exclusion.
		if(id!=null && !"".equals(id)){
			list.add(id);
			sql.append(" AND id != ? ");
		}
		
		return priviDao.list(sql.toString(),list.toArray());
	}

	@Override
	public List<TempoDataPrivilege> queryDataPrivilegeByDscode(String dsCode) {
		return priviDao.list(QUERY_DATA_PRIVIS_BY_DSCODE,new Object[]{dsCode});
	}
}

/*
 * Stores and looks up MsgRecords rows, update records keyed by data source, schema and table name,
 * through IBaseDao with fixed query strings. isExist and update each choose between two
 * statements. A null schema, or the text "null" in any case, selects the schema-less variant
 * matched by data source and table only. save assigns a new UUID and a current timestamp before
 * storing.
 */
package com.valdarex.tempo.pa.mail.msg.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.pa.mail.model.MsgRecords;
import com.valdarex.tempo.pa.mail.msg.dao.ITableMsgDao;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class TableMsgDao implements ITableMsgDao {

	@Autowired
	private IBaseDao baseDao;
	
	private static final String QUERY_MSG = "from MsgRecords msg where  msg.dsName = ? and msg.schemaName = ? and msg.tableName = ?";
	/**
	 * ES records have no schema; "= ?" with a null parameter never matches in SQL, so this query
	 * tests "is null" (or the stored text "null") instead.
	 */
	private static final String QUERY_ES_MSG = "from MsgRecords msg where  msg.dsName = ? and (msg.schemaName is null or lower(msg.schemaName) = 'null') and msg.tableName = ?";
	private static final String UPDATE_ES_MSG = "update MsgRecords msg  set msg.frequency = ?, msg.bsTime = ?, msg.updateTime = ? "
			+ " where msg.dsName = ? and (msg.schemaName is null or lower(msg.schemaName) = 'null') and msg.tableName = ?";
	private static final String UPDATE_MSG = "update MsgRecords msg  set msg.frequency = ?, msg.bsTime = ?, msg.updateTime = ? "
			+ " where msg.dsName = ? and msg.schemaName = ? and msg.tableName = ?";
	private static final String QUERY_ALL = "from MsgRecords msg";
	/**
	 * Keeps only records with a frequency whose data source name matches, case-insensitively, the
	 * non-null source code of some DataSourceModel.
	 */
	private static final String QUERY_ALL_USED = "from MsgRecords msg where msg.frequency is not null "
			+ "and exists (select 1 from DataSourceModel ds where ds.sourceCode is not null "
			+ "and upper(ds.sourceCode) = upper(msg.dsName)) ";
	
	/** 
	 * @Description: 查询所有表信息  
	 * @return: 表信息
	 */
	@Override
	public List<MsgRecords> queryAllMsg() {
		List<MsgRecords> list = baseDao.list(QUERY_ALL);
		return list;
	}

	@Override
	public List<MsgRecords> queryAllUsedMsg() {
		List<MsgRecords> list = baseDao.list(QUERY_ALL_USED);
		return list;
	}

	/** 
	 * @Description: 保存表信息 
	 * @param msg
	 * @return: boolean
	 */
	@Override
	public boolean save(MsgRecords msg) {
		msg.setId(IDGenerator.getUUID());
		// The timestamp format is "yyyy-MM-dd HH:mm:ss"; success means baseDao.save returned a
		// non-null result.
		msg.setUpdateTime(DateUtils.getNow("yyyy-MM-dd HH:mm:ss"));
		return baseDao.save(msg) != null;
	}

	/** 
	 * @Description: 查询表信息是否存在
	 * @param msg
	 * @return: String     0:不存在  1：存在
	 */
	@Override
	public String isExist(MsgRecords msg) {

		String dsName = msg.getDsName();
		String schemaName = msg.getSchemaName();
		String tableName = msg.getTableName();
		List<MsgRecords> list = null;
		// Example: schema "NULL" lowercases to "null" and uses the two-parameter query, while
		// schema "sales" uses the three-parameter one. It returns "1" for one or more matches and
		// "0" for none or a null list.
		if (schemaName == null || "null".equals(schemaName.toLowerCase())) { // es
			Object[] params = { dsName, tableName };
			list = baseDao.list(QUERY_ES_MSG, params);
		} else {
			Object[] params = { dsName, schemaName, tableName };
			list = baseDao.list(QUERY_MSG, params);
		}
		if (list == null || list.size() < 1) {
			return "0";
		} else {
			return "1";
		}
	}

	/** 
	 * @Description: 更新表信息
	 * @param msg
	 * @return: boolean
	 */
	@Override
	public boolean update(MsgRecords msg) {
		String freq = msg.getFrequency();
		String bsTime = msg.getBsTime();
		// updateTime is always reset to now, while frequency and bsTime come from msg. The result
		// is true only if at least one row changed.
		String updateTime = DateUtils.getNow("yyyy-MM-dd HH:mm:ss");
		String dsName = msg.getDsName();
		String schemaName = msg.getSchemaName();
		String tableName = msg.getTableName();
		if (schemaName == null || "null".equals(schemaName.toLowerCase())) { // es
			Object[] esParams = { freq, bsTime, updateTime, dsName, tableName };
			return baseDao.update(UPDATE_ES_MSG, esParams) > 0;
		}
		Object[] params = { freq, bsTime, updateTime, dsName, schemaName, tableName };
		return baseDao.update(UPDATE_MSG, params) > 0;
	}

}

/*
 * Reads table relations, their join keys, table info and column info from the model tables, using
 * native SQL through baseDao. The two relation queries each bind one direction id. The table and
 * column queries build an IN list with one placeholder per id.
 */
package com.valdarex.tempo.datasource.datapackage.dao.impl;

import com.valdarex.tempo.datasource.datapackage.dao.IDataPackageOuterDao;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DataPackageOuterDao implements IDataPackageOuterDao {
	@Autowired
	private IBaseDao baseDao;
	
	/**
	 * Each row links a source table to a target table inside one direction. CONNECTIONBY is
	 * returned as stored.
	 */
	private final static String QUERY_TABLE_RELATION_BY_DIC_ID = "SELECT D.ID AS ID,"
			+ "D.DATASOURCECODE AS DATASOURCECODE," + "D.DIRECTIONID AS DIRECTIONID,"
			+ "D.SOURCETABLENAME AS SOURCETABLENAME," + "D.TARGETTABLENAME AS TARGETTABLENAME,"
			+ "D.CONNECTIONBY AS CONNECTIONBY  FROM PF_TEMPO_MODEL_TABLERELATION D WHERE D.DIRECTIONID = ? ";

	/**
	 * Join-key rows point back to their relation through TABLERELATIONID. The service groups on
	 * this column.
	 */
	private final static String QUERY_TABLE_RELATION_CONN_BY_DIC_ID = "SELECT D.ID AS ID,"
			+ "D.TABLERELATIONID AS TABLERELATIONID," + "D.DIRECTIONID AS DIRECTIONID, "
			+ "D.DATASOURCECODE AS DATASOURCECODE,"
			+ "D.OPERATOR AS OPERATOR,"
			+ "D.SOURCEKEY AS SOURCEKEY, " + "D.TARGETKEY AS TARGETKEY FROM PF_TEMPO_MODEL_RELATIONCONN D WHERE D.DIRECTIONID = ? ";
	
	
	/**
	 * The string ends in "IN " so that queryByIds can append the bracketed list. ORIGINALNAME is
	 * returned under the alias TABLENAME.
	 */
	private final static String QUERY_TABLE_INFO_BY_ID="SELECT D.ID AS ID,D.ORIGINALNAME AS TABLENAME,D.SCHEMANAME AS SCHEMANAME,D.CATALOG AS CATALOG FROM PF_TEMPO_MODEL_TABLE D WHERE D.ID IN ";
	
	
	private final static String QUERY_COL_INFO_BY_ID="SELECT D.ID AS ID,D.NAME AS NAME,D.TYPE AS TYPE,D.COMMENTS AS COMMENTS,D.TABLEID AS TABLEID,D.REMARKS AS REMARKS,D.DECIMALDIGITS AS DECIMALDIGITS,D.COLUMNSIZE AS COLUMNSIZE,D.COLUMNINDEX AS COLUMNINDEX,D.DATATYPE AS DATATYPE,D.DESCRIPTION AS DESCRIPTION FROM PF_TEMPO_MODEL_COLUMN D WHERE D.TABLEID IN ";
	
	
	@Override
	public List<Map<String, Object>> queryTableRelationByDicId(String directionId) {
		return baseDao.findByNativeSQLToListMap(QUERY_TABLE_RELATION_BY_DIC_ID, new Object[] { directionId });
	}
	
	@Override
	public List<Map<String, Object>> queryTableRelationConnByDicId(String directionId) {
		return baseDao.findByNativeSQLToListMap(QUERY_TABLE_RELATION_CONN_BY_DIC_ID, new Object[] { directionId });
	}
	
	@Override
	public List<Map<String, Object>> getTableByIds(List<String> tableIds){
		return queryByIds(QUERY_TABLE_INFO_BY_ID, tableIds);
	}
	
	@Override
	public List<Map<String, Object>> getColsByTableIds(List<String> tableIds){
		return queryByIds(QUERY_COL_INFO_BY_ID, tableIds);
	}

	// 以绑定参数方式拼接 IN 条件；无ID时查询结果为空
	private List<Map<String, Object>> queryByIds(String sqlPrefix, List<String> tableIds){
		// A null or empty list would give "IN ()", which is not valid SQL. An empty-string literal
		// is used in its place.
		if (tableIds == null || tableIds.isEmpty()) {
			return baseDao.findByNativeSQLToListMap(sqlPrefix+"('')");
		}
		// For three ids the SQL ends in "IN (?,?,?)", and the ids are bound in list order.
		String sql=sqlPrefix+"("+StringUtils.join(Collections.nCopies(tableIds.size(), "?"), ",")+")";
		return baseDao.findByNativeSQLToListMap(sql, tableIds.toArray());
	}

}

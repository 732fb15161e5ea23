/*
 * Implements ISqlDatasetDao with fixed HQL strings run through a generic base DAO using positional
 * parameters. Listing builds its query from optional filters. Writes by id or code turn
 * affected-row counts into booleans, and insert or update of a whole entity counts as success when
 * the base DAO returns a non-null result.
 */
package com.valdarex.tempo.datasource.plugin.sqldataset.dao.impl;

import com.valdarex.tempo.datasource.plugin.sqldataset.dao.ISqlDatasetDao;
import com.valdarex.tempo.datasource.plugin.sqldataset.model.SqlDataset;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class SqlDatasetDao implements ISqlDatasetDao {
	private static final String DELETE_SQLDATASET = "delete from SqlDataset where id = (?)";
	/**
	 * The always-true 1=1 lets listSqlDataset append every optional filter with a leading "and"
	 * without tracking whether it is the first.
	 */
	private static final String QUERY_SQLDATASET = "from SqlDataset where 1=1 ";
	private static final String QUERY_SQLDATASET_BY_CODE = "from SqlDataset where code = ?";//根据sql的code查询sql的信息
	private static final String UPDATE_SQL_BY_CODE = "update SqlDataset set sql = ? where code = ?";
	private static final String UPDATE_SQLANDNAME_BY_CODE = "update SqlDataset set sql = ?,name=? where code = ?";
	private static final String DELETE_BY_CODE = "delete from SqlDataset where code = ?";

	@Autowired
	private IBaseDao<SqlDataset, String> baseDao;

	@Override
	public List<SqlDataset> listSqlDataset(Map<String, String> params) {
		// Each filter is added only for a non-null, non-blank value, and its placeholder and value
		// are appended together so their order stays aligned; for example name "ord" and type
		// "common" give "... where 1=1  and name like ? and type = ?" with values "%ord%" and
		// "common". An empty map lists every row.
		StringBuffer querySqlDataset = new StringBuffer(QUERY_SQLDATASET);
		Object name = params.get("name");
		Object id = params.get("id");
		Object code = params.get("code");
		Object datasourceId = params.get("datasourceId");
		Object type = params.get("type");
		Object[] queryParams = new Object[] {};
		if (name != null && StringUtils.isNotBlank(name.toString())) {
			querySqlDataset.append(" and name like ?");
			queryParams = ArrayUtils.add(queryParams, "%" + name.toString() + "%");
		}
		if (id != null && StringUtils.isNotBlank(id.toString())) {
			querySqlDataset.append(" and id = ?");
			queryParams = ArrayUtils.add(queryParams, id.toString());
		}
		if (code != null && StringUtils.isNotBlank(code.toString())) {
			querySqlDataset.append(" and code = ?");
			queryParams = ArrayUtils.add(queryParams, code.toString());
		}
		if (datasourceId != null && StringUtils.isNotBlank(datasourceId.toString())) {
			querySqlDataset.append(" and datasourceId = ?");
			queryParams = ArrayUtils.add(queryParams, datasourceId.toString());
		}
		if (type != null && StringUtils.isNotBlank(type.toString())) {
			querySqlDataset.append(" and type = ?");
			queryParams = ArrayUtils.add(queryParams, type.toString());
		}
		return baseDao.list(querySqlDataset.toString(), queryParams);
	}

	@Override
	public boolean insertSqlDataset(SqlDataset sqlDataset) {
		return baseDao.save(sqlDataset) != null;
	}

	@Override
	public boolean updateSqlDataset(SqlDataset sqlDataset) {
		return baseDao.update(sqlDataset) != null;
	}

	@Override
	public boolean deleteSqlDataset(String sqlDatasetId) {
		StringBuffer deleteUsersSql = new StringBuffer(DELETE_SQLDATASET);
		// True only when at least one row was deleted, so an unknown id deletes nothing and yields
		// false.
		return baseDao.delete(deleteUsersSql.toString(), new Object[] { sqlDatasetId }) > 0;
	}

	@Override
	public boolean updateSqlByCode(String sql, String code) {
		return baseDao.update(UPDATE_SQL_BY_CODE, new Object[]{sql,code}) > 0;
	}

	@Override
	public boolean updateSqlAndNameByCode(String sql, String code, String name) {
		// Values go in placeholder order sql, name, code, which differs from the method's own sql,
		// code, name parameter order.
		return baseDao.update(UPDATE_SQLANDNAME_BY_CODE, new Object[]{sql,name,code}) > 0;
	}
	
	@Override
	public boolean deleteSqlDatasetByCode(String code) {
		return baseDao.delete(DELETE_BY_CODE, code) > 0;
	}
	
	@Override
	public SqlDataset querySqlDatasetByCode(String code) {
		return baseDao.get(QUERY_SQLDATASET_BY_CODE, code);
	}

}

/*
 * Persists resource-submit records through the generic base DAO, using HQL built from the
 * constants below.
 */
package com.valdarex.tempo.achievemgt.submit.dao.impl;

import com.valdarex.tempo.achievemgt.submit.dao.IResourceSubmitDao;
import com.valdarex.tempo.achievemgt.submit.model.RuntimeResourceSubmit;
import com.valdarex.tempo.jpa.dao.IBaseDao;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ResourceSubmitDao implements IResourceSubmitDao {

	@Autowired
	private IBaseDao<RuntimeResourceSubmit, Long> baseDao;
	
	/**
	 * Left open on purpose; deleteByCode appends one placeholder per code and the closing
	 * parenthesis.
	 */
	private static final String DELETE_BY_CODE_SQL = "delete from RuntimeResourceSubmit r where r.code in (";
	
	private static final String QUERY_BY_CODE_SQL = "from RuntimeResourceSubmit r where r.code = ?";

	@Override
	public RuntimeResourceSubmit save(RuntimeResourceSubmit runtimeResourceSubmit) {
		Object obj = this.baseDao.save(runtimeResourceSubmit);
		// A null result from the base DAO is returned as null rather than cast.
		if (obj == null) {
			return null;
		}
		return (RuntimeResourceSubmit) obj;
	}

	@Override
	public boolean deleteByCode(List<String> code) {
		// A null or empty list skips the query and reports success.
		if(code != null && code.size() > 0){
			StringBuffer sql = new StringBuffer(DELETE_BY_CODE_SQL);
			// For codes [a, b, c] the loop yields in (?,?,?): a comma follows every placeholder
			// except the last.
			for (int i = 0 ; i < code.size() ; i++) {
				sql.append("?");
				if (i != code.size() - 1) {
					sql.append(",");
				}
			}
			sql.append(")");
			// True only when at least one row was deleted, so a list matching nothing returns
			// false.
			return this.baseDao.delete(sql.toString(), code.toArray()) > 0;
		}
		return true;
	}

	@Override
	public List<RuntimeResourceSubmit> queryByCode(String code) {
		return this.baseDao.listIn(QUERY_BY_CODE_SQL, new Object[]{ code });
	}

}

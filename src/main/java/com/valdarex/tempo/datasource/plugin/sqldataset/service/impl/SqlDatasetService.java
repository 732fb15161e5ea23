/*
 * Writes SQL datasets through ISqlDatasetDao and, for saves and deletes, repeats each change on
 * SQLSetUtil so both move together. saveSqlView picks insert or update by whether the request
 * carries a code, while saveOrUpdateSqlView looks the code up first. New datasets get a UUID id
 * with its dashes removed and a code of "PS_" followed by the current millisecond clock, and every
 * saved dataset gets type "common".
 */
package com.valdarex.tempo.datasource.plugin.sqldataset.service.impl;

import com.valdarex.tempo.datasource.plugin.sqldataset.dao.ISqlDatasetDao;
import com.valdarex.tempo.datasource.plugin.sqldataset.model.SqlDataset;
import com.valdarex.tempo.datasource.plugin.sqldataset.service.ISqlDatasetService;
import com.valdarex.tempo.datasource.plugin.sqldataset.util.SQLSetUtil;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SqlDatasetService implements ISqlDatasetService {
	@Autowired
	private ISqlDatasetDao sqlDatasetDao;

	@Override
	public Map<String, Object> saveSqlView(Map<String, Object> param) {
		Map<String, Object> map = new HashMap<String, Object>();

		String sql = (String) param.get("sql");
		String datasourceId = (String) param.get("datasourceId");
		SqlDataset sqlDataset = new SqlDataset();
		sqlDataset.setSql(sql);
		sqlDataset.setType("common");
		sqlDataset.setDatasourceId(datasourceId);
		Boolean flag = false;
		sqlDataset.setName((String) param.get("name"));
		// A non-null code alone selects the update path, with no lookup of the row first.
		// SQLSetUtil is called on either path whatever the database write returned.
		if (param.get("code") != null) {// 已存在的进行修改
			String code = (String) param.get("code");
			String name = (String) param.get("name");
			sqlDataset.setCode(code);
			flag = sqlDatasetDao.updateSqlAndNameByCode(sql, code, name);
			SQLSetUtil.update(sqlDataset);
		} else {// 新增一条
			sqlDataset.setId(IDGenerator.getUUID().replace("-", ""));
			sqlDataset.setCode("PS_" + System.currentTimeMillis());
			flag = sqlDatasetDao.insertSqlDataset(sqlDataset);
			SQLSetUtil.add(sqlDataset);
		}
		map.put("flag", flag);
		map.put("sqlDataset", sqlDataset);
		return map;
	}

	/**
	 * 
	 * @Description sql数据集的新增或修改操作
	 * @param param
	 * @return Map<String,Object>
	 */
	@Override
	public Map<String, Object> saveOrUpdateSqlView(Map<String, Object> param) {
		Map<String, Object> map = new HashMap<String, Object>();
		String datasourceId = (String) param.get("datasourceId");
		String code = (String) param.get("code");
		// This method reads the name and SQL from the keys sqlSetName and sqlContent, not name and
		// sql as saveSqlView does.
		String name = (String) param.get("sqlSetName");
		String sql = (String) param.get("sqlContent");
		SqlDataset sqlDataset = new SqlDataset();
		sqlDataset.setDatasourceId(datasourceId);
		sqlDataset.setSql(sql);
		sqlDataset.setType("common");
		sqlDataset.setName(name);
		Boolean flag = false;
		String ope = "";
		try {
			SqlDataset oldSqlDataset = sqlDatasetDao.querySqlDatasetByCode(code);
			// A row counts as existing only when found with a non-blank id; its id is copied so
			// the object handed to SQLSetUtil matches the stored row. An unknown code falls
			// through to insert with a newly made code.
			if (oldSqlDataset != null && StringUtils.isNotBlank(oldSqlDataset.getId())) {// 已存在的
				sqlDataset.setId(oldSqlDataset.getId());
				sqlDataset.setCode(code);
				flag = sqlDatasetDao.updateSqlAndNameByCode(sql, code, name);
				SQLSetUtil.update(sqlDataset);
				ope = "更新";
			} else {// 新增一条
				sqlDataset.setId(IDGenerator.getUUID().replace("-", ""));
				sqlDataset.setCode("PS_" + System.currentTimeMillis());
				flag = sqlDatasetDao.insertSqlDataset(sqlDataset);
				SQLSetUtil.add(sqlDataset);
				ope = "新增";
			}
			if (!flag) {
				map.put("flag", flag);
				map.put("msg",ope + "sql数据集异常");
			}else {
				map.put("flag", true);
			}
		} catch (Exception e) {
			e.printStackTrace();
			map.put("flag", false);
			map.put("msg",""+e.getMessage());
		}

		return map;
	}

	@Override
	public boolean updateSqlByCode(String sql, String code) {
		return sqlDatasetDao.updateSqlByCode(sql, code);
	}

	@Override
	public boolean deleteSqlDatasetByCode(Map<String, Object> param) {
		// With no code nothing is deleted and false is returned. SQLSetUtil.delete runs only when
		// dataSourceCode, sql and name are all present, with dataSourceCode stored as the
		// datasource id; the result reflects the database delete alone.
		if (param.get("code") == null) {
			return false;
		}
		String code = param.get("code").toString();
		// TODO 删除时，应该判断是否引用了该sql数据集，如果引用，则不让删除
		Boolean flag = sqlDatasetDao.deleteSqlDatasetByCode(code);
		if (param.get("dataSourceCode") != null && param.get("sql") != null && param.get("name") != null) {
			SqlDataset sqlDataset = new SqlDataset();
			sqlDataset.setCode(code);
			sqlDataset.setDatasourceId(param.get("dataSourceCode").toString());
			sqlDataset.setSql(param.get("sql").toString());
			sqlDataset.setName(param.get("name").toString());
			SQLSetUtil.delete(sqlDataset);
		}
		return flag;
	}

}

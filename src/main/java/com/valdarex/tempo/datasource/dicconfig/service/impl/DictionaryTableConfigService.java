/*
 * Manages dictionary table configurations through the DAO and runs a configuration's SQL for
 * preview. listAll clears the password, user name and URL on each attached data source before
 * returning the list. Both excuteSql variants wrap the raw SQL as a named SQL table in a PModel,
 * add a limit when start is given, and let PModelGenerator render SQL for the data source's type
 * before running it into a grid. Each outcome, failures included, comes back as a map with flag
 * and either gridData and colNames or msg.
 */
package com.valdarex.tempo.datasource.dicconfig.service.impl;

import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.datasource.dicconfig.dao.IDictionaryTableConfigDao;
import com.valdarex.tempo.datasource.dicconfig.model.DictionaryTableConfig;
import com.valdarex.tempo.datasource.dicconfig.service.IDictionaryTableConfigService;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.sql.gerator.PModelGenerator;
import com.valdarex.tempo.sql.model.core.Column;
import com.valdarex.tempo.sql.model.core.Expression;
import com.valdarex.tempo.sql.model.core.Limit;
import com.valdarex.tempo.sql.model.core.Model;
import com.valdarex.tempo.sql.model.core.PModel;
import com.valdarex.tempo.sql.model.core.PTable;
import com.valdarex.tempo.sql.model.core.SQLTable;
import com.valdarex.tempo.sql.model.core.Table;
import com.valdarex.tempo.util.DataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 字典表配置Service
 */
@Service
public class DictionaryTableConfigService implements IDictionaryTableConfigService {
	
	@Autowired
	private IDictionaryTableConfigDao dictionaryTableConfigDao;
	
	@Autowired
	private IDataSourceService dataSourceService;
	
	@Override
	public GridView list(Map params) {
		PageAble pa = PageAble.createPage(params);
		return dictionaryTableConfigDao.list(params,pa);
	}

	@Override
	public List<DictionaryTableConfig> listAll(Map params) {
		List<DictionaryTableConfig> listAll = dictionaryTableConfigDao.listAll(params);
		for(DictionaryTableConfig dictionaryTableConfig:listAll){
			// The getter yields the attached DataSourceModel, so clearing its fields changes the
			// objects in the returned list.
			DataSourceModel dsModel = dictionaryTableConfig.getDsId();
			if(dsModel!=null){
				dsModel.setPassword(null);
				dsModel.setUserName(null);
				dsModel.setUrl(null);
			}
		}
		return listAll;
	}

	@Override
	public DictionaryTableConfig getById(String id) {
		return dictionaryTableConfigDao.getById(id);
	}

	@Override
	public DictionaryTableConfig save(DictionaryTableConfig dtc) throws Exception {
		return dictionaryTableConfigDao.save(dtc);
		
	}

	@Override
	public Boolean update(DictionaryTableConfig dtc) throws Exception {
		return dictionaryTableConfigDao.update(dtc);
	}

	@Override
	public Boolean deleteByIds(String[] ids) throws Exception {
		return dictionaryTableConfigDao.deleteByIds(ids);
	}

	@Override
	public Boolean isExistName(String name,String id,String tenantId) throws Exception {
		return dictionaryTableConfigDao.isExistName(name,id,tenantId);
	}

	@Override
	public Map<String, Object> excuteSql(Map<String, Object> param) {
		String sql = (String) param.get("sql");
		String dataSourceCode = (String) param.get("dataSourceCode");
		DataSourceModel ds = dataSourceService.getDataSourceById(dataSourceCode);
		Map<String, Object> map = new HashMap<String, Object>();
		// An unknown dataSourceCode returns flag false with a message instead of throwing.
		if (null == ds) {
			map.put("msg", "找不到数据源");
			map.put("flag", false);
			return map;
		}

		Map<String, Integer> pager = new HashMap<>();
		// isPage 0 means no limit. A non-null start switches it to 1 and requires end as well, and
		// both must be Integer objects for the casts to succeed.
		pager.put("isPage", 0);
		if (param.get("start") != null) {
			pager.put("start", (Integer) param.get("start"));
			pager.put("end", (Integer) param.get("end"));
			pager.put("isPage", 1);
		}
		String finalSql = toFinalSql(sql, ds, pager);
		// toFinalSql returns null when SQL generation throws, and that is reported as flag false.
		if (finalSql == null) {
			map.put("msg", "SQL生成失败");
			map.put("flag", false);
			return map;
		}

		try {
			TempoDataGrid gridData = DataUtil.builderTempDataGridByDB(finalSql, ds, false);
			String[] columnNames = gridData.getColumnNames();

			map.put("gridData", gridData);
			map.put("flag", true);
			map.put("colNames", columnNames);
		} catch (ODAException e) {
			e.printStackTrace();
			map.put("msg", e.getMessage());
			map.put("flag", false);
		}
		return map;
	}

	@Override
	public Map<String, Object> excuteSql(DataSourceModel dsModle, Map<String, Object> param) {
		String sql = (String) param.get("sql");
		Map<String, Object> map = new HashMap<String, Object>();
		Map<String, Integer> pager = new HashMap<>();
		pager.put("isPage", 0);
		if (param.get("start") != null) {
			pager.put("start", (Integer) param.get("start"));
			pager.put("end", (Integer) param.get("end"));
			pager.put("isPage", 1);
		}
		String finalSql = toFinalSql(sql, dsModle, pager);
		if (finalSql == null) {
			map.put("msg", "SQL生成失败");
			map.put("flag", false);
			return map;
		}

		try {
			TempoDataGrid gridData = DataUtil.builderTempDataGridByDB(finalSql, dsModle, false);
			String[] columnNames = gridData.getColumnNames();

			map.put("gridData", gridData);
			map.put("flag", true);
			map.put("colNames", columnNames);

		} catch (ODAException e) {
			e.printStackTrace();
			map.put("msg", e.getMessage());
			map.put("flag", false);
		}
		return map;

	}

	private String toFinalSql(String sql, DataSourceModel ds, Map<String, Integer> pager) {
		PTable table = new PTable();
		table.setSql(sql);
		// The caller's SQL becomes a derived table under the fixed name T_TEMPODICSQL.
		table.setName("T_TEMPODICSQL");
		table.setType(SQLTable.EPTableType.SQL);
		List<Table> sqlTables = new ArrayList<Table>();
		sqlTables.add(table);

		PModel model = new PModel();
		model.setTables(sqlTables);

		// Both callers always set isPage, so unboxing it here never meets null.
		if (pager.get("isPage") == 1) {
			this.sqlPager(model, pager);
		}

		String finalSql = null;
		try {
			// The generator is chosen by the data source type, so the generated SQL, limit
			// included, follows that database.
			PModelGenerator generator = new PModelGenerator(ds.getType(), "11");
			finalSql = generator.doGen(model).getSql();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return finalSql;
	}

	/**
	 * 数据分页
	 *
	 * @param model
	 * @param pager
	 * @return
	 */
	private Model sqlPager(Model model, Map<String, Integer> pager) {
		Limit limit = new Limit();
		ArrayList<Column> cLimit = new ArrayList<Column>();
		// The limit is passed as expression text; for example, start 0 and end 20 give
		// limit(0,20).
		Expression expr_limit = new Expression("limit(" + pager.get("start") + "," + pager.get("end") + ")");
		Column columnF1 = new Column("s", "s", expr_limit, 0);

		cLimit.add(columnF1);
		limit.setColumns(cLimit);
		model.setLimit(limit);
		return model;
	}

}

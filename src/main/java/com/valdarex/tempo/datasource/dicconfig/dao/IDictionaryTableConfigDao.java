/*
 * Persistence contract for dictionary table configs: paged and full listing by parameter map,
 * lookup by id, save, update, bulk delete by id array, and a name check.
 */
package com.valdarex.tempo.datasource.dicconfig.dao;

import com.valdarex.tempo.datasource.dicconfig.model.DictionaryTableConfig;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;
import java.util.Map;

public abstract interface IDictionaryTableConfigDao
{
	public abstract GridView list(Map params, PageAble pageAble);

	public abstract List<DictionaryTableConfig> listAll(Map params);

	public abstract DictionaryTableConfig getById(String id);

	public abstract DictionaryTableConfig save(DictionaryTableConfig config);

	public abstract Boolean deleteByIds(String[] ids);

	public abstract Boolean update(DictionaryTableConfig config);

	/**
	 * The controller passes id and tenantId as null when they are absent from the request or the
	 * session.
	 */
	public abstract Boolean isExistName(String dicTableName, String id, String tenantId);
}

/*
 * Persistence contract for dictionary mappings: paged and full listing by parameter map, lookup by
 * id or by source, save, update and bulk delete. It also has lookups by source table, source data
 * source or referenced dictionary table config, and a table listing per data source and type.
 */
package com.valdarex.tempo.datasource.dicconfig.dao;

import com.valdarex.tempo.datasource.dicconfig.model.DictionaryMapping;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;
import java.util.Map;

public abstract interface IDictionaryMappingDao
{
	public abstract GridView list(Map params, PageAble pageAble);

	public abstract List<DictionaryMapping> listAll(Map params);

	public abstract DictionaryMapping getById(String id);

	public abstract DictionaryMapping getBySrc(Map params);

	public abstract DictionaryMapping save(DictionaryMapping mapping);

	public abstract Boolean deleteByIds(String[] ids);

	public abstract List<DictionaryMapping> getBySrcTable(Map params);

	/**
	 * The controller's delete endpoint uses this; a null or empty result is what allows the listed
	 * configs to be deleted.
	 */
	public abstract List<DictionaryMapping> getByDicTableConfig(List<String> dicTableConfigIds);

	public List<DictionaryMapping> getBySrcDsId(String dsId);

	public abstract Boolean update(DictionaryMapping mapping);

	public abstract List<Map<String, Object>> getTableByDsId(String dsId, String type);
}

/*
 * Implements the map service on top of a DAO. Map configurations travel as loosely typed maps:
 * insert and update copy a few known keys into GismapConfig columns and serialize the whole map as
 * JSON into its content. The read methods parse that content back into a Map, so callers get back
 * every key they stored. The icon methods pass straight through to the DAO.
 */
package com.valdarex.tempo.gismap.base.service.impl;

import com.valdarex.tempo.gismap.base.dao.IGismapManagerDao;
import com.valdarex.tempo.gismap.base.model.GismapConfig;
import com.valdarex.tempo.gismap.base.model.GismapIcon;
import com.valdarex.tempo.gismap.base.service.IGismapManagerService;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GismapManagerService implements IGismapManagerService {

	@Autowired
	private IGismapManagerDao gismapManagerDao;

	@Override
	public GridView listGismap(String searchWord, PageAble pageAble) {
		return gismapManagerDao.listGismap(searchWord, pageAble);
	}

	@Override
	public void insertGismap(Map<String, Object> gismapConfig) {
		GismapConfig config = new GismapConfig();
		// A random UUID with its four dashes removed gives a 32-character hex code.
		config.setCode(UUID.randomUUID().toString().replaceAll("-", ""));
		config.setCreateTime(new Date());
		// Each copied value is cast to String, so these keys must hold Strings or be absent.
		config.setName((String) gismapConfig.get("name"));
		config.setIsDefault((String) gismapConfig.get("isDefault"));
		config.setSchema((String) gismapConfig.get("schema"));
		config.setEnabled((String) gismapConfig.get("enabled"));
		config.setAuchorId((String) gismapConfig.get("auchorId"));
		// This writes into the caller's map before it is serialized, so the stored JSON carries
		// the same code as the column.
		gismapConfig.put("code", config.getCode());
		config.setContent(JSONUtils.object2String(gismapConfig));
		gismapManagerDao.insertGismap(config);
	}

	@Override
	public void updateGismap(Map<String, Object> gismapConfig) {
		// The code key picks the row to overwrite. Create time, code and auchorId keep their
		// stored values. The content is replaced by the new map, so any key missing from it drops
		// out of the stored JSON.
		String code = (String) gismapConfig.get("code");
		GismapConfig oldConfig = gismapManagerDao.getGismapByCode(code);
		oldConfig.setLastModifyTime(new Date());
		oldConfig.setName((String) gismapConfig.get("name"));
		oldConfig.setIsDefault((String) gismapConfig.get("isDefault"));
		oldConfig.setSchema((String) gismapConfig.get("schema"));
		oldConfig.setEnabled((String) gismapConfig.get("enabled"));
		oldConfig.setContent(JSONUtils.object2String(gismapConfig));
		gismapManagerDao.updateGismap(oldConfig);
	}

	@Override
	public void removeGismap(String code) {
		gismapManagerDao.removeGismap(code);
	}

	@Override
	public List<Object> listGismap() {
		// The result keeps the DAO's order, and each entry is the parsed content map rather than
		// the GismapConfig row.
		List<Object> contents = new ArrayList<Object>();
		List<GismapConfig> list = gismapManagerDao.listGismap();
		for (int i = 0; i < list.size(); i++) {
			GismapConfig config = list.get(i);
			String content = config.getContent();
			Object bean = JSONUtils.json2JavaBean(content, Map.class);
			contents.add(bean);
		}
		return contents;
	}

	@Override
	public Object getGismapByCode(String code) {
		GismapConfig gismap = gismapManagerDao.getGismapByCode(code);
		// When no row has the code, this returns null rather than an empty map.
		if (gismap != null) {
			String content = gismap.getContent();
			Object bean = JSONUtils.json2JavaBean(content, Map.class);
			return bean;
		}
		return null;
	}

	@Override
	public Object getDefaultGismap() {
		GismapConfig gismap = gismapManagerDao.getDefaultGismap();
		if (gismap != null) {
			return JSONUtils.json2JavaBean(gismap.getContent(), Map.class);
		}
		return null;
	}

	@Override
	public GridView listGismapIcons(String searchWord, PageAble pageAble) {
		return gismapManagerDao.listGismapIcons(searchWord, pageAble);
	}

	@Override
	public void insertGismapIcon(GismapIcon icon) {
		gismapManagerDao.insertGismapIcon(icon);
	}

	@Override
	public void updateGismapIcon(GismapIcon icon) {
		gismapManagerDao.updateGismapIcon(icon);
	}

	@Override
	public int removeGismapIcon(String id) {
		return gismapManagerDao.removeGismapIcon(id);
	}

	@Override
	public List<GismapIcon> listGismapIcons() {
		return gismapManagerDao.listGismapIcons();
	}

	@Override
	public List<GismapIcon> listGismapIconsForOption() {
		return gismapManagerDao.listGismapIconsForOption();
	}

	@Override
	public GismapIcon getIconById(String id) {
		return gismapManagerDao.getIconById(id);
	}

	@Override
	public boolean isNameDuplicate(String id, String name) {
		return gismapManagerDao.isNameDuplicate(id, name);
	}

	@Override
	public boolean isCodeDuplicate(String id, String code) {
		return gismapManagerDao.isCodeDuplicate(id, code);
	}

}

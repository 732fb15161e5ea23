/*
 * Implements the theme service as a Spring bean that hands every call to the injected theme DAO,
 * returning its results unchanged. Only the paged listing does extra work: it builds a PageAble
 * from the request parameters before querying.
 */
package com.valdarex.tempo.theme.service.impl;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.theme.dao.IThemeDao;
import com.valdarex.tempo.theme.model.TempoTheme;
import com.valdarex.tempo.theme.service.IThemeService;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("themeService")
public class ThemeService implements IThemeService {
	/**
	 * Spring sets this field after construction, so no method here works until injection has run.
	 */
	@Autowired
	public IThemeDao themeDao;

	@Override
	public List<TempoTheme> listThemes() {
		return themeDao.listThemes();
	}

	@Override
	public boolean saveOrUpdate(TempoTheme theme) {
		return themeDao.saveOrUpdate(theme);
	}

	@Override
	public GridView listThemeByPager(Map params) {
		// Paging settings come from the same params map, and that map is still passed whole to the
		// DAO alongside them.
		PageAble pa = PageAble.createPage(params);
		return themeDao.findThemesByPage(params, pa);
	}

	@Override
	public int getMaxSort() {
		return themeDao.getMaxSort();
	}

	@Override
	public boolean validateNameCode(String code, String name, String id) {
		return themeDao.validateNameCode(code, name, id);
	}

	@Override
	public boolean delete(String id) {
		return themeDao.delete(id);
	}

	@Override
	public boolean updateStatus(String id, String status) {
		return themeDao.updateStatus(id, status);
	}

	@Override
	public TempoTheme get(String id) {
		return themeDao.get(id);
	}

	@Override
	public boolean isExist(String id) {
		return themeDao.isExist(id);
	}

	@Override
	public List<TempoTheme> listThemesNoContent() {
		return themeDao.listThemesNoContent();
	}
}

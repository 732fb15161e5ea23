/*
 * Implements theme storage on a generic base DAO using HQL strings with positional parameters.
 * Each write and the name check turn the base DAO's count into a boolean by testing for more than
 * zero, while reads return entities or lists directly.
 */
package com.valdarex.tempo.theme.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.theme.dao.IThemeDao;
import com.valdarex.tempo.theme.model.TempoTheme;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class ThemeDao implements IThemeDao {

	private final static String LIST_THEMES="from TempoTheme";
	/**
	 * Matches a theme by name or code. validateNameCode may append an id exclusion, so the
	 * parameters must follow the order name, code, then id.
	 */
	private final static String VALIDATE_SAME_NAME_OR_CODE="from TempoTheme where (name=? or code=?) ";
	private final static String GET_THEME_BY_ID="from TempoTheme where id=?";
	private final static String DELETE_THEME_BY_ID="delete TempoTheme where id = ?";
	private final static String UPDATE_STATUS_BY_ID="update TempoTheme set status = ? where id = ?";
	/**
	 * A constructor expression that leaves out the content and sorts by sort, highest first.
	 */
	private final static String LIST_THEMES_NO_CONTENT="select new TempoTheme(id,name,code,describe,createTime,sort,type,status) from TempoTheme  order by sort desc";
	@Autowired
	public IBaseDao<TempoTheme,Long> basedao;
	
	@Override
	public List<TempoTheme> listThemes() {
		return basedao.list(LIST_THEMES);
	}

	@Override
	public boolean saveOrUpdate(TempoTheme theme) {
		return basedao.saveOrUpdate(theme)>0;
	}

	@Override
	public GridView findThemesByPage(Map params, PageAble pa) {
		return  basedao.list(LIST_THEMES, new Object[]{}, pa);
	}

	@Override
	public int getMaxSort() {
		// Loads every theme and scans for the largest sort, and an empty table gives -1, so the
		// next sort starts at 0.
		List<TempoTheme> l = basedao.list(LIST_THEMES);
		if(l.size()>0){
			int max = l.get(0).getSort();
			for(TempoTheme t : l){
				if(t.getSort()>max){
					max = t.getSort();
				}
			}
			return max;
		}
		return -1;
	}

	@Override
	public boolean validateNameCode(String code, String name,String id) {
		String sql=VALIDATE_SAME_NAME_OR_CODE;
		if(id!=null){
			// The appended clause leaves the theme being edited out, so it does not clash with its
			// own name or code.
			sql+=" and id != ?";
		}
		return basedao.count(sql,id!=null?new Object[]{name,code,id}:new Object[]{name,code})>0;
	}

	@Override
	public boolean delete(String id) {
		return basedao.update(DELETE_THEME_BY_ID,new Object[]{id})>0;
	}


	@Override
	public boolean updateStatus(String id, String status) {
		// The status must be a decimal integer string, otherwise Integer.parseInt throws
		// NumberFormatException before any update runs.
		return basedao.update(UPDATE_STATUS_BY_ID, new Object[]{Integer.parseInt(status),id})>0;
	}

	@Override
	public TempoTheme get(String id) {
		return basedao.get(GET_THEME_BY_ID,new Object[]{id});
	}

	@Override
	public boolean isExist(String id) {
		// A list query turns a missing id into an empty list, which gives false.
		List<TempoTheme> ls= basedao.list(GET_THEME_BY_ID,new Object[]{id});
		return ls!=null&&ls.size()>0;
	}

	@Override
	public List<TempoTheme> listThemesNoContent() {
		return basedao.list(LIST_THEMES_NO_CONTENT);
	}
}

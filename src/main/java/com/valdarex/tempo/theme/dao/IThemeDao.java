package com.valdarex.tempo.theme.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.theme.model.TempoTheme;

import java.util.List;
import java.util.Map;

public interface IThemeDao {
	/**
	 * get all themes
	 */
	public List<TempoTheme>  listThemes();
	/**
	 * save a theme
	 * @param theme to save
	 * @return true: save the theme successfully;false: fail to save
	 */
	public boolean saveOrUpdate(TempoTheme theme);
	/**
	 * get the theme to show on paging
	 * @param params the params to search theme
	 * @param pa  paging parameters
	 * @return paging themes 
	 */
	public GridView findThemesByPage(Map params,PageAble pa);
	/**
	 * get the theme with the maximum weight
	 * @return return weight of the theme which have the maximum weight
	 */
	public int getMaxSort();
	/**
	 * validate weather the same code and name have exit or not
	 * @param code code of the theme
	 * @param name name of the theme
	 * @param id id of a theme to leave out of the check, or null
	 * @return true: a theme with the same name or code exists,false:no such theme
	 */
	public boolean validateNameCode(String code ,String name,String id);
	/**
	 * delete a theme by Id
	 * @param id theme's id
	 * @return true: delete successfully,false:fail to delete
	 */
	public boolean delete(String id);
	/**
	 * update the theme's status
	 * @param id theme's id
	 * @param status which to update
	 * @return true: update successfully,false:fail to update
	 */
	public boolean updateStatus(String id,String status);
	/**
	 * get the theme by theme's id
	 * @param id theme's id
	 * @return the theme
	 */
	public TempoTheme get(String id);
	/**
	 * weather the theme exit or not
	 * @param id the theme's id
	 * @return true: theme exists, false: theme does not exist
	 */
	public boolean isExist(String id);
	
	public List<TempoTheme> listThemesNoContent();
}

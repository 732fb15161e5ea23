package com.valdarex.tempo.theme.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.theme.model.TempoTheme;

import java.util.List;
import java.util.Map;

/**
 * Theme operations. listThemes and listThemesNoContent differ only in whether theme content is
 * included; validateNameCode takes the theme id as well as the code and name.
 */
public interface IThemeService {
	/**
	 * 获取所有主题列表
	 * 
	 * @return
	 */
	List<TempoTheme> listThemes();
	
	/**
	 * 获取不包含内容的所有主题列表
	 * 
	 * @return
	 */
	List<TempoTheme> listThemesNoContent();

	/**
	 * 保存、更新主题信息
	 * 
	 * @param theme
	 * @return
	 */
	boolean saveOrUpdate(TempoTheme theme);

	/**
	 * 分页获取所有主题列表
	 * 
	 * @param params
	 * @return
	 */
	GridView listThemeByPager(Map params);

	/**
	 * 获取最大排序序号
	 * 
	 * @return
	 */
	int getMaxSort();

	/**
	 * 校验主题编码或主题名称是否重名
	 * 
	 * @param code
	 * @param name
	 * @param id
	 * @return
	 */
	boolean validateNameCode(String code, String name, String id);

	/**
	 * 删除主题
	 * 
	 * @param id
	 * @return
	 */
	boolean delete(String id);

	/**
	 * 更新主题状态
	 * 
	 * @param id
	 * @param status
	 * @return
	 */
	boolean updateStatus(String id, String status);

	/**
	 * 根据主键获取主题信息
	 * 
	 * @param id
	 * @return
	 */
	TempoTheme get(String id);
	
	/**
	 * 某个主题是否存在
	 * 
	 * @param id
	 */
	boolean isExist(String id);
}

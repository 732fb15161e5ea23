/*
 * Declares the operations on map configurations and on map icons. Configurations are passed in and
 * returned as loose key-value maps and are addressed by code, while icons are typed GismapIcon
 * objects addressed by id. The list methods come in a paged form, which takes a search word and a
 * PageAble and returns a GridView, and in an unpaged form.
 */
package com.valdarex.tempo.gismap.base.service;

import com.valdarex.tempo.gismap.base.model.GismapIcon;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;
import java.util.Map;

public interface IGismapManagerService {

	GridView listGismap(String searchWord, PageAble pageAble);

	List<Object> listGismap();

	void insertGismap(Map<String, Object> gismapConfig);

	void updateGismap(Map<String, Object> gismapConfig);

	void removeGismap(String code);

	Object getGismapByCode(String code);

	Object getDefaultGismap();

	GridView listGismapIcons(String searchWord, PageAble pageAble);

	void insertGismapIcon(GismapIcon icon);

	void updateGismapIcon(GismapIcon icon);

	int removeGismapIcon(String id);

	List<GismapIcon> listGismapIcons();

	List<GismapIcon> listGismapIconsForOption();

	GismapIcon getIconById(String id);

	boolean isNameDuplicate(String id, String name);

	boolean isCodeDuplicate(String id, String code);

}

/*
 * Declares the persistence operations for map configurations and icons: paged searches returning a
 * GridView, full and filtered lists, lookups by code or id, saves, updates, deletes that return a
 * row count, and duplicate checks that ignore one id.
 */
package com.valdarex.tempo.gismap.base.dao;

import com.valdarex.tempo.gismap.base.model.GismapConfig;
import com.valdarex.tempo.gismap.base.model.GismapIcon;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;

public interface IGismapManagerDao {

    GridView listGismap(String searchWord, PageAble pageAble);


    List<GismapConfig> listGismap();

    Object insertGismap(GismapConfig config);

    Object updateGismap(GismapConfig config);

    int removeGismap(String code);

    GismapConfig getGismapByCode(String code);

    GismapConfig getDefaultGismap();

    GridView listGismapIcons(String searchWord, PageAble pageAble);

    Object insertGismapIcon(GismapIcon icon);

    Object updateGismapIcon(GismapIcon icon);

    List<GismapIcon> listGismapIcons();

    List<GismapIcon> listGismapIconsForOption();

    GismapIcon getIconById(String id);

    int removeGismapIcon(String id);

    /**
     * True when an icon other than the one with this id already uses the name.
     */
    boolean isNameDuplicate(String id, String name);

    boolean isCodeDuplicate(String id, String code);

}

/*
 * Implements IGismapManagerDao with HQL strings run through two injected IBaseDao instances, one
 * for GismapConfig and one for GismapIcon. Queries use positional ? parameters filled from Object
 * arrays, and the paged variants pass the PageAble through to get a GridView back.
 */
package com.valdarex.tempo.gismap.base.dao.impl;

import com.valdarex.tempo.gismap.base.dao.IGismapManagerDao;
import com.valdarex.tempo.gismap.base.model.GismapConfig;
import com.valdarex.tempo.gismap.base.model.GismapIcon;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class GismapManagerDao implements IGismapManagerDao {
    private static Logger logger = Logger.getLogger(GismapManagerDao.class);

    private String HQL_FIND_ALL_GISMAP = "from GismapConfig";

    private String HQL_FIND_GISMAP_WITH_SEARCH = "from GismapConfig gc where gc.name like ? or gc.code like ?";

    /**
     * Unlike the configuration search, only the name is a substring match here; the code must
     * equal the search word exactly.
     */
    private String HQL_FIND_GISMAP_ICON_WITH_SEARCH = "from GismapIcon gi where gi.name like ? or gi.code = ?";

    private String HQL_FIND_ALL_GISMAP_ICON = "from GismapIcon gi";


    /**
     * Projects just the name, code, category and type into a GismapIcon constructor, and counts a
     * null enabled column as enabled.
     */
    private String HQL_FIND_GISMAP_ICON_FOR_OPTION = "select new GismapIcon(gi.name, gi.code, gi.category, gi.type) from GismapIcon gi where (gi.enabled is null or gi.enabled = 'true')";


    private String HQL_FIND_VALID_GISMAPS = "from GismapConfig T where (T.enabled is null or T.enabled = 'true')";

    private String HQL_REMOVE_GISMAP_BY_CODE = "delete from GismapConfig gc where gc.code = ?";

    private String HQL_FIND_GISMAP_BY_CODE = "from GismapConfig gc where gc.code = ?";


    /**
     * Defaults are ordered oldest first, so getDefaultGismap picks the earliest created one when
     * several are flagged.
     */
    private String HQL_FIND_DEFAULT_GISMAP = "from GismapConfig gc where gc.isDefault = 'true' order by gc.createTime asc";

    @Autowired
    private IBaseDao<GismapConfig, Long> basedao;

    @Autowired
    private IBaseDao<GismapIcon, Long> iconDao;

    @Override
    public GridView listGismap(String searchWord, PageAble pageAble) {
        // A null or empty search word lists every configuration; otherwise the word is wrapped in
        // % on both sides, e.g. road becomes %road%, and matched against name or code.
        if (searchWord == null || searchWord.isEmpty()) {
            return basedao.list(HQL_FIND_ALL_GISMAP, new Object[0], pageAble);
        }
        return basedao.list(HQL_FIND_GISMAP_WITH_SEARCH, new Object[]{"%" + searchWord + "%", "%" + searchWord + "%"}, pageAble);
    }

    @Override
    public List<GismapConfig> listGismap() {
        // Returns only enabled configurations, with a null enabled treated as enabled, unlike the
        // paged listing, which ignores the flag.
        return basedao.list(HQL_FIND_VALID_GISMAPS);
    }

    @Override
    public Object insertGismap(GismapConfig config) {
        return basedao.save(config);
    }

    @Override
    public Object updateGismap(GismapConfig config) {
        return basedao.update(config);
    }

    @Override
    public int removeGismap(String code) {
        return basedao.delete(HQL_REMOVE_GISMAP_BY_CODE, new Object[]{code});
    }

    @Override
    public GismapConfig getGismapByCode(String code) {
        return basedao.get(HQL_FIND_GISMAP_BY_CODE, new Object[]{code});
    }

    @Override
    public GismapConfig getDefaultGismap() {
        List<GismapConfig> list = basedao.list(HQL_FIND_DEFAULT_GISMAP);
        // Loads every flagged row and keeps the first, and returns null when none is marked as
        // default.
        if (list != null && list.size() > 0) {
            return list.get(0);
        }
        return null;
    }

    @Override
    public GridView listGismapIcons(String searchWord, PageAble pageAble) {
        if (searchWord == null || searchWord.isEmpty()) {
            return iconDao.list(HQL_FIND_ALL_GISMAP_ICON, new Object[0], pageAble);
        }
        return iconDao.list(HQL_FIND_GISMAP_ICON_WITH_SEARCH, new Object[]{"%" + searchWord + "%", searchWord}, pageAble);
    }

    @Override
    public Object insertGismapIcon(GismapIcon icon) {
        return iconDao.save(icon);
    }

    @Override
    public Object updateGismapIcon(GismapIcon icon) {
        return iconDao.update(icon);
    }

    @Override
    public List<GismapIcon> listGismapIconsForOption() {

        return iconDao.list(HQL_FIND_GISMAP_ICON_FOR_OPTION);
    }

    @Override
    public List<GismapIcon> listGismapIcons() {

        return iconDao.list(HQL_FIND_ALL_GISMAP_ICON);
    }

    @Override
    public GismapIcon getIconById(String id) {
        return iconDao.get("from GismapIcon where id = ?", new Object[]{id});
    }

    @Override
    public int removeGismapIcon(String id) {
        // Returns the number of rows deleted, which the controller uses to report a missing icon.
        return iconDao.delete("delete GismapIcon where id = ?", new Object[]{id});
    }

    @Override
    public boolean isNameDuplicate(String id, String name) {
        // The id != ? clause leaves out the icon being edited, so keeping an icon's current name
        // on update is not counted as a duplicate.
        return iconDao.count("from GismapIcon where id != ? and name = ?", new Object[]{id, name}) > 0;
    }

    @Override
    public boolean isCodeDuplicate(String id, String code) {
        return iconDao.count("from GismapIcon where id != ? and code = ?", new Object[]{id, code}) > 0;
    }
}

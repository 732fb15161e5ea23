/*
 * Serves map data from the MapModel registry in PluginScanner. Each method looks up a model by map
 * type and does one of three things: it localizes the model, walks its element tree from the root
 * along a code path, or reads its level list. Tree walks follow getChildren maps one code at a
 * time. A walk stops with no result as soon as a code or a children map is missing.
 * getParentPositions and getElementAbstractConfigs hand out cloneBase copies. getMapData returns
 * the tree's own element, and updateRulePositionName writes into the caller's map.
 */
package com.valdarex.tempo.mapdata.service.impl;

import com.valdarex.tempo.mapdata.model.MapElementModel;
import com.valdarex.tempo.mapdata.model.MapLevelModel;
import com.valdarex.tempo.mapdata.model.MapModel;
import com.valdarex.tempo.mapdata.scanner.PluginScanner;
import com.valdarex.tempo.mapdata.service.IMapDataService;
import com.valdarex.tempo.utils.FreeMarkerUtils;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Service;

@Service
public class MapDataService implements IMapDataService {

    @Override
    public List<MapModel> getMapPlugin(HttpServletRequest request) throws Exception {
        Map<String, Object> i18n = I18nUtils.getI18nByType("mapdata", request);
        List<MapModel> list = PluginScanner.getMapConfigModels();
        for (MapModel map : list) {
            // Each model's localizable fields are serialized to JSON and rendered as a string
            // template against the i18n map. The result is parsed back and read into the same
            // model, so placeholders in the plugin text are replaced with the values from the i18n
            // map.
            String json = JSONUtils.object2String(map.createI18nMap());
            String rs = FreeMarkerUtils.parseByStringTemplate(i18n, json);
            Map<String, Object> item = (Map<String, Object>) JSONUtils.json2JavaBean(rs, Map.class);
            map.readI18nMap(item);
        }
        // The models changed are the ones PluginScanner returned; no copies are made here.
        return list;
    }

    @Override
    public Map<String, Object> getParentPositions(HttpServletRequest request, String mapType, List<String> pcodesArray)
        throws Exception {
        // The model is used without a null check, so mapType must be a registered key.
        MapModel model = PluginScanner.MAP_CONFIG_PLUGIN.get(mapType);
        Map<String, Object> i18n = I18nUtils.getI18nByType("mapdata", request);
        MapElementModel rootModel = model.getRootElementModel();
        Map<String, Object> parentList = new HashMap<>();
        // With no paths, the result holds one entry under the empty key: a base copy of the root
        // with its name rendered through the i18n template. Entries found by path keep their names
        // unrendered.
        if (pcodesArray.size() == 0) {
            MapElementModel base = (MapElementModel) rootModel.cloneBase();
            String name = FreeMarkerUtils.parseByStringTemplate(i18n, base.getName());
            base.setName(name);
            parentList.put("", base);
        } else {
            for (String pcodes : pcodesArray) {
                // Each entry is a dash-joined code path from the root. For example, "11-1101"
                // looks up child "11" of the root, then child "1101" of that node. The node is
                // stored under the full path string, and a path that misses at any step is left
                // out of the result.
                String[] pcodeArray = pcodes.split("-");
                MapElementModel current = rootModel;
                for (int i = 0; i < pcodeArray.length; i++) {
                    Map<String, MapElementModel> children = current.getChildren();
                    // A node with no children map, reached before the path ends, counts as not
                    // found.
                    if (children == null) {
                        current = null;
                        break;
                    }
                    current = children.get(pcodeArray[i]);
                    if (current == null) {
                        break;
                    }
                }
                if (current != null) {
                    parentList.put(pcodes, (MapElementModel) current.cloneBase());
                }
            }
        }
        return parentList;
    }

    @Override
    public void updateRulePositionName(Map<String, Object> ruleData, String mapType, List<String> baseLevels) {
        MapModel model = PluginScanner.MAP_CONFIG_PLUGIN.get(mapType);
        List<MapLevelModel> levels = model.getLevels();
        // The level index equals the number of base levels, so two base levels select the third
        // level (index 2); baseLevels must be shorter than the level list.
        MapLevelModel levelModel = levels.get(baseLevels.size());
        Map<String, MapElementModel> childrenMap = levelModel.getChildrenMap();
        updatePositionName(ruleData, childrenMap);
    }

    /**
     * Walks the rule tree and the element tree together. Each value in data must be a map whose
     * "code" is looked up in model. On a match, its "mname" is set to the element's name, and its
     * "children" map is matched against the element's children. Entries with unknown codes are
     * left unchanged, and their subtrees are not visited.
     */
    private void updatePositionName(Map<String, Object> data, Map<String, MapElementModel> model) {
        Collection<Object> values = data.values();
        for (Object value : values) {
            Map<String, Object> value1 = (Map<String, Object>)value;
            MapElementModel tmodel = model.get(value1.get("code"));
            if (tmodel != null) {
                value1.put("mname", tmodel.getName());
                Map<String, Object> children = (Map<String, Object>)value1.get("children");
                if (children != null && tmodel.getChildren() != null) {
                    updatePositionName(children, tmodel.getChildren());
                }
            }
        }
    }

    @Override
    public MapElementModel getMapData(String mapType, List<String> codePath) {
        MapModel model = PluginScanner.MAP_CONFIG_PLUGIN.get(mapType);
        if (model != null) {
            MapElementModel currentElement = model.getRootElementModel();
            // A null or empty path returns the root itself. Otherwise each code steps one level
            // down, and a miss at any step returns null; for example, ["11","1101"] returns the
            // root's grandchild reached through those two codes.
            if (codePath != null && codePath.size() != 0) {
                Map<String, MapElementModel> children = null;
                for (int i = 0; i < codePath.size(); i++) {
                    children = currentElement.getChildren();
                    if (children == null) {
                        currentElement = null;
                        break;
                    }
                    currentElement = children.get(codePath.get(i));
                    if (currentElement == null) {
                        break;
                    }
                }
                return currentElement;
            } else {
                return currentElement;
            }
        }
        return null;
    }

    @Override
    public MapElementModel getTopMapData(String mapType) {
        return getMapData(mapType, null);
    }

    @Override
    public Map<String, Map<String, MapElementModel>> getElementAbstractConfigs(String mapType, List<String> levelNames) {
        MapModel model = PluginScanner.MAP_CONFIG_PLUGIN.get(mapType);
        Map<String, Map<String, MapElementModel>> result = new HashMap<>();
        List<MapLevelModel> levels = model.getLevels();
        // levelNames must not be empty; its last element names the level where copying stops.
        String lastLevelCode = levelNames.get(levelNames.size() - 1);
        // Levels are copied in list order, and the loop stops after the level whose code equals
        // the last name. With levels a, b, c and levelNames ending in "b", the result holds a and
        // b. If no code matches, every level is included, and a repeated level code keeps the
        // later copy.
        for (int i = 0; i < levels.size(); i++) {
            MapLevelModel levelModel = levels.get(i);
            Map<String, MapElementModel> map = levelModel.getChildrenMap();
            Set<Map.Entry<String, MapElementModel>> set = map.entrySet();
            Map<String, MapElementModel> newChildrenMap = new HashMap<>();
            for (Map.Entry<String, MapElementModel> entry : set) {
                newChildrenMap.put(entry.getKey(), (MapElementModel) entry.getValue().cloneBase());
            }
            result.put(levelModel.getCode(), newChildrenMap);
            if (levelModel.getCode().equals(lastLevelCode)) {
                break;
            }
        }
        return result;
    }

}

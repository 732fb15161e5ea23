/*
 * Command-line check that compares the region tree of the default map against a reference list of
 * codes. Both sides are reduced to nested maps keyed by region name. The map side is built by
 * loading the plugin XML, reading each level's JSON files from disk through the FileReader below,
 * and building the element tree. The reference side is built by parsing tab-separated id, parent
 * id and name lines, dissolving grouping nodes and replacing listed single-child entries with
 * their child; both sides then drop excluded paths. compareMap walks the two trees, printing
 * unmatched reference entries as additions on standard output and unmatched map entries as
 * deletions on standard error.
 */
package com.valdarex.tempo.mapdata.utils;

import com.valdarex.tempo.mapdata.model.MapElementModel;
import com.valdarex.tempo.mapdata.model.MapLevelModel;
import com.valdarex.tempo.mapdata.model.MapModel;
import com.valdarex.tempo.mapdata.scanner.DataScanner;
import com.valdarex.tempo.mapdata.scanner.MapLevelJsonReader;
import com.valdarex.tempo.mapdata.scanner.PluginScanner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapDataComparer {
    /**
     * Root directory that every file path in this class is built from.
     */
    private static String projectBasePath = "E:\\platform_3.0\\tempo";

    /**
     * Reads a level's JSON files from the file system for DataScanner.readMapDataText.
     */
    private static class FileReader implements MapLevelJsonReader {

        private String basePath = "com.valdarex.tempo.mapdata.default\\src\\main\\resources\\META-INF\\resources\\mapdata";
        @Override
        public void readJsonData(String levelKey, MapLevelModel model) {
            String code = model.getCode();

            // For example, a level code "/a_v_b" becomes "a/b" and resolves directly under
            // basePath, while a code "x" resolves under basePath, then levelKey, then x.
            String location = null;
            // 这里要把 _v_ 转为 '/'
            code = code.replaceAll("_v_", "/");
            // 如果存在根目录为 '/' 将其变为相对地址
            if (code.startsWith("/")) {
                code = code.substring(1);
                location = projectBasePath + "\\" + basePath + "\\" + code;
            } else {
                location = projectBasePath + "\\" + basePath + "\\" + levelKey + "\\" + code;
            }
            File f = new File(location);
            // listFiles returns null if the directory does not exist. The loop then throws inside
            // the try, the error is printed, and the level gets an empty map.
            File[] listFiles = f.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    return file.getName().endsWith(".json");
                }
            });
            Map<String, String> mapDataMap = new HashMap<>();
            try {
                for (File resource : listFiles) {
                    String name = resource.getName();
                    // The key is the file name up to its first dot, so 110000.json is stored under
                    // 110000.
                    String mcode = name.split("\\.")[0];
                    String json = DataScanner.readStream(new FileInputStream(resource));
                    mapDataMap.put(mcode, json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            model.setMapDataMap(mapDataMap);
        }

    };

    /**
     * Compares the "default" map from the plugin XML against the reference file. Both paths start
     * empty, so every printed path begins with a dash.
     */
    public static void main(String[] args) {
        try {
            File f1 = new File(projectBasePath + "\\"+ "com.valdarex.tempo.mapdata.default\\src\\main\\resources\\META-INF\\resources\\map_plugin.xml");
            Map<String, Object> tempoData = readTempoMapData(new FileInputStream(f1), "default");
            
            File f = new File(projectBasePath + "\\"+ "com.valdarex.tempo.mapdata\\src\\main\\resources\\META-INF\\resources\\taobao.json");
            Map<String, Object> standardData = readStandardData(new FileInputStream(f));
            
            compareMap(standardData, "", tempoData, "");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    private static void printMapKeyCode(MapElementModel model, String space) {
        System.out.println(space + model.getId() + "\t" + model.getName());
        Map<String, MapElementModel> children = model.getChildren();
        if (children != null && children.size() > 0) {
            space = space + "\t";
            Set<Map.Entry<String, MapElementModel>> entrySet = children.entrySet();
            for (Map.Entry<String, MapElementModel> entry : entrySet) {
                printMapKeyCode(entry.getValue(), space);
            }
        }
    }

    /**
     * Loading the XML fills PluginScanner's shared registry, from which key then selects the
     * model. The element tree is turned into a name tree whose single top entry is the root's
     * name.
     */
    public static Map<String, Object> readTempoMapData(InputStream stream, String key) {
        PluginScanner ps = new PluginScanner();
        ps.loadPlugin(stream);
        MapModel mapModel = PluginScanner.MAP_CONFIG_PLUGIN.get(key);
        DataScanner.readMapDataText(mapModel, new FileReader());
        DataScanner.buildMapData(mapModel);
        MapElementModel model = mapModel.getRootElementModel();
        Map<String, Object> result = new HashMap<>();
        buildMapJsonData(model, result);
        // result holds only the root's entry, so its first value is the map of the root's
        // children; the root's own name is dropped.
        Map<String, Object> first = (Map<String, Object>) result.values().toArray()[0];

        HashMap<String, Object> newNewNewNameMap = new HashMap<>();
        filterNameMap(first, null, newNewNewNameMap);

        return newNewNewNameMap;
    }

    /**
     * Returns a name tree whose top level is the children of root id 100000. Returns null if the
     * stream cannot be read or a line has fewer than three tab-separated fields.
     */
    public static Map<String, Object> readStandardData(InputStream inputStream) {
        Map<String, Object> nameResult = new HashMap<>();
        Map<String, String> nameMap = new HashMap<>();
        // Seeds the root id's name so it has one even if no line supplies it.
        nameMap.put("100000", "中国");

        Map<String, Object> result = new HashMap<>();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                String[] split = line.split("\t");
                String thisId = split[0];
                String parentId = split[1];
                String thisName = split[2];
                nameMap.put(thisId, thisName);

                // result maps every id to its children map, creating a parent's map when a child
                // is seen first. A parent's own line later replaces that map with a new empty one,
                // so each parent's line must come before its children's lines.
                Map<String, Object> thisMap = new HashMap<String, Object>();
                Map<String, Object> parent = (Map<String, Object>) result.get(parentId);
                if (parent == null) {
                    parent = new HashMap<String, Object>();
                    result.put(parentId, parent);
                }
                parent.put(thisId, thisMap);
                result.put(thisId, thisMap);
            }
            // 中国的根节点
            Map<String, Object> rootMap = (Map<String, Object>) result.get("100000");
            changeCodeToName(rootMap, nameMap, nameResult);

            HashMap<String, Object> newNameMap = new HashMap<>();
            combineNameMap(nameResult, newNameMap);

            HashMap<String, Object> newNewNameMap = new HashMap<>();
            jumpNameMap(newNameMap, newNewNameMap);

            HashMap<String, Object> newNewNewNameMap = new HashMap<>();
            filterNameMap(newNewNameMap, null, newNewNewNameMap);

            return newNewNewNameMap;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Dash-joined name paths, as built by filterNameMap, whose whole subtree is dropped.
     */
    private static List<String> filterNames = Arrays.asList("台湾", "香港", "澳门", "新疆-石河子", "新疆-铁门关", "新疆-五家渠", "广东-中山",
        "广东-东莞", "新疆-阿拉尔", "新疆-双河", "新疆-可克达拉", "新疆-北屯", "新疆-克孜勒苏", "新疆-昆玉", "新疆-图木舒克", "湖北-神农架", "湖北-潜江", "湖北-仙桃", "湖北-天门", "海南-昌江", "海南-儋州", "海南-定安", "海南-澄迈", "海南-陵水", "海南-琼中", "海南-东方", "海南-白沙", "海南-保亭", "海南-五指山", "海南-琼海", "海南-屯昌", "海南-文昌", "海南-万宁", "海南-乐东", "海南-临高", "河南-济源");
    /**
     * Grouping node names whose children combineNameMap lifts into the parent.
     */
    private static List<String> combineNames = Arrays.asList("市辖县", "市辖区", "县", "省属虚拟市", "省直辖行政单位");
    /**
     * Names that jumpNameMap replaces with their only child when they have exactly one.
     */
    private static List<String> jumpNames = Arrays.asList("北京", "上海", "重庆", "天津");

    /**
     * Copies nameMap into nameResult, skipping any entry whose path is in filterNames. The path is
     * the names from the top joined by dashes, so child B of top entry A has path A-B; path is
     * null at the top level.
     */
    private static void filterNameMap(Map<String, Object> nameMap, String path, Map<String, Object> nameResult) {
        Set<Map.Entry<String, Object>> entrySet = nameMap.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            String name = entry.getKey();
            Map<String, Object> children = (Map<String, Object>) entry.getValue();
            String newPath = path == null ? name : path + "-" + name;
            if (filterNames.contains(newPath)) {
                continue;
            }
            Map<String, Object> newChildren = new HashMap<>();
            nameResult.put(name, newChildren);
            filterNameMap(children, newPath, newChildren);
        }
    }

    /**
     * An entry named in jumpNames with exactly one child is not copied; its child is copied in its
     * place at the same level, so {X:{Y:{...}}} becomes {Y:{...}}. With any other number of
     * children the entry is kept.
     */
    private static void jumpNameMap(Map<String, Object> nameMap, Map<String, Object> nameResult) {
        Set<Map.Entry<String, Object>> entrySet = nameMap.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            String name = entry.getKey();
            Map<String, Object> children = (Map<String, Object>) entry.getValue();
            if (jumpNames.contains(name) && children.size() == 1) {
                jumpNameMap(children, nameResult);
            } else {
                Map<String, Object> newChildren = new HashMap<>();
                nameResult.put(name, newChildren);
                jumpNameMap(children, newChildren);
            }
        }
    }

    /**
     * Entries named in combineNames are not copied; their children are merged into the current
     * level instead. So {A:{G:{C1:{},C2:{}}}} with G listed becomes {A:{C1:{},C2:{}}}, and a
     * lifted child with a sibling's name replaces that sibling.
     */
    private static void combineNameMap(Map<String, Object> nameMap, Map<String, Object> nameResult) {
        Set<Map.Entry<String, Object>> entrySet = nameMap.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            String name = entry.getKey();
            Map<String, Object> children = (Map<String, Object>) entry.getValue();
            if (combineNames.contains(name)) {
                combineNameMap(children, nameResult);
            } else {
                Map<String, Object> newChildren = new HashMap<>();
                nameResult.put(name, newChildren);
                combineNameMap(children, newChildren);
            }
        }
    }

    /**
     * Rebuilds the code tree with each code replaced by its name from nameMap. Codes sharing a
     * name collapse into one entry, with the last one visited winning, and a code without a name
     * is keyed by null.
     */
    private static void changeCodeToName(Map<String, Object> codeMap, Map<String, String> nameMap,
        Map<String, Object> nameResult) {
        Set<Map.Entry<String, Object>> entrySet = codeMap.entrySet();
        for (Map.Entry<String, Object> entry : entrySet) {
            String code = entry.getKey();
            String name = nameMap.get(code);
            Map<String, Object> childNameResult = new HashMap<>();
            Map<String, Object> childCodeMap = (Map<String, Object>) entry.getValue();
            nameResult.put(name, childNameResult);
            changeCodeToName(childCodeMap, nameMap, childNameResult);
        }
    }

    /**
     * A reference key matches every map key that is a prefix of it: reference "AB" matches map
     * keys "A" and "AB" and is compared against each. A reference key with no match is printed as
     * added, along with its whole subtree. An empty map key matches every reference key.
     */
    public static void compareMap(Map<String, Object> standardData,
        String standardPath, Map<String, Object> tempoData, String tempoPath) {

        Set<String> tempoKeys = tempoData.keySet();
        Set<String> standardKeys = standardData.keySet();
        // Starts as all map keys and loses each one that matches; whatever is left after the loop
        // is printed as deleted.
        HashSet<String> hasKeys = new HashSet<>();
        hasKeys.addAll(tempoKeys);
        for (String standardKey : standardKeys) {
            boolean isExists = false;
            for (String tempoKey : tempoKeys) {
                if (standardKey.startsWith(tempoKey)) {
                    hasKeys.remove(tempoKey);
                    Map<String, Object> standardChildData = (Map<String, Object>) standardData.get(standardKey);
                    Map<String, Object> tempoChildData = (Map<String, Object>) tempoData.get(tempoKey);
                    // Paths grow as parent path, dash, key, so from an empty start the first level
                    // prints as -A and the next as -A-B.
                    compareMap(standardChildData, String.format("%s-%s", standardPath, standardKey), tempoChildData,
                        String.format("%s-%s", tempoPath, tempoKey));
                    isExists = true;
                }
            }

            if (!isExists) {
                String newPath = String.format("新增地址%s-%s", standardPath, standardKey);
                printOut(newPath);
                printMap((Map<String, Object>) standardData.get(standardKey), newPath);
            }
        }

        for (String removeKey : hasKeys) {
            printError(String.format("删除地址%s-%s", tempoPath, removeKey));
        }
    }

    /**
     * Pauses 30 ms before printing; an interrupt ends the pause early and is otherwise ignored.
     */
    private static void printOut(String text) {

        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }
        System.out.println(text);
    }

    private static void printError(String text) {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
        }
        System.err.println(text);
    }

    /**
     * Prints each key's dash-joined path under parentPath depth first, descending only into
     * non-null, non-empty child maps.
     */
    private static void printMap(Map<String, Object> tempoData, String parentPath) {
        Set<Map.Entry<String, Object>> set = tempoData.entrySet();
        for (Map.Entry<String, Object> entry : set) {
            String ppath = String.format("%s-%s", parentPath, entry.getKey());
            printOut(ppath);
            Map<String, Object> childData = (Map<String, Object>) entry.getValue();
            if (childData != null && childData.size() > 0) {
                printMap(childData, ppath);
            }
        }
    }

    /**
     * Adds thisModel to result under its name, with its children built recursively into its own
     * map. Sibling elements with the same name share one entry, and the last one visited wins.
     */
    private static void buildMapJsonData(MapElementModel thisModel, Map<String, Object> result) {
        Map<String, Object> child = new HashMap<String, Object>();
        result.put(thisModel.getName(), child);
        Map<String, MapElementModel> children = thisModel.getChildren();
        if (children != null && children.size() > 0) {
            Collection<MapElementModel> childrenValues = children.values();
            for (MapElementModel element : childrenValues) {
                buildMapJsonData(element, child);
            }
        }
    }
}

/*
 * Loads the map JSON files for every registered map and turns them into element trees. loadData
 * walks the maps registered by PluginScanner; for each it first has a MapLevelJsonReader read
 * every level's files into the level model, then buildMapData links each level's features under
 * elements of the level above and hangs level 0 under a new root stored on the map. The maps must
 * already be registered when loadData runs.
 */
package com.valdarex.tempo.mapdata.scanner;

import com.valdarex.tempo.mapdata.model.MapElementModel;
import com.valdarex.tempo.mapdata.model.MapLevelModel;
import com.valdarex.tempo.mapdata.model.MapModel;
import com.valdarex.tempo.utils.JSONUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

public class DataScanner {

	/**
	 * Reads level files from the classpath and caches each file's text by its relative path, so
	 * levels pointing at the same folder read each file once per reader.
	 */
	private static class ResourceReader implements MapLevelJsonReader{
		private String basePath = "classpath:/META-INF/resources/mapdata";
		private Map<String, String> temp_map_data=new HashMap<String, String>();
		@Override
		public void readJsonData(String levelKey,MapLevelModel model) {
			String code = model.getCode();
			// Undoes PluginScanner's encoding: a level code /base/province stored as
			// _v_base_v_province turns back into /base/province.
			code = code.replaceAll(PluginScanner.CODE_SPLIT, "/");
			String subPath = null;
			if(code.startsWith("/")){
				subPath = code.substring(1);
			}else{
				subPath = levelKey + "/" + code;
			}
			String location = basePath+"/"+subPath+"/*.json";
			ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			Resource[] resources;
			Map<String,String> mapDataMap=new HashMap<String, String>();
			try {
				resources = resolver.getResources(location);
				for (Resource resource : resources) {
					String name = resource.getFilename();
					String json = temp_map_data.get(subPath+"/"+name);
					if(json==null){
						json = readStream(resource.getInputStream());
						temp_map_data.put(subPath+"/"+name, json);
					}
					// The file name up to its first dot becomes the key, so 110000.json is stored
					// under 110000; buildMapData treats this key as the parent element's id.
					String mcode = name.split("\\.")[0];
					mapDataMap.put(mcode, json);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			model.setMapDataMap(mapDataMap);
		}
		
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
			temp_map_data.clear();
		}
	}
	
	public static void loadData() {
		Collection<MapModel> list = PluginScanner.MAP_CONFIG_PLUGIN.values();
		MapLevelJsonReader reader = new ResourceReader();
		if(list!=null && list.size()>0){
			for (MapModel map : list) {
				readMapDataText(map, reader);
				buildMapData(map);
			}
		}
	}
	
	public static void readMapDataText(MapModel map,MapLevelJsonReader reader){
		List<MapLevelModel> levels=map.getLevels();
		MapLevelModel levelModel=null;
		for(int i=0;i<levels.size();i++){
			levelModel=levels.get(i);
			reader.readJsonData(map.getCode(),levelModel);
		}
	}
	
	/**
	 * Levels are handled in list order so each level finds its parents in the previous level's
	 * childrenMap. Each file must parse to an object with a features list whose entries carry
	 * properties.id and properties.name; String.valueOf turns a missing id or name into the text
	 * null.
	 */
	public static void buildMapData(MapModel map){
		List<MapLevelModel> levels=map.getLevels();
		MapLevelModel levelModel=null;
		MapLevelModel perLevelModel=null;
		String rootCode=null;
		String rootMapData=null;
		for(int i=0;i<levels.size();i++){
			levelModel=levels.get(i);
			if(i!=0) perLevelModel=levels.get(i-1);
			Map<String, String> elementMap=levelModel.getMapDataMap();
			Set<Map.Entry<String, String>> datas=elementMap.entrySet();
			Map<String, MapElementModel> childrenMap=new HashMap<String, MapElementModel>();
			levelModel.setChildrenMap(childrenMap);
			Map<String, MapElementModel> parentModelMap=null;
			if(perLevelModel!=null){
				parentModelMap=perLevelModel.getChildrenMap();
			}
			MapElementModel parentModel=null;
			for (Map.Entry<String, String> data : datas) {
				String parentId = data.getKey();
				String mapData=data.getValue();
				// With several level-0 files, the root keeps whichever the HashMap iterates last.
				if(i==0){
					rootCode=parentId;
					rootMapData=mapData;
				}
				if(parentModelMap!=null){
					parentModel=parentModelMap.get(parentId);
				}
				// The file keyed by a parent's id lists that parent's children, so its text
				// becomes the parent's mapData: 110000.json on level 1 is stored on element 110000
				// from level 0.
				if(parentModel!=null){
					parentModel.setMapData(mapData);
				}
				Map<String, Object> jsonMap=(Map<String, Object>) JSONUtils.json2JavaBean(mapData, Map.class);
				List<Map<String, Object>> features=(List<Map<String, Object>>) jsonMap.get("features");
				for (Map<String, Object> feature : features) {
					MapElementModel child=new MapElementModel();
					Map<String, Object> properties=(Map<String, Object>) feature.get("properties");
					String featureId=String.valueOf(properties.get("id"));
					String featureName=String.valueOf(properties.get("name"));
					child.setId(featureId);
					child.setName(featureName);
					child.setParentId(parentId);
					if(parentModel!=null){
						Map<String, MapElementModel> children=parentModel.getChildren();
						if(children==null){
							children=new HashMap<String, MapElementModel>();
							parentModel.setChildren(children);
						}
						child.setParent(parentModel);
						children.put(child.getId(), child);
					}
					// Every feature is registered by id in this level's childrenMap even without a
					// parent, so the next level can find it; a repeated id replaces the earlier
					// entry.
					childrenMap.put(child.getId(), child);
				}
			}
		}
		// Requires at least one level. Level-0 elements become the root's children with parentId
		// reset to the root's id.
		MapLevelModel level0= levels.get(0);
		MapElementModel rootElementModel=new MapElementModel();
		rootElementModel.setName(map.getName());
		rootElementModel.setId(rootCode);
		rootElementModel.setMapData(rootMapData);
		Map<String, MapElementModel> childrenMap = level0.getChildrenMap();
		Set<Map.Entry<String, MapElementModel>> entrySet= childrenMap.entrySet();
		for (Map.Entry<String, MapElementModel> entry : entrySet) {
			MapElementModel child=entry.getValue();
			child.setParent(rootElementModel);
			child.setParentId(rootElementModel.getId());
		}
		rootElementModel.setChildren(childrenMap);
		map.setRootElementModel(rootElementModel);
	}
	
	private static String createTabs(int count){
		String[] array=new String[count];
		Arrays.fill(array, "\t");
		return StringUtils.join(array);
	}
	
	private static void printMapStruct(MapElementModel thisModel,int level){
		System.out.println(createTabs(level)+thisModel.getName());
		Map<String, MapElementModel> children = thisModel.getChildren();
		if(children!=null&&children.size()>0){
			Collection<MapElementModel> childrenValues=children.values();
			for (MapElementModel element : childrenValues) {
				printMapStruct(element, level+1);
			}
		}
	}
	
	/**
	 * Decodes the stream as UTF-8 and joins its lines with no separator, then trims; on a read
	 * error the text read so far is returned.
	 */
	public static String readStream(InputStream inputstream){
		StringBuffer sb = new StringBuffer("");
		BufferedReader reader = null;
		try {
			reader =new BufferedReader(new InputStreamReader(inputstream, "UTF-8"));
			String line = null;
			while((line = reader.readLine())!= null){
				sb.append(line);
			}
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (reader != null){
				try {
					reader.close();
				} catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		return sb.toString().trim();
	}
}

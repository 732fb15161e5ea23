/*
 * Spring service that, after construction, parses every map_plugin.xml on the classpath into
 * MapModel entries in the static MAP_CONFIG_PLUGIN registry keyed by map code, then has
 * DataScanner load each map's element data. The static getters hand out clones rather than the
 * stored models.
 */
package com.valdarex.tempo.mapdata.scanner;

import com.valdarex.tempo.mapdata.model.MapLevelModel;
import com.valdarex.tempo.mapdata.model.MapModel;
import com.valdarex.tempo.mapdata.utils.XMLUtils;
import com.valdarex.tempo.utils.MupBeanUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;

@Service("mapDataPluginScanner")
public class PluginScanner{
	
	private static final Logger logger = Logger.getLogger(PluginScanner.class);
	
	private static final String MAPS_LABEL="maps";
	
	private static final String MAP_LABEL="map";
	
	private static final String LEVEL_LABEL="level";
	
	private static final String TITLE_LABEL="title";
	
	private static final String CODE_LABEL="code";
	
	private static final String NAME_LABEL="name";
	
	private static final String DEFAULT_LABEL="default";
	
	/**
	 * classpath* matches the file in every jar and folder on the classpath, so each module can add
	 * its own maps.
	 */
	private static final String SCAN_PATH="classpath*:META-INF/resources/map_plugin.xml";
	
	/**
	 * Stands for a slash inside level codes; DataScanner turns it back into a slash.
	 */
	public static final String CODE_SPLIT="_v_";
	
	/**
	 * Filled by load; a later map with the same code replaces an earlier one.
	 */
	public static final Map<String,MapModel> MAP_CONFIG_PLUGIN=new HashMap<String, MapModel>();
	
	
	public static PluginScanner getInstance() {
		return (PluginScanner) MupBeanUtils.getBean("mapDataPluginScanner");
	}
	
	@PostConstruct
	public void load(){
		// Clearing first makes a repeated load start empty. DataScanner.loadData reads this
		// registry, so it runs only after every plugin file is parsed.
		MAP_CONFIG_PLUGIN.clear();
		try {
			ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
			Resource[] resources = resolver.getResources(SCAN_PATH);
			for(int i=0;i<resources.length;i++){
				Resource resource = resources[i];
				InputStream stream = resource.getInputStream();
				loadPlugin(stream);
			}
			DataScanner.loadData();
			logger.info("地图数据加载完成......");
		} catch (IOException e) {
			logger.error("地图数据加载出错", e);
		}
	}
	
	@SuppressWarnings("unchecked")
	private void changeMapToModel(Map<String,Object> model) {
		// The parsed XML must have a maps element; a single map child arrives as a Map and
		// repeated ones as a List, and both are gathered into mapList.
		Object maps =((Map<String,Object>)model.get(MAPS_LABEL)).get(MAP_LABEL);
		if(maps!=null){
			List<Map<String,Object>> mapList=new ArrayList<Map<String,Object>>(); 
			if(maps instanceof Map){
				mapList.add((Map<String, Object>) maps);
			}else if(maps instanceof List){
				mapList.addAll((List<Map<String,Object>>) maps);
			}
			Map<String, Object> map=null;
			for(int i=0;i<mapList.size();i++){
				map=mapList.get(i);
				Map<String, Object> title = (Map<String, Object>) map.get(TITLE_LABEL);
				// A map lacking a title, code, name or any level is skipped silently.
				if(title==null) continue;
				Object code = title.get(CODE_LABEL);
				if(code==null) continue;
				Object name = title.get(NAME_LABEL);
				if(name==null) continue;
				Object defaultFlag = title.get(DEFAULT_LABEL);
				Map<String, Object> levels=(Map<String, Object>) map.get(LEVEL_LABEL);
				if(levels==null||levels.isEmpty()) continue;
				ArrayList<MapLevelModel> levelList = new ArrayList<MapLevelModel>();
				Set<Map.Entry<String, Object>> set = levels.entrySet();
				for (Map.Entry<String, Object> entry : set) {
					MapLevelModel mlm = new MapLevelModel();
					Map<String, Object> value=(Map<String, Object>) entry.getValue();
					Object levelCode = value.get(CODE_LABEL);
					Object levelName = value.get(NAME_LABEL);
					// The key under the level element becomes the level string used for sorting.
					mlm.setLevel(entry.getKey());
					// Slashes are encoded with CODE_SPLIT, e.g. /a/b becomes _v_a_v_b;
					// String.valueOf turns a missing code, name or defaultFlag into the text null.
					mlm.setCode(String.valueOf(levelCode).replaceAll("/", CODE_SPLIT));
					mlm.setName(String.valueOf(levelName));
					levelList.add(mlm);
				}
				Collections.sort(levelList,new LevelComparator());
				MapModel mapModel=new MapModel();
				mapModel.setLevels(levelList);
				mapModel.setName(String.valueOf(name));
				mapModel.setCode(String.valueOf(code));
				mapModel.setDefaultFlag(String.valueOf(defaultFlag));
				MAP_CONFIG_PLUGIN.put(mapModel.getCode(), mapModel);
			}
		}
	}
	
	private static class LevelComparator implements Comparator<MapLevelModel>{
		@Override
		public int compare(MapLevelModel o1, MapLevelModel o2) {
			// Compares level strings as text, so 10 sorts before 2.
			return o1.getLevel().compareTo(o2.getLevel());
		}
	}
	
	public void loadPlugin(InputStream inputStream) {
		BufferedReader reader = null;
		try {
			// Lines are rejoined with newlines before parsing; only IOException is caught, and
			// closing the reader also closes the given stream.
			reader =new BufferedReader(new InputStreamReader(inputStream, "utf-8"));
			StringBuffer content=new StringBuffer("");
			String line = reader.readLine();
			while(line != null){
				content.append(line+"\n");
				line = reader.readLine();
			}
			Map<String, Object> model=XMLUtils.dom2Map(XMLUtils.string2Dom(content.toString()));
			changeMapToModel(model);
		} catch (IOException e) {
			e.printStackTrace();
		}finally {
			if (reader != null){
				try {
					reader.close();
				} catch (IOException e){
					e.printStackTrace();
				}
			}
		}
		
	}
	
	/**
	 * 返回地图Model的克隆体，MapData的数据不克隆
	 */
	public static MapModel getMapConfigModelByCode(String code){
		// Unknown codes give null; the clone carries no root element tree.
		MapModel model=MAP_CONFIG_PLUGIN.get(code);
		if(model==null) return null;
		return (MapModel) model.clone();
	}
	
	public static List<MapModel> getMapConfigModels(){
		List<MapModel> list=new ArrayList<MapModel>();
		// Order follows HashMap iteration, not configuration order.
		for (MapModel mapModel : MAP_CONFIG_PLUGIN.values()) {
			list.add((MapModel) mapModel.clone());
		}
		return list;
	}
}

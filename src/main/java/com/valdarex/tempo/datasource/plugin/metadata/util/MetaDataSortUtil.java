/*
 * Orders a metadata tree in place, where the tree is held as lists of maps, following the sort
 * settings of a MetaDataModel. With directory-first turned on, the code can move directory entries
 * to one end and then regroup directories and tables and sort each group by name. With it off, all
 * entries are sorted together by name. Names are compared by their pinyin from MetaDataUtil,
 * descending order comes from reversing an ascending sort, and every pass recurses into the lists
 * under "children".
 */
package com.valdarex.tempo.datasource.plugin.metadata.util;

import com.valdarex.tempo.datasource.plugin.metadata.model.MetaDataModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 元数据树排序工具类
 */
public class MetaDataSortUtil {

	public static void sort(List<Map<String,Object>> maps , MetaDataModel metaDataModel){
		
		if(maps == null || maps.size() < 1) return;
		
		if(metaDataModel.getSortBy() == null && metaDataModel.getSortByDirType() == null) return;
		
		// When directory-first is on and both orders are set, both passes run. After an ascending
		// directory pass, the first entry is a directory if any exists, so the name pass then puts
		// directories before tables. After a descending pass, the first entry is a non-directory,
		// and tables lead only if that entry carries isTable.
		if(metaDataModel.isSortByDir()){//目录优先功能
			if(metaDataModel.getSortByDirType() != null){
				sortWithDir(maps, metaDataModel);
			}
			if(metaDataModel.getSortBy() != null){
				sortWithDirName(maps, metaDataModel);
			}
		}else{//目录混合排序
			sortWithName(maps, metaDataModel);
		}
	}

	//不按目录优先排序，按名称升序（降序）排序
	private static void sortWithName(List<Map<String, Object>> maps, MetaDataModel metaDataModel) {
		if(maps == null || maps.size() < 1) return;
		
		// Entries are keyed by title when titles are shown and by name otherwise, but an entry
		// whose type prints as MSQL is always keyed by its title. Only the abc order sorts
		// anything; any other sortBy leaves the list and its children untouched.
		final String key = metaDataModel.isShowWithTitle() ? "title" : "name";
		String sortBy = metaDataModel.getSortBy();
		String sortType = metaDataModel.getSortType();
		boolean isDesc = MetaDataUtil.SORT_TYPE_DESC.equals(sortType);
		if(MetaDataUtil.SORT_BY_ABC.equals(sortBy)){
			Collections.sort(maps, new Comparator<Map<String, Object>>() {
				public int compare(Map<String, Object> p1, Map<String, Object> p2) {
			        String s1 = (String) p1.get(key);
			        String s2 = (String) p2.get(key);
			        
			        if("MSQL".equals(String.valueOf(p1.get("type")))) {
			        	s1 = (String) p1.get("title");
			        }
			        if("MSQL".equals(String.valueOf(p2.get("type")))) {
			        	s2 = (String) p2.get("title");
			        }
			        
			        s1 = MetaDataUtil.getPinyin(s1.trim());
			        s2 = MetaDataUtil.getPinyin(s2.trim());
			        return s1.compareTo(s2);
				}
			});
			// Reversing after the ascending sort gives descending order, so entries with equal
			// keys also swap their relative order.
			if(isDesc){
				Collections.reverse(maps);//反序
			}
			
			for(Map<String, Object> map : maps) {
				if(map.get("children") != null){
					List<Map<String, Object>> children = (List<Map<String, Object>>) map.get("children");
					if(children.size() > 0){
						sortWithName(children,metaDataModel);
					}
				}
			}
		}
	}

	//按目录优先排序
	private static void sortWithDir(List<Map<String,Object>> maps , final MetaDataModel metaDataModel){
		// Collections.sort is stable, so this only moves entries whose isDirection is true ahead
		// of the rest and keeps the earlier order within each group; a missing isDirection counts
		// as false.
		Collections.sort(maps, new Comparator<Map<String, Object>>(){ 
			public int compare(Map<String, Object> p1, Map<String, Object> p2) { 
		    	boolean b1 = p1.get("isDirection") == null ? false : ((Boolean) p1.get("isDirection")).booleanValue();
		        boolean b2 = p2.get("isDirection") == null ? false : ((Boolean) p2.get("isDirection")).booleanValue();
		        if(b1 == b2){
		        	return 0;
		        }else if(b1){
		        	return -1;
		        }else{
		        	return 1;
		        }
		    }
		}); 
		
		boolean isDesc = MetaDataUtil.SORT_TYPE_DESC.equals(metaDataModel.getSortByDirType());
		// Descending reverses the whole list, so directories end up last and the order inside each
		// group flips too.
		if(isDesc){
			Collections.reverse(maps);//反序
		}
		
		//对子集进行排序
		for(Map<String, Object> map : maps) {
			// Only directories have their children regrouped in this pass.
			if(map.get("children") != null 
					&& "true".equals(String.valueOf(map.get("isDirection")))){
				List<Map<String, Object>> children = (List<Map<String, Object>>) map.get("children");
				if(children.size() > 0){
					sortWithDir(children,metaDataModel);
				}
			}
		}
	}
	
	//目录优先后按名称升序（降序）排序
	private static void sortWithDirName(List<Map<String,Object>> maps , MetaDataModel metaDataModel){
		if(maps == null || maps.size() < 1) return;
		
		final List<Map<String, Object>> dirs = new ArrayList<Map<String, Object>>();
		final List<Map<String, Object>> tables = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> all = new ArrayList<Map<String, Object>>();
		
		Map<String, Object> first = null;
		
		// An entry joins tables when it has any isTable value or its isDataPrivilege prints as
		// "true". It joins dirs when isDirection is present at all, even if false. first keeps the
		// first entry of the incoming order.
		for(Map<String, Object> map : maps){
			if(map.get("isTable") != null || "true".equals(String.valueOf(map.get("isDataPrivilege")))){
				tables.add(map);
			}
			if(map.get("isDirection") != null){
				dirs.add(map);
			}
			if(first == null){
				first = map;
			}
		}
		
		Collections.sort(dirs, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> p1, Map<String, Object> p2) {
				
		        String s1 = (String) p1.get("name");
		        String s2 = (String) p2.get("name");
		        
		        s1 = MetaDataUtil.getPinyin(s1.trim());
		        s2 = MetaDataUtil.getPinyin(s2.trim());
		        return s1.compareTo(s2);
			}
		});
		
		// Tables compare by title without trimming, while directories compare by trimmed name.
		Collections.sort(tables, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> p1, Map<String, Object> p2) {
				
		        String s1 = (String) p1.get("title");
		        String s2 = (String) p2.get("title");
		        
		        s1 = MetaDataUtil.getPinyin(s1);
		        s2 = MetaDataUtil.getPinyin(s2);
		        return s1.compareTo(s2);
			}
		});
		
		boolean isDesc = MetaDataUtil.SORT_TYPE_DESC.equals(metaDataModel.getSortType());
		
		if(isDesc){//反序
			Collections.reverse(tables);
			Collections.reverse(dirs);
		}
		
		// The group of the first incoming entry decides which group leads: if that entry carries
		// isTable, tables come first, otherwise directories do.
		if(first.get("isTable") != null){
			all.addAll(tables);
			all.addAll(dirs);
		}else{
			all.addAll(dirs);
			all.addAll(tables);
		}
		
		// The caller's list is cleared and refilled rather than replaced, so the parent map's
		// children reference sees the new order.
		maps.clear();
		maps.addAll(all);
		
		//对子集进行排序
		for(Map<String, Object> map : maps) {
			if(map.get("children") != null){
				List<Map<String, Object>> children = (List<Map<String, Object>>) map.get("children");
				if(children.size() > 0){
					sortWithDirName(children,metaDataModel);
				}
			}
		}
		
	}
	
}

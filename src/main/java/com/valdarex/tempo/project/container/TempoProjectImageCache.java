/*
 * Keeps project thumbnails in the system cache, one entry per project, keyed by a fixed prefix
 * joined with the project id. init must run first: it loads the thumbnail of every project from
 * the injected project service and stores an empty map under the bare prefix. After that, the
 * static methods add, remove or read single entries by project id.
 */
package com.valdarex.tempo.project.container;

import com.valdarex.tempo.project.model.Project;
import com.valdarex.tempo.project.service.IProjectService;
import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TempoProjectImageCache {
	private static final String PROJECT_IMAGE_CACHE_KEY = "PROJECT_IMAGE_CACHE_KEY";
	
	private IProjectService projectService;
	
	public void init(){
		load();
	}
	
	private void load(){
		List<Project> projects = projectService.getAllProject();
		if(projects != null ){
			if(projects.size() > 0 ){
				for(Project project: projects){
					SysCacheServiceFacade.put(PROJECT_IMAGE_CACHE_KEY + project.getId(), project.getThumb());
				}
			}
		}
		Map<String,Object> empty = new HashMap<String,Object>();
		SysCacheServiceFacade.put(PROJECT_IMAGE_CACHE_KEY, empty);
	}
	
	
	
	public static void addOrUpdate(Project project){
		// A null or empty thumbnail leaves any existing cache entry in place rather than clearing
		// it.
		if( project.getThumb() != null && project.getThumb().length > 0 ){
			SysCacheServiceFacade.put(PROJECT_IMAGE_CACHE_KEY + project.getId(), project.getThumb());
		}
		
	}
	
	public static void delete(String id){
		SysCacheServiceFacade.remove(PROJECT_IMAGE_CACHE_KEY + id);
	}
	
	public static Object getById(String id){
		return SysCacheServiceFacade.get(PROJECT_IMAGE_CACHE_KEY + id);
	}
}

/*
 * Keeps one shared last-change time for the themes in the system cache and uses it to answer
 * conditional requests that carry If-Modified-Since.
 */
package com.valdarex.tempo.theme.cache;

import com.valdarex.tempo.syscache.service.SysCacheServiceFacade;

import java.util.Date;

import javax.servlet.http.HttpServletRequest;

/**
 * cache manager of theme
 */
public class ThemeCache {
	private static final String IF_MODIFIED="If-Modified-Since";
	private static final String LAST_MODIFY_CACHE="LAST_THEME_MODIFY_CACHE";

	/**judge whether the client's cached copy is still current (same second as the last modification) */
	public static boolean isCache(HttpServletRequest request){
		String eTag = request.getHeader(IF_MODIFIED);
		if(eTag==null){
			return false;
		}
		// Drops anything after a semicolon so that only the date text is parsed.
		eTag=eTag.split(";")[0];
		Date date= new Date(eTag);
		long time=date.getTime();
		Object cacheTime =SysCacheServiceFacade.get(LAST_MODIFY_CACHE); 
		if(cacheTime!=null){
			long lastModifyTime=(long)cacheTime;
			// Long division gives 0 only when the times are less than 1000 ms apart, e.g. a header
			// time of 12:00:00 against a stored 12:00:00.750 differs by 750 ms and counts as
			// cached.
			if(Math.floor(Math.abs(time-lastModifyTime)/1000)==0)
			return true;
		}
		return false;
	}
	
	public static void updateCache(long time){
		SysCacheServiceFacade.put(LAST_MODIFY_CACHE, time);
	}
	
	public static long getModify(){
		Object cacheTime =SysCacheServiceFacade.get(LAST_MODIFY_CACHE);
		if(cacheTime!=null){
			return (long)cacheTime;
		}
		else{
			// With nothing cached, the first call stores the current time, so later calls return
			// that same value until updateCache replaces it.
			long time=new Date().getTime();
			SysCacheServiceFacade.put(LAST_MODIFY_CACHE, time);
			return time;
		}
	}
}

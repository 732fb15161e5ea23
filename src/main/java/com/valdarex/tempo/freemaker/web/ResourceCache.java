/*
 * Spring service that serves static files found under META-INF/resources on the classpath, in the
 * web application, or in the jars in WEB-INF/lib, through a Spring Cache named "resource" keyed by
 * request path. When the servlet context is set it builds the resolver, fetches the cache and
 * preloads every classpath file. lookup, fed from a filter, serves a cached entity with
 * Last-Modified and 304 handling or passes the request down the chain. product_type chooses
 * between caching a file once on first hit and checking on every request whether a newer file
 * exists.
 */
package com.valdarex.tempo.freemaker.web;

import com.valdarex.tempo.freemaker.view.JarUtils;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.Map;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.context.support.ServletContextResourcePatternResolver;

@Service
public class ResourceCache implements ServletContextAware {

	//为true时资源只在首次访问时加载并缓存；为false时每次访问都检查资源是否已更新
	private boolean product_type = false;
	
	Log log = LogFactory.getLog(ResourceCache.class);

	/**
	 * Holds one CacheEntity per path of the form "/js/app.js".
	 */
	private Cache meta_resource;
	
	/**
	 * Must be injected before setServletContext runs, since that callback fetches the cache from
	 * it.
	 */
	@Autowired
	private CacheManager cacheManager;
	
	/**
	 * 清空缓存并重新扫描、缓存所有资源文件
	 */
	public void reloadResource(){
		try {
			meta_resource.clear();
			// classpath*: searches every jar and directory on the classpath; "*.*" keeps only
			// names containing a dot.
			Resource[] resources = resolver.getResources(CLASS_PATH + BASE_PATH + SCAN_PATH);
			for (Resource resource : resources) {
				String fullPath = resource.getURL().getPath();
				// A URL path ".../x.jar!/META-INF/resources/js/app.js" is cut at the last
				// "/META-INF/resources" and that prefix removed, giving "/js/app.js", the same key
				// form lookup uses.
				String path = fullPath.substring(fullPath.lastIndexOf(BASE_PATH)).replaceAll(BASE_PATH, "");
				// Files under a nested WEB-INF or META-INF are not preloaded.
				if (path.indexOf(WEB_INF_PATH) == -1 && path.indexOf(META_INF_PATH) == -1) {
					CacheEntity cache = new CacheEntity(resource, path);
					meta_resource.put(path, cache);
				}
			}
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public void lookup(HttpServletRequest req, HttpServletResponse res, FilterChain fc, String path) throws IOException, ServletException {
		CacheEntity cache = getCache(path);
		
		// A null entity or one without bytes lets the rest of the chain handle the request.
		if (null != cache && cache.isExist()) {
			doCahce(req, res, cache);
		} else {
			fc.doFilter(req, res);
		}
	}
	
	public URL getURL(String path) {
		// Adds the leading slash that cache keys carry.
		CacheEntity cache = getCache("/"+path);
		return cache == null ? null : cache.getURL();
	}
	
	public void clear() {
		meta_resource.clear();
	}
	
	private CacheEntity getCache(String path) {
		CacheEntity cache = null;
		Resource [] rs = null;
		// The path is checked before it reaches the cache or the resolver.
		if (!isPublicPath(path)) {
			return null;
		}
		try {
			if(product_type){
				Object objres = meta_resource.get(path);
				if (objres == null) {
					// Once mode tries the path in the web application first, then under classpath
					// META-INF/resources.
					rs = resolver.getResources(path);
					if(rs.length==0){
						rs = resolver.getResources(CLASS_PATH + BASE_PATH + path);
					}
					if (rs.length > 0 && rs[0].exists()) {
						cache = new CacheEntity(rs[0], path);
						meta_resource.put(path, cache);
					}
				} else {
					// Cache.get returns a wrapper, not the entity itself.
					cache = (CacheEntity) ((Cache.ValueWrapper) objres).get();
				}
			}else{
				Object objres = meta_resource.get(path);
				if(objres!=null){
					cache = (CacheEntity) ((Cache.ValueWrapper) objres).get();
				}
				// Checking mode searches the classpath first and the web application second, the
				// reverse of once mode.
				rs = resolver.getResources(CLASS_PATH + BASE_PATH  + path);
				if(rs.length==0){
					rs = resolver.getResources(path);
				}
				if(null != cache){
					if(rs.length > 0 && rs[0].exists()){
						// The file is reread only when it is newer than the cached copy.
						if(cache.getLastModified()<rs[0].lastModified()){
							cache = new CacheEntity(rs[0], path);
							meta_resource.put(path, cache);
						}
					}else{
						//jar包扫描
						cache = scanJarPath(path);
					}
				}else{
					if (rs.length > 0 && rs[0].exists()) {
						cache = new CacheEntity(rs[0], path);
						meta_resource.put(path, cache);
					} else {
						cache = scanJarPath(path);
					}
				}
			}
			
		} catch (Exception e1) {
			e1.printStackTrace();
			log.error("文件[" + path + "]没有找到！");
		}
		return cache;
	}
	
	private static boolean isPublicPath(String path) {
		if (null == path) {
			return false;
		}
		// Backslashes become slashes and letters upper case so "web-inf" variants are caught, and
		// the leading slash lets "WEB-INF/x" match "/WEB-INF/": "a/../WEB-INF/web.xml" becomes
		// "/A/../WEB-INF/WEB.XML" and is rejected. A colon is refused so the path cannot carry a
		// resolver prefix such as "file:".
		String p = ("/" + path).replace('\\', '/').toUpperCase(Locale.ROOT);
		return p.indexOf(WEB_INF_PATH) == -1 && !p.endsWith("/WEB-INF")
				&& p.indexOf(META_INF_PATH) == -1 && !p.endsWith("/META-INF")
				&& p.indexOf("/../") == -1 && !p.endsWith("/..")
				&& p.indexOf(':') == -1;
	}
	
	/**
	 * 扫描所有jar文件中的指定资源文件，并进行缓存 
	 * @param path 文件路径
	 * @return CacheEntity 缓存的资源对象
	 * @throws IOException
	 */
	private CacheEntity scanJarPath(String path) throws IOException {
		// Removes the leading slash to match jar entry names: "/js/app.js" gives
		// "META-INF/resources/js/app.js".
		String qpath = (BASE_PATH + path).substring(1);
		String paths = servletContext.getRealPath("/WEB-INF/lib");
		Map<Long, byte[]> matches = JarUtils.findPathMatch(paths, qpath);
		// An empty scan result is cached too, as an entity without bytes, so once mode does not
		// scan the jars again for that path.
		CacheEntity cache = new CacheEntity(matches, path);
		meta_resource.put(path, cache);
		return cache;
	}
	
	private void doCahce(HttpServletRequest req, HttpServletResponse res, CacheEntity cache) throws IOException {
		// Last-Modified is sent with both the full response and the 304.
		res.setDateHeader(LAST_MODIFIED, cache.getLastModified());
		String path = req.getServletPath();
		// Takes the text after the last dot of the servlet path, so "/css/site.min.css" gives
		// "css".
		String mimeType = path.substring(path.lastIndexOf(".") + 1);
		res.setContentType(MimeTypeMappings.getMimeType(mimeType));
		if (cache.isModified(req)) {
			res.setStatus(SUCCESS_STATUS);
			IOUtils.write(cache.getStream(), res.getOutputStream());
		} else {
			res.setStatus(CACHE_STATUS);
		}
	}
	
	/**
	 * Static and set by setServletContext, so every instance shares the resolver built from the
	 * last context.
	 */
	private static ResourcePatternResolver resolver = null;
	
	private static final Integer SUCCESS_STATUS = 200;
	
	private static final Integer CACHE_STATUS = 304;
	
	private static final String LAST_MODIFIED = "Last-Modified";
	
	private static final String CLASS_PATH = "classpath*:";
	
	private static final String BASE_PATH = "/META-INF/resources";
	
	private static final String SCAN_PATH = "/**/*.*";
	
	private static final String WEB_INF_PATH = "/WEB-INF/";
	
	private static final String META_INF_PATH = "/META-INF/";
	
	private ServletContext servletContext;
	
	@Override
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
		resolver = new ServletContextResourcePatternResolver(servletContext);
		meta_resource = cacheManager.getCache("resource");
		reloadResource();
	}

}

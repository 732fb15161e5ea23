/*
 * Extends Spring's reloadable message source so that, besides the configured basenames, property
 * files under META-INF on the classpath are registered as basenames and preloaded into a static
 * map shared by all instances. setBasenames stores trimmed names, then scanDynamicnames appends
 * each scanned file's prefix before its first underscore. Lookup takes the key text before its
 * first dot as the basename, searches that basename's locale files, then the preloaded map, then
 * defers to the parent. dynamicLoadResource repeats the scan inside one jar and re-registers the
 * combined basenames through setBasenames.
 */
package com.valdarex.tempo.i18n.support;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.springframework.context.support.ReloadableResourceBundleMessageSource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.util.Assert;

/**
 * Custom tempo internationalization message source.
 * Besides the configured basenames it scans META-INF for internationalization files,
 * which must satisfy the naming standard xxx_zh_CN.properties
 */
public class TempoReloadableResourceBundleMessageSource extends ReloadableResourceBundleMessageSource {

	private String[] basefilenames = {};
	
	/**
	 * Only files with at least two underscores match, such as app_zh_CN.properties, whose basename
	 * becomes app.
	 */
	private static final String SCAN_PATH = "classpath*:META-INF/**/*_*_*.properties";
	
	private Logger logger = Logger.getLogger(TempoReloadableResourceBundleMessageSource.class);
	
	// store all support locale value
	private static List<Locale> supporedLocales = new ArrayList<Locale>();
	
	/**
	 * Keyed by file name before its first dot, e.g. app_zh_CN; shared across instances and filled
	 * by every scan.
	 */
	private static Map<String, Properties> dynamicResources = Collections.synchronizedMap(new TreeMap<String, Properties>());
	
	@Override
	public void setBasenames(String... basenames) {
		if(basenames!=null){
			basefilenames = new String[basenames.length];
			for (int i = 0; i < basenames.length; i++) {
				String basename = basenames[i];
				// A blank basename throws IllegalArgumentException before the parent's basenames
				// are changed.
				Assert.hasText(basename, "Basename must not be empty");
				basefilenames[i] = basename.trim();
			}
		}
		else{
			basefilenames = new String[0];
		}
		// The parent gets the given names untrimmed, plus the scanned prefixes.
		super.setBasenames(scanDynamicnames(basenames));
	}
	
	private String[] scanDynamicnames(String[] basenames){
		// scan resource
		ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();		
		List<String> bfnames = new ArrayList<String>();
		for(String s : basefilenames){
			bfnames.add(s);
		}
		List<String> bnames = new ArrayList<String>();
		if (basenames != null) {
			for (String s : basenames) {
				bnames.add(s);
			}
		}
		try {
			Resource[] createResources = resolver.getResources(SCAN_PATH);
			for (Resource resource : createResources) {
				// For app_zh_CN.properties this yields app; the contains check adds each prefix
				// only once.
				String name = resource.getFilename().split("_")[0];
				if(!bnames.contains(name)){
					bnames.add(name.trim());
					bfnames.add(name.trim());
				}
				// preload resource file
				dynamicResources.put(resource.getFilename().split("\\.")[0], loadProperties(resource, resource.getFilename().split("\\.")[0]));
			}
			// Replaced only when the scan succeeds; after an IOException the trimmed given names
			// remain and the parent gets only the given ones.
			basefilenames = bfnames.toArray(new String[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bnames.toArray(new String[0]);
	}
	
	public static List<Locale> getSupporedLocales() {
		return supporedLocales;
	}

	public Properties getAllProperties(String filename){
		return super.getProperties(filename).getProperties();
	}
	
	public Properties getAllProperties(String basename,Locale lc){
		// Candidates run from the most to the least specific locale file, and the first one with
		// content wins; null if none has any.
		List<String> filenames = calculateAllFilenames(basename, lc);
		for (String filename : filenames) {
			PropertiesHolder propHolder = getProperties(filename);
			// A candidate's loaded file is preferred; the preloaded map is only consulted when
			// that holder has no properties.
			if(propHolder!=null&&propHolder.getProperties()!=null){
				return propHolder.getProperties();
			}
			else if(dynamicResources.containsKey(filename)){
				return dynamicResources.get(filename);
			}
		}
		return null;
	}
	
	/**
	 * Merges every registered basename for the locale into one set.
	 */
	public Properties getAllProperties(Locale locale){
		return super.getMergedProperties(locale).getProperties();
	}
	
	public String getMessage(String code,Locale locale){
		return super.resolveCodeWithoutArguments(code, locale);
	}
	
	@Override
	protected String resolveCodeWithoutArguments(String code, Locale locale) {
		// For app.title the basename is app; a key without a dot is logged and returns null
		// without asking the parent.
		String testrequest = code.contains(".")?code.split("\\.")[0]:null;
		if(testrequest==null){
			logger.error("要获取的国际化key格式错误");
			return null;
		}
		for (String basename : basefilenames) {
			if(testrequest.trim().equals(basename.trim())){
				List<String> filenames = calculateAllFilenames(basename, locale);
				for (String filename : filenames) {
					PropertiesHolder propHolder = getProperties(filename);
					String result = propHolder.getProperty(code);
					if(result!=null){
						return result;
					}
					else{
						// Retries with the trimmed key for keys carrying surrounding whitespace.
						result = propHolder.getProperty(code.trim());
						if(result!=null){
							return result;
						}
					}
					// get result from temp store
					if(dynamicResources.containsKey(filename)){
						// Preloaded entries cover candidates the reloadable loader found nothing
						// for.
						Properties p = dynamicResources.get(filename);
						result = p.getProperty(code);
						if(result!=null){
							return result;
						}
					}
				}
			}
		}
		// Reached when no basename matches the prefix or no candidate holds the key.
		return super.resolveCodeWithoutArguments(code, locale);
	}
	
	/**
	 * Loads the internationalization files of the given jar and registers their basenames.
	 */
	public void dynamicLoadResource(String jar){
		ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
		try {
			// The jar is given as URL text, e.g. file:/lib/x.jar, and only its META-INF is
			// scanned.
			String path = "jar:"+jar+"!/"+"META-INF/**/*_*_*.properties";
			Resource[] createResources = resolver.getResources(path);
			List<String> names = new ArrayList<String>();
			for(Resource resource : createResources){
				String filename = resource.getFilename().split("\\.")[0];
				Properties p = loadProperties(resource, filename);
				String name = resource.getFilename().split("_")[0];
				if(!names.contains(name)){
					names.add(name);
				}
				dynamicResources.put(filename, p);
			}
			// The jar's basenames come first, then the current ones; setBasenames then rescans the
			// classpath and reassigns this field.
			for(String name : basefilenames){
				names.add(name);
			}
			this.basefilenames = names.toArray(new String[0]);
			setBasenames(this.basefilenames);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Loads one resource under its name before the first dot; returns null for a null resource or
	 * on IOException.
	 */
	public Properties getProps(Resource resource){
		if(resource==null){
			return null;
		}
		try {
			String name = resource.getFilename();
			String filename = name.split("\\.")[0];
			return loadProperties(resource, filename);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
	
}

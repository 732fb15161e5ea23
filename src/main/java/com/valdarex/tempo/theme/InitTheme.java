/*
 * Loads the bundled default themes and the theme script template when the bean is constructed,
 * then writes each default theme through the theme service once injection is done, so these themes
 * exist in storage. Both results are kept in static fields. The constructor fills the default
 * themes map and init reads it, while the controller reads the template through getTemplate.
 * Spring constructs the bean before it calls the PostConstruct method, so loading is finished
 * before init uses the injected service.
 */
package com.valdarex.tempo.theme;

import com.valdarex.tempo.theme.model.TempoTheme;
import com.valdarex.tempo.theme.service.IThemeService;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IOUtils;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;
import org.springframework.stereotype.Service;

/**
 * initialize the theme 
 */
@Service
public class InitTheme {
		
	/**
	 * Keyed by the theme file's base name and filled only by the constructor.
	 */
	private final static Map<String,TempoTheme> DEFAULT_THEMES = new HashMap<>();
	
	/**
	 * Maps a file base name to its localized display name.
	 */
	private final static Map<String,String> THEMES_NAME = new HashMap<>();
	/** the json files' path , using Spring Resource pattern*/
	private final static String SCAN_PATH = "classpath:META-INF/resources/theme/default_themes/*.json";
	/** the template of theme who binding front-end with back-end*/
	private static String template=null;
	
	
	@Autowired
	private IThemeService themeService;
	
	/**
	 * Null until the constructor reads the template, and it stays null if reading failed.
	 */
	public static String getTemplate(){
		return template;
	}
	
	public InitTheme(){
		THEMES_NAME.put("default", I18nUtils.getSystemMessage("theme.category_default"));
		THEMES_NAME.put("dark", I18nUtils.getSystemMessage("theme.category_dark"));
		THEMES_NAME.put("walden", I18nUtils.getSystemMessage("theme.category_walden"));
		THEMES_NAME.put("infographic", I18nUtils.getSystemMessage("theme.category_infographic"));
		THEMES_NAME.put("macarons", I18nUtils.getSystemMessage("theme.category_macarons"));
		THEMES_NAME.put("roma",I18nUtils.getSystemMessage("theme.category_roma"));
		THEMES_NAME.put("shine", I18nUtils.getSystemMessage("theme.category_shine"));
		THEMES_NAME.put("westeros", I18nUtils.getSystemMessage("theme.category_westeros"));
        THEMES_NAME.put("wintage", I18nUtils.getSystemMessage("theme.category_wintage"));
        THEMES_NAME.put("green",I18nUtils.getSystemMessage("theme.category_green"));
	    ResourcePatternResolver resolver = new PathMatchingResourcePatternResolver();
	    try {
			Resource[] resources = resolver.getResources(SCAN_PATH);
			for(int i = 0;i<resources.length;i++){
				Resource resource = resources[i];
				String fileName= resource.getFilename();
				// Keeps the text before the first dot, so dark.json gives dark and a.b.json gives
				// a.
				String name= fileName.split("\\.")[0];
				//get the name of the theme by original theme's name
				String nameGeted = THEMES_NAME.get(name);
				// A file with no entry in the name map is shown by its base name, e.g. custom.json
				// is shown as custom.
				if(nameGeted==null){
					nameGeted=name;
				}
				// i+1 numbers the themes from 1 in the order the resolver returns them.
				TempoTheme theme = new TempoTheme(name, nameGeted, name,IOUtils.readStream(resource.getInputStream()), "", new Date(), i+1,0,1);
				DEFAULT_THEMES.put(name, theme);
			}
            Resource resource = resolver.getResource("classpath:META-INF/resources/theme/template/theme.st");
			template=IOUtils.readStream(resource.getInputStream());
		} catch (IOException e) {
			// An IOException ends the loading, so themes after the failing file and the template
			// are not loaded, yet construction still succeeds.
			e.printStackTrace();
		}
	}
	
	@PostConstruct
	/**
	 *init the default themes to db assuring that theme exist in db  
	 */
	public void init(){
		for(String key :DEFAULT_THEMES.keySet()){
			themeService.saveOrUpdate(DEFAULT_THEMES.get(key));
		}
	}
}

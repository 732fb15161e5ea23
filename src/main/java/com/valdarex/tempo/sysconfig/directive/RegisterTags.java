/*
 * Spring-wired helper that, when the servlet context is set, fetches the taglib registered under
 * taguri from FreeMarker's taglib factory and publishes it to all templates as the shared variable
 * "mup". It also offers a static search for a jar in a directory by name prefix.
 */
package com.valdarex.tempo.sysconfig.directive;

import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.web.context.ServletContextAware;
import org.springframework.web.servlet.view.freemarker.FreeMarkerConfigurer;

public class RegisterTags implements ServletContextAware {
	//系统标签
	@Autowired
	@Qualifier("freemarkerConfig")
	private FreeMarkerConfigurer freemarkerConfig;
	private String taguri = "http://meritit.com/jsp/mup/core";
	
	public FreeMarkerConfigurer getFreemarkerConfig() {
		return freemarkerConfig;
	}
	public void setFreemarkerConfig(FreeMarkerConfigurer freemarkerConfig) {
		this.freemarkerConfig = freemarkerConfig;
	}
	/**
	 * Spring calls this after autowiring, so freemarkerConfig is already set; if the lookup fails,
	 * the error is printed and templates have no "mup".
	 */
	public void setServletContext(ServletContext servletContext) {
		TemplateModel mui;
		try {
			mui = freemarkerConfig.getTaglibFactory().get(taguri);
			freemarkerConfig.getConfiguration().setSharedVariable("mup", mui);
		} catch (TemplateModelException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns the first entry, in the order list() gives, whose name starts with path and ends in
	 * ".jar", as classPath + "/" + name; for example, ("/app/lib", "core") with core-1.jar gives
	 * "/app/lib/core-1.jar". A non-directory or no match returns "".
	 */
	public static String findJarNameMatch(String classPath,String path) throws IOException{
		String jarName = "";
		File lib = new File(classPath);
		if(lib.isDirectory()){
			String[] jars = lib.list();
			for(String jar : jars){
				if(jar.startsWith(path) && jar.endsWith(".jar")){
					jarName=classPath+"/"+jar;
					break;
				}
			}
		}
		
		return jarName;
	}
}

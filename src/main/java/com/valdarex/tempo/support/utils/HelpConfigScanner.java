/*
 * Loads one help-plugin XML per locale from the classpath when Spring creates the bean, and turns
 * each into nested maps held in a static map of locale to subject id to subject tree, which
 * getSubject serves. Subjects and folders become maps of their attributes plus a "children" list
 * of nested maps or a "data" list of file names. Separately, main and generatePlugin sync each XML
 * against the help folder tree on disk. Top-level folders become subjects, deeper folders become
 * folders, and plain files become file entries. The updated XML is printed to standard output, not
 * written back.
 */
package com.valdarex.tempo.support.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.DefaultDocument;
import org.dom4j.tree.DefaultElement;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.stereotype.Service;
import org.xml.sax.SAXException;

@Service
public class HelpConfigScanner {
	
	/**
	 * The "#i18n#" placeholder is replaced by a locale, so "zh_CN" gives
	 * classpath:/META-INF/resources/help_plugin_zh_CN.xml.
	 */
	private static final String PLUGIN_FILE_PATH = "classpath:/META-INF/resources/help_plugin_#i18n#.xml";
	private static final String RESOURC_PATH = "com.valdarex.tempo.webapp\\src\\main\\webapp\\support";
	
	/**
	 * Order matters: the first entry is the fallback locale in getSubject.
	 */
	private static String[] locales = new String[]{"zh_CN","en_US"};
	
	/**
	 * Written only by load and read by getSubject; the keys are locale strings and the values map
	 * subject ids to subject maps.
	 */
	private static final Map<String, Object> HELP_PLUGIN_CONFIG = new HashMap<String, Object>();
	
	private static String el_subjects = "subjects";
	private static String el_subject="subject";
	private static String el_folder = "folder";
	private static String el_file = "file";
	
	/**
	 * These also serve as keys in the parsed maps, and "id" is the key that parseDocument indexes
	 * subjects by.
	 */
	private static String pr_children = "children";
	private static String pr_id = "id";
	private static String pr_title = "title";
	private static String pr_data = "data";
	
	public static Map<String, Object> getSubject(String subjectName, String i18n){
		// A null or empty locale, or one whose file was never loaded, falls back to locales[0], so
		// getSubject("x", "fr_FR") searches the zh_CN subjects; if that locale is absent too, the
		// result is null.
		if(i18n == null || i18n.isEmpty() || !HELP_PLUGIN_CONFIG.containsKey(i18n)) {
			i18n = locales[0];
		}
		Map<String, Object> subjects = (Map<String, Object>) HELP_PLUGIN_CONFIG.get(i18n);
		return subjects == null ? null : (Map<String, Object>) subjects.get(subjectName);
	}
	
	public static void main(String[] args) {
		generatePlugin();
	}
	
	/**
	 * Runs once after the bean is built; a locale whose file is missing or fails to parse is
	 * simply absent from the map.
	 */
	@PostConstruct
	private  void load() {
		for (int i = 0 , size =locales.length ; i < size; i++) {
			String path = PLUGIN_FILE_PATH.replace("#i18n#", locales[i]);
			Map<String, Object> plugin = readPlugin(path);
			if(plugin != null) {
				HELP_PLUGIN_CONFIG.put(locales[i], plugin);
			}
		}
	}
	
	private static Map<String, Object> readPlugin(String path)  {
		Document doc = readXmlToDoc(getResource(path));
		
		if( doc !=null) {
			return parseDocument(doc);
		}
		return null;
	}
	
	private static Resource getResource(String path) {
		PathMatchingResourcePatternResolver resolver =new PathMatchingResourcePatternResolver();  
		
		Resource resource = resolver.getResource(path);
		
		return resource;
	}
	
	/**
	 * Reads the whole resource as UTF-8 line by line, rejoining with "\n", then parses the text; a
	 * missing resource gives null, and every read or parse error is printed and also gives null.
	 */
	private static Document readXmlToDoc(Resource resource) {
		try {
			
			if(resource == null) {
				return null;
			}
			
			if (!resource.exists()) {
				return null;
			}
			InputStream stream =resource.getInputStream();  
		    BufferedReader reader = new  BufferedReader( new  InputStreamReader(stream, "utf-8"));   
		    String str = null;
		    StringBuffer content = new StringBuffer("");
		    try {
		    	for (str = reader.readLine(); str != null;str = reader.readLine()) {
		    		content.append(str + "\n");
		    	}
		    } finally {
		    	reader.close();
		    }
		    // parser without external entity resolution
		    SAXReader xmlReader = new SAXReader();
		    xmlReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			return xmlReader.read(new StringReader(content.toString()));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (DocumentException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Only direct children of the root that parse as subject or folder and carry an id are kept,
	 * keyed by the id's string value; with duplicate ids, the later element overwrites the earlier
	 * one.
	 */
	private static Map<String, Object> parseDocument(Document doc) {
		Element subjects = doc.getRootElement();
		Map<String, Object> rootSubject = new HashMap<String, Object>();
		
		List subs = subjects.elements();
		for(int i = 0 ; i < subs.size(); i++) {
			Element subject = (Element) subs.get(i);
			Map<String, Object> subjectMap = parseElement(subject);
			if(subjectMap !=null && subjectMap.containsKey(pr_id)) {
				rootSubject.put(String.valueOf(subjectMap.get(pr_id)), subjectMap);
			}
		}
		return rootSubject;
	}
	
	/**
	 * Returns null for any element not named subject or folder, so a non-matching child under
	 * "children" adds a null entry to the list. When both "children" and "data" are present, only
	 * "children" is read. Every "data" child adds its trimmed text, whatever its element name.
	 */
	private static Map<String, Object> parseElement(Element e){
		Map<String, Object> jsonData = null;	
		if(el_subject.equals(e.getName()) || el_folder.equals(e.getName())) {
			jsonData = new HashMap<String, Object>();
			List attrList = e.attributes();
			for(int i = 0 , size = attrList.size(); i < size; i++) {
				Attribute attr = (Attribute) attrList.get(i);
				jsonData.put(attr.getName(), attr.getValue());
			}
			Element elChild = e.element(pr_children);		
			if(elChild !=null) {
				List list = elChild.elements();
				List children = new ArrayList();
				jsonData.put(pr_children, children);
				for(int i = 0 , size = list.size(); i < size; i++) {
					children.add( parseElement((Element) list.get(i)));
				}
			} else {
				Element elData = e.element(pr_data);	
				if(elData !=null) {
					List list = elData.elements();
					List datas = new ArrayList();
					jsonData.put(pr_data, datas);
					for(int i = 0 , size = list.size(); i < size; i++) {
						Element file = (Element) list.get(i);
						datas.add(file.getTextTrim());
					}
				}
			}
			
		}
		
		return jsonData;
	}
	
	/**
	 * Resource.getFile throws an IOException when the resource is not a plain file, for example
	 * when it sits inside a jar.
	 */
	private static String getHelpFolderPath(Resource rs, String locale) throws IOException {
		File file = rs.getFile();
		String fullPath = file.getAbsolutePath();
		// Keeps the text before the first match. For example,
		// "D:\ws\com.valdarex.tempo.support\target\x.xml" becomes
		// "D:\ws\com.valdarex.tempo.webapp\src\main\webapp\support\zh_CN".
		String basePath =  fullPath.split("com.valdarex.tempo.support")[0];
		// A path with no match keeps its full text as the base before RESOURC_PATH and the locale
		// are appended.
		return  basePath + RESOURC_PATH + "\\"+locale;
	}
	
	/**
	 * Runs once per locale whose plugin resource exists. An unreadable document is replaced by an
	 * empty "subjects" root. Stale subjects are removed first, then each top-level folder is
	 * matched or added and synced recursively through readFolder. If the help folder does not
	 * exist, nothing is printed for that locale.
	 */
	public static void generatePlugin()  {
		for(int s= 0, sn = locales.length; s < sn; s++) {
			
			String locale = locales[s];
			
			Resource rs = getResource(PLUGIN_FILE_PATH.replace("#i18n#", locale));	
			if(rs.exists()) {
 				Document document = readXmlToDoc(rs);
				if(document ==null ) {
					document = new DefaultDocument(new DefaultElement(el_subjects));
				}
				try {
					String newPath = getHelpFolderPath(rs,locale);
					File file = new File(newPath);
					if(file.exists()) {
						//获取第一层
						File[] listFiles = file.listFiles(folderFilter);
						//<subject/>
						Element subjects = document.getRootElement();
						List list =subjects.elements();

						//移除无效的元素
						removeFolderElements(listFiles, list);
						//增加新的元素
						addFolderElements(listFiles,  subjects, list , el_subject);
						
						// Tab indentation with trimmed text keeps the printed XML stable across
						// runs.
						OutputFormat outputFormat = new OutputFormat("\t");
						outputFormat.setNewlines(true);
						outputFormat.setIndent(true);
						outputFormat.setTrimText(true);
						
						System.out.println("\n-------------"+ locales[s]+"-XML开始----------------");
						// Overriding close to only flush lets writer.close() finish without
						// closing System.out for the next locale.
						XMLWriter writer = new XMLWriter(new FilterOutputStream(System.out) {
							public void close() throws IOException {
								flush();
							}
						}, outputFormat);
						writer.write(document);
						writer.flush();
						System.out.println("-------------" + locales[s]+"-XML结束----------------\n");
						writer.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}		
		}
	}
	
	/**
	 * An element is dropped when its id equals no folder name, and one with no id attribute never
	 * matches, so it is always dropped.
	 */
	private static void removeFolderElements(File[] files,List list) {
		for(int j = 0; j < list.size(); j++) {
			Element ce = (Element) list.get(j);
			boolean find = false;
			for(int i = 0; i < files.length ; i++) {
				File folder = files[i];
				String folderName = folder.getName();
				if( folderName.equals(ce.attributeValue(pr_id))) {
					find = true;
					break;
				}			
			}
			if(! find) {
				System.out.println("Delete Folder >>>>>>:" + (ce.attributeValue(pr_id)));
				ce.getParent().remove(ce);
			}
		}
	}
	
	/**
	 * Existing elements keep their title; a new folder gets id and title both set to the folder
	 * name, with element type addType ("subject" at the top, "folder" below). Matched and new
	 * elements alike are then synced recursively.
	 */
	private static void addFolderElements(File[] files, Element groupElement ,  List list ,String addType) {
		if(files==null || list==null) {
			return;
		}
		for(int i = 0; i < files.length ; i++) {
			File folder = files[i];
			String folderName = folder.getName();
			Element ce = null;

			for(int j = 0; j < list.size(); j++ ) {
				Element ee = (Element) list.get(j);
				if( folderName.equals(ee.attributeValue(pr_id))) {
					ce = ee;
					break;
				}
			}
			if(ce == null) {
				ce = new DefaultElement(addType);
				ce.addAttribute(pr_id, folderName);
				ce.addAttribute(pr_title, folderName);
				System.out.println("Add Folder >>>>>>:" + folderName);
				groupElement.add(ce);
			}
			readFolder(folder,ce);
		}
	}
	
	/**
	 * The file version of removeFolderElements, matching on an element's trimmed text rather than
	 * its id.
	 */
	private static void removeFileElements(File[] files,List list) {
		for(int j = 0; j < list.size(); j++) {
			Element ce = (Element) list.get(j);
			boolean find = false;
			for(int i = 0; i < files.length ; i++) {
				File folder = files[i];
				String folderName = folder.getName();
				if( folderName.equals(ce.getTextTrim())) {
					find = true;
					break;
				}			
			}
			if(! find) {
				
				ce.getParent().remove(ce);
				System.out.println("Delete File >>>>>>:" + (ce.getTextTrim()));
			}
		}
	}
	
	/**
	 * Only appends file elements for names not already present as trimmed text; nothing recurses,
	 * since files are leaves.
	 */
	private static void addFileElements(File[] files, Element groupElement ,  List list ) {
		if(files==null || groupElement==null||list==null) {
			return;
		}
		for(int i = 0; i < files.length ; i++) {
			File file = files[i];
			String fileName = file.getName();
			Element ce = null;

			for(int j = 0; j < list.size(); j++ ) {
				Element ee = (Element) list.get(j);
				if( fileName.equals(ee.getTextTrim())) {
					ce = ee;
					break;
				}
			}
			if(ce == null) {
				ce = new DefaultElement(el_file);
				System.out.println("Add File >>>>>>:" + fileName);
				ce.setText(fileName);
				groupElement.add(ce);
			}
			
		}
	}
	
	/**
	 * Hides any entry whose name starts with a dot; the folder and file filters below add a
	 * directory or file test on top of it.
	 */
	private static FileFilter baseFilter = new FileFilter() {
		public boolean accept(File pathname) {
			return ! pathname.getName().startsWith(".");
		}
	};
	
	private static FileFilter folderFilter = new FileFilter() {
		public boolean accept(File pathname) {
			return pathname.isDirectory() && baseFilter.accept(pathname);
		}
	};
	
	private static FileFilter fileFilter = new FileFilter() {
		public boolean accept(File pathname) {
			return pathname.isFile() && baseFilter.accept(pathname);
		}
	};
	
	
	/**
	 * Only the first listed entry decides the mode. A directory means the "children" element is
	 * synced with subfolders and plain files are ignored; otherwise "data" is synced with files
	 * and subfolders are ignored. File.listFiles promises no order, so a folder holding both may
	 * be treated either way. An empty or unlistable folder leaves the element unchanged.
	 */
	public static void readFolder(File f , Element el) {
	
		File[] files = f.listFiles(baseFilter);
		if(files != null) {
			if(files.length > 0) {
				Element children = el.element(pr_children);
				File firstFile = files[0];
				if(firstFile.isDirectory()) {
					if(children == null) {
						children = new DefaultElement(pr_children);
						el.add(children);
					}
					// Relisting with the folder filter drops files that baseFilter let through.
					files = f.listFiles(folderFilter);
					List list1 = children.elements();
					//移除无效的文件夹元素
					removeFolderElements(files, list1);
					//增加文件夹元素
					addFolderElements(files, children, list1, el_folder);
				} else {
					files = f.listFiles(fileFilter);
					Element data = el.element(pr_data);
					if(data == null) {
						data = new DefaultElement(pr_data);
						el.add(data);
					} 
					List list1 = data.elements();
					//移除无效的文件元素
					removeFileElements(files, list1);
					//增加文件元素
					addFileElements(files, data, list1);
				}
			}
		}
	}

}

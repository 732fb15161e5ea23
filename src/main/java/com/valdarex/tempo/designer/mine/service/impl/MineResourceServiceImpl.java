/*
 * Stores uploaded mining resource files and deep-copies an analysis theme. saveCopyData first
 * saves a clone of the theme under a free name, and that new id becomes the parent for everything
 * copied after it. saveSheets then re-saves the theme's resource files and each sheet with new
 * ids, rewriting old ids inside the sheet JSON through a shared old-to-new map. flowIterate walks
 * each sheet's flow and copies trained models (local or HDFS directories) and data-bank files for
 * the new ids. Privileges are cloned last.
 */
package com.valdarex.tempo.designer.mine.service.impl;

import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.designer.mine.dao.IMineResourceDao;
import com.valdarex.tempo.designer.mine.model.MineResource;
import com.valdarex.tempo.designer.mine.model.ModelInfo;
import com.valdarex.tempo.designer.mine.service.IMineExecuteService;
import com.valdarex.tempo.designer.mine.service.IMineResourceService;
import com.valdarex.tempo.mine.insight.model.InsightInfo;
import com.valdarex.tempo.mine.insight.service.IInsightService;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.organization.model.Privilege;
import com.valdarex.tempo.organization.service.IPriviService;
import com.valdarex.tempo.resource.dao.IResourceDao;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.resource.service.IResourceService;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MineResourceServiceImpl implements IMineResourceService{
	private static Logger logger = Logger.getLogger(MineResourceServiceImpl.class);

	@Autowired
	private IMineResourceDao mineResourceDao;
	@Autowired
	private IResourceService resourceService;
	@Autowired
	private IPriviService priviService;
	@Autowired
	private IInsightService insightService;
	@Autowired
	private IResourceDao resourceDao;
	@Autowired
	private IMineExecuteService mineExecuteService;
	/**
	 * Prefix put in front of copied theme names. validNameIsExist and getNewName build names of
	 * the form PREFIX_LABEL_name and PREFIX_LABEL(i)_name from it.
	 */
	private static final String PREFIX_LABEL="副本";
	@Override
	public MineResource save(MineResource resource) {
		return mineResourceDao.save(resource);
	}

	@Override
	public void removeByFlowId(String flowid) {
		mineResourceDao.removeByFlowId(flowid);
	}

	@Override
	public void removeByThemeId(String themeid) {
		mineResourceDao.removeByThemeId(themeid);
	}

	@Override
	public MineResource update(MineResource res) {
		return mineResourceDao.update(res);
	}

	@Override
	public List<String> getResourceInfo(String id){
		MineResource res = mineResourceDao.get(id);
		// Returns null when the record or its bytes are missing, or when reading fails. Otherwise
		// the bytes are decoded with the record's own stored encoding and split into lines.
		if (res != null && res.getFilecontent()!= null) {
			InputStream in = new ByteArrayInputStream(res.getFilecontent());
			try {
				List<String> lines = IOUtils.readLines(in, res.getFileEncoding());
				return lines;
			} catch (java.io.UncheckedIOException e) { // commons-io 2.16 reports read errors unchecked
				e.printStackTrace();
			}
		}
		return null;
	}

	@Override
	public MineResource saveOrUpdate(MineResource res){
		if(res!=null){
			String id=res.getId();
			if(StringUtils.isBlank(id)){
				// A blank id gets a random UUID with its hyphens removed (32 hex characters). The
				// lookup below then finds nothing, so the record is inserted.
				id = UUID.randomUUID().toString().replace("-", "");
				res.setId(id);
			}
			System.out.println("上传资源的id："+res.getId());
			MineResource mr=mineResourceDao.get(res.getId());
			// For an existing id, the stored entity takes the incoming fields through copyFrom and
			// is updated. The method still returns the caller's object, and a null input returns
			// null.
			if(mr!=null){
				mr.copyFrom(res);
				update(mr);
			}else{
				save(res);
			}
		}
		return res;
	}

	@Override
	public MineResource getFileById(String fileId) {
		return mineResourceDao.get(fileId);
	}

	@Override
	public Map<String,Object> saveCopyData(Map<String, Object> param) {
		Map<String,Object> map=new HashMap<String, Object>();
		String projectId = (String) param.get("projectId");
		String resourceId = (String) param.get("resourceId");
		String currentUserId = (String) param.get("userId");

		TempoResource resource = resourceService.getResourceById(resourceId);//源信息
		List<TempoResource> sheets = resourceService.getResourceByPid(resourceId);//所有页的集合

		List<Privilege> privis = priviService.findPriviByObjId(resourceId);//权限

		// The name is chosen among the existing mining resources under the target project, so the
		// copy does not reuse a name already present there.
		String name = validNameIsExist(resource.getName(),projectId);

		// The setters below act on the clone, so the fetched source object keeps its own id,
		// author and parent.
		TempoResource cResource = (TempoResource)resource.clone();
		TempoResource tempoResource = saveResource(cResource, currentUserId, projectId, name,true);

		// Sheets and privileges are copied only if saving the theme returned a record. Otherwise
		// an empty map without themeId is returned.
		if (tempoResource != null) {
			logger.info(String.format("复制分析主题[%s] - [%s => %s]", resource.getName(), resourceId, tempoResource.getId()));
			String themeId = tempoResource.getId();
			saveSheets(sheets, currentUserId, resourceId, themeId);
			savePrivis(privis, themeId);
			map.put("themeId",themeId);
			logger.info(String.format("分析主题复制完成[%s] - [%s]",resource.getName(),tempoResource.getName()));
		}
		return map;
	}

	private void savePrivis(List<Privilege> privis, String resourceId) {
		logger.info(String.format("复制主题权限信息"));

		List<Privilege> ps = new ArrayList<Privilege>();
		// A null list skips saving entirely, while an empty list still calls priviService.save
		// with no entries. Each privilege is cloned before it is saved under the new resource id.
		if (privis != null) {
			for (Privilege privi : privis) {
				ps.add(privi.clone());
			}
			priviService.save(ps, resourceId);
		}
	}

	protected void saveSheets(List<TempoResource> sheets, String currentUserId, String oldThemeId, String themeId) {
		String baseDatabank = PluginsEnvUtils.getTempoHome() + File.separator + "appdata" + File.separator + "minedatabank" + File.separator;
		logger.info("文件输入数据路径:" + baseDatabank);
		// Plain keys are old ids to be replaced in sheet content. Entries prefixed with key_ only
		// carry context (theme ids, current sheet ids, data-bank root) to flowIterate and are
		// never replacement targets.
		Map<String, String> replaceElements = new HashMap<String, String>();
		replaceElements.put(oldThemeId, themeId);
		replaceElements.put("key_oldThemeId", oldThemeId);
		replaceElements.put("key_themeId", themeId);
		replaceElements.put("key_baseDatabank", baseDatabank);

		logger.info(String.format("开始复制资源文件"));
		// Each resource file of the old theme gets the new theme id and a fresh id before it is
		// saved. Its old→new pair is recorded so that sheet JSON referring to the file points at
		// the new record.
		List<MineResource> res = mineResourceDao.listByThemeId(oldThemeId);
		for(MineResource mr:res){
			mr.setThemeid(themeId);
			String mrId=IDGenerator.getUUID();
			replaceElements.put(mr.getId(), mrId);
			mr.setId(mrId);
			mineResourceDao.save(mr);
		}
		logger.info(String.format("复制资源文件 %d 个",res.size()));

		for (TempoResource sheet : sheets) {
			TempoResource cSheet = (TempoResource)sheet.clone();
			String id = IDGenerator.getUUID();//新的sheetId
			String oldId = cSheet.getId();
			logger.info(String.format("开始复制分析页[%s] - [%s => %s]", sheet.getName(), oldId, id));

			cSheet.setId(id);//需要替换sheet的id
			// The map keeps growing across sheets, so a later sheet that mentions an earlier
			// sheet's old id gets the new one too. The key_ sheet entries are overwritten for each
			// sheet.
			replaceElements.put(oldId, id);
			replaceElements.put("key_sheetId", id);
			replaceElements.put("key_oldSheetId", oldId);

			String content = cSheet.getContent();//moduleinfo
			if (StringUtils.isNotBlank(content)) {
				for (String key : replaceElements.keySet()) {
					if (!key.startsWith("key_")) {
						// Every old id found in the content text is swapped for its new id before
						// the text is parsed. For example, oldId becomes the new sheet id and each
						// old resource id becomes its copy's id.
						content = content.replaceAll(key, replaceElements.get(key));//替换modelinfo中的sheetid和MineResourceid
					}
				}
			} else {
				// Blank content becomes an empty JSON object, so parsing and the flags set below
				// still work.
				content = "{}";
			}
			JsonConfig jsonConfig = new JsonConfig();
			// Ignoring the default excludes keeps keys that json-lib would otherwise drop while
			// parsing.
			jsonConfig.setIgnoreDefaultExcludes(true);
			JSONObject json = JSONObject.fromObject(content, jsonConfig);

			String status = json.containsKey("status") ? json.getString("status") : "";
			// An unfinished run is reset: its log message and status are emptied so the copy shows
			// no stale progress. Inside this branch the name logger means the JSON object, not the
			// class logger.
			if (!"FINISHED".equals(status)) {
				JSONObject logger = json.getJSONObject("logger");
				if (logger != null && !logger.isNullObject()) {
					logger.put("message", "");
					json.put("status", "");
				}
			} else {
				// Only finished sheets carry insights over. In each insight id the old theme and
				// sheet ids are replaced by the new ones, and the insight is re-parented to the
				// new theme and sheet.
				List<InsightInfo> insights = insightService.listInsightAllInfoByPid(oldId);
				for (InsightInfo insight : insights) {
					insight.setId(insight.getId().replace(oldThemeId, themeId).replace(oldId, id));
					insight.setAnalyseId(themeId);
					insight.setPid(id);
					logger.info(String.format("复制洞察信息[%s] - [%s]", sheet.getName(), insight.getNodeLabel()));
					insightService.saveInsightInfo(insight);
				}
			}
			
			String serverType=null;
			// The server type decides how model files are copied in flowIterate. A value starting
			// with merit copies local directories, one starting with yarn copies on HDFS, and any
			// other value, or none, copies no model files.
			if(json.containsKey("mineServiceInfo")){
				serverType = json.getString("mineServiceInfo");
			}

			if (json.containsKey("flow")) {
				JSONObject flow = json.getJSONObject("flow");
				flowIterate(flow, replaceElements,serverType);
			}
			
			// Marks the sheet as a copy, then saves it under the new theme with the id it was
			// already given (randomKey false).
			json.put("iscopy", true);
			cSheet.setContent(json.toString());

			saveResource(cSheet, currentUserId, themeId, null,false);

			long len = 0;
			try {
				// The logged size is the UTF-8 byte length of the id-replaced content text, not of
				// the final JSON with the flags added.
				if (StringUtils.isNotBlank(content)) {
					len = content.getBytes("UTF-8").length;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			logger.info(String.format("复制分析页 %s bytes", len));
			logger.info(String.format("分析页复制完毕[%s]", sheet.getName()));
		}
	}

	private void flowIterate(JSONObject flow, Map<String, String> replaceElements, String serverType) {
		JSONArray children = flow.getJSONArray("children");
		// These values come from the shared map's key_ entries. sheetId and oldSheetId belong to
		// the sheet currently being copied.
		String themeId = replaceElements.get("key_themeId");
		String oldThemeId = replaceElements.get("key_oldThemeId");
		String sheetId = replaceElements.get("key_sheetId");//新的sheetid
		String oldSheetId = replaceElements.get("key_oldSheetId");//源sheetid
		String baseDatabank=replaceElements.get("key_baseDatabank");

		for(int i=0; i<children.size(); i++) {
			JSONObject node = children.getJSONObject(i);

			String nodeType = node.getString("nodeType");

			JSONObject parameters = node.containsKey("parameters") ? node.getJSONObject("parameters") : null;
			if(parameters!=null){
				// The cache flags are removed so the copied node is not treated as having cached
				// results.
				parameters.remove("cachestatus");
				parameters.remove("iscachesucess");
			}
			
			if("readmodel".equals(nodeType)) {
				// Only model-reading nodes with a modelSaveRootPath are copied. The referenced
				// ModelInfo gets a new id, the new sheet and theme as parents, and a random UUID
				// as its path.
				if (parameters.containsKey("modelSaveRootPath")) {
					String uniqueId = parameters.getString("uniqueId");//moduleinfo的id
					ModelInfo model = mineExecuteService.listModelInfoById(uniqueId);
					String oldPath = model.getPath();//源modulePath
					String ranPath = IDGenerator.getUUID();//新的随机modulepath
					model.setPid(sheetId);
					model.setAnalyseId(themeId);
					model.setPath(ranPath);
					model.setId(IDGenerator.getUUID());
					String info = model.getModelInfo();
					JSONObject om = JSONObject.fromObject(info);
					// The root path is read from the model's stored info JSON, not from the node
					// parameters.
					String modelSaveRootPath = om.getString("modelSaveRootPath");
					
					if(serverType != null && serverType.startsWith("merit")){ // 若为本地单机
						copyLocalFile(modelSaveRootPath,oldPath,ranPath);
					} else if(serverType != null && serverType.startsWith("yarn")){  // 若为yarn集群
						copyHdfsFile(modelSaveRootPath,oldPath,ranPath);
					}
					// The old path is replaced by the random one both in the stored info and in
					// the node parameter. For example, root /models/abc with oldPath abc becomes
					// /models/<ranPath>. uniqueId then points the node at the new model record.
					info =info.replaceAll(oldPath, ranPath);// 模型文件信息的修改
					model.setModelInfo(info);
					mineExecuteService.saveModel(model);
					parameters.put("modelSaveRootPath", modelSaveRootPath.replaceAll(oldPath, ranPath));
					parameters.put("uniqueId", model.getId());
					logger.info(String.format("复制模型数据 - %s", model.getName()));
				}
			} 
			if("readdatabank".equals(nodeType)) {
				if (parameters.containsKey("fileId") && parameters.containsKey("curFileName")) {
					String fileId = parameters.getString("fileId");
					String curFileName = parameters.getString("curFileName");							
					// Data files sit at baseDatabank/themeId/sheetId/fileId/curFileName, and the
					// copy goes to the same layout under the new theme and sheet.
					File sourceBase = new File(baseDatabank + oldThemeId + File.separator + oldSheetId);
					File destBase = new File(baseDatabank + themeId + File.separator + sheetId);
					File sourceDir = new File(sourceBase, fileId);
					File destDir = new File(destBase, fileId);
					File csvFile = new File(sourceDir, curFileName);
					// The copy happens only when, after canonicalisation, fileId stays inside each
					// sheet folder and curFileName stays inside the file folder. A fileId of ../x,
					// for example, resolves outside sourceBase, so the node is skipped. Missing
					// source folders or files are skipped without error, though the destination
					// folder may already have been created.
					if (isWithinDir(sourceBase, sourceDir) && isWithinDir(destBase, destDir)
							&& isWithinDir(sourceDir, csvFile)) {
						if (!destDir.exists()) {
							destDir.mkdirs();
						}
						if (sourceDir.exists()) {
							if (csvFile.exists()) {
								try {
									FileUtils.copyFileToDirectory(csvFile, destDir);
									logger.info("复制数据文件：" + csvFile.getAbsolutePath());
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			}
			// Sub-process nodes recurse into their nested flow with the same map and server type,
			// so nested nodes get the same id rewriting and file copies.
			if("subprocess".equals(nodeType) && node.containsKey("process")) {
				JSONObject process = node.getJSONObject("process");
				if(process.containsKey("flow")) {
					JSONObject subflow = process.getJSONObject("flow");
					flowIterate(subflow, replaceElements, serverType);
				}
			}
		}
	}

	private boolean isWithinDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			// The trailing separator stops a sibling such as /data/ab from matching the base
			// /data/a. The base folder itself also fails the test, since its own path lacks the
			// separator. Any IOException during canonicalisation counts as outside.
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * 复制hdfs上的文件
	 * @param oldPath 源modulePath
	 * @param ranPath 新的modulePath
	 */
	private boolean copyHdfsFile(String modelSaveRootPath,
			String oldPath, String ranPath) {
		try {
			// The target is the root path with the old model path replaced by the new one. If the
			// HDFS copy fails, the error is logged and false is returned.
			HdfsUtil.copyFile(modelSaveRootPath, modelSaveRootPath.replace(oldPath, ranPath));
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage() + " " + modelSaveRootPath,e);
			return false;
		}
		return true;
	}

	/**
	 * 复制本地文件
	 * @param oldPath 源modulePath
	 * @param ranPath 新的modulePath
	 */
	private boolean copyLocalFile(String modelSaveRootPath,
			String oldPath, String ranPath) {
		File srcDir = new File(modelSaveRootPath);
		File destDir = new File(modelSaveRootPath.replace(oldPath, ranPath));
		try {
			// If the path does not exist as given, it is retried relative to C:/ before the whole
			// directory is copied. Failures are logged and return false.
			if(!srcDir.exists()){
				srcDir = new File("C:/",modelSaveRootPath);
			}
			FileUtils.copyDirectory(srcDir, destDir);
		} catch (IOException e) {
			e.printStackTrace();
			logger.error(e.getMessage() + " " + modelSaveRootPath,e);
			return false;
		}
		return true;
	}


	/**
	 * 保存resource 模型
	 * @param tempoResource resource模型
	 * @param userId resource作者
	 * @param parentId resource主题id
	 * @param name resource名称
	 * @param randomKey 是否生成id
	 */
	private TempoResource saveResource(TempoResource tempoResource, String userId, String parentId, String name, boolean randomKey){
		// With randomKey the resource gets a fresh id, as for the theme copy. Sheets pass false
		// because their new id was already set and recorded in the id map.
		if (randomKey) {
			String id = IDGenerator.getUUID();
			tempoResource.setId(id);
		}
		tempoResource.setAuthor(userId);
		tempoResource.setParentId(parentId);
		tempoResource.setCreateTime(new Date());
		// Publish date and state are cleared so the copy starts unpublished with no state. A null
		// name keeps the cloned name.
		tempoResource.setPubdate(null);
		if (name!=null) {
			tempoResource.setName(name);
		}
		tempoResource.setState(null);
		return resourceDao.saveTempoResource(tempoResource);
	}

	/**
	 * 验证名称是否存在
	 */
	private String validNameIsExist(String resourceName, String pid){
		// Only the names of mining-type resources directly under pid are compared.
		List<TempoResource> resources = resourceDao.queryResourceByParentId(pid, "mining");
		List<String> names = new ArrayList<String>();
		for(TempoResource resource : resources){
			names.add(resource.getName());
		}
		String finalName = "";
		// Trace: if Sales is free it becomes PREFIX_LABEL_Sales, and if that is taken,
		// PREFIX_LABEL(1)_Sales. A name that already starts with PREFIX_LABEL and contains an
		// underscore is cut at its first underscore. So copying PREFIX_LABEL(1)_Sales gives the
		// first free PREFIX_LABEL(i)_Sales and never the bare PREFIX_LABEL_ form.
		if (resourceName.startsWith(PREFIX_LABEL)){//副本&相同
			if (resourceName.indexOf("_")>=0) {
				String targetName = resourceName.split("_", 2)[1];
				finalName = getNewName(targetName, names);
			} else {
				finalName = PREFIX_LABEL+"_"+resourceName;
				if (names.contains(finalName)) {
					finalName = getNewName(resourceName, names);
				} else {
					return finalName;
				}
			}
		} else {//副本，副本(i)
			finalName = PREFIX_LABEL+"_"+resourceName;
			if (names.contains(finalName)) {
				finalName = getNewName(resourceName, names);
			} else {
				return finalName;
			}
		}
		return finalName;
	}


	/**
	 * 合并新名称
	 */
	private String getNewName(String sourceName, List<String> names){
		int i = 1;
		// Tries i = 1, 2, … and returns the first candidate not in names. The loop ends because
		// the list is finite.
		while (true) {
			String newName = PREFIX_LABEL+"("+ i + ")" + "_" + sourceName;
			if (names.contains(newName)) {
				i++;
			} else {
				return newName;
			}
		}
	}

	@Override
	public List<MineResource> listByThemeId(String id) {
		// This is the same per-theme lookup that saveSheets uses to gather the files it copies.
		return mineResourceDao.listByThemeId(id);
	}
	
}

/*
 * Prepares a copied flow definition, held as json-lib JSON, so it no longer shares identifiers
 * with its source, and fetches trained models into a local folder. replaceCopyNode walks arrays
 * and objects recursively and drops run and cache status. It gives a fresh eid to each node whose
 * nodeType is present and is neither START nor END. It also rewrites id and parentNodeId values
 * through one old-to-new map that the whole walk shares. A nested flow's children are walked
 * before its connections, so the map already holds their new eids when from_op and to_op are
 * rewritten. copyModelToLocal chooses a local file copy or an HDFS download from the master type
 * prefix.
 */
package com.valdarex.tempo.designer.mine.utils;

import com.valdarex.tempo.mine.base.utils.OsUtils;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FlowCopyUtil {

	private static final Log LOG = LogFactory.getLog(FlowCopyUtil.class);

	/**
	 * 根据新旧eid的映射情况查找或新生成子调用流的eid
	 * 
	 * @param key
	 * @param idMap
	 * @return
	 */
	public static String getOrCreareId(String key, Map<String, String> idMap) {
		// This only looks a key up. A new UUID is not stored here, so callers put it into idMap
		// themselves to keep later lookups of the same key consistent.
		if (idMap.containsKey(key)) {
			return idMap.get(key);
		} else {
			return IDGenerator.getUUID();
		}
	}

	/**
	 * 递归替换子流程eid
	 * 
	 * @param object
	 * @param idMap
	 */
	public static void replaceCopyNode(Object object,
			Map<String, String> idMap) {
		// Arrays are recursed element by element. Values that are neither arrays nor objects are
		// ignored.
		if (object instanceof JSONArray) {
			JSONArray children = (JSONArray) object;
			for (Object ch : children) {
				replaceCopyNode(ch, idMap);
			}
		} else if (object instanceof JSONObject) {
			JSONObject node = (JSONObject) object;
			// 状态信息
			node.remove("status");

			// A node without nodeType keeps its eid and skips the readdatabank handling. Its id,
			// parentNodeId, process and flow are still rewritten.
			String nodeType = null;
			if (node.containsKey("nodeType")) {
				nodeType = node.getString("nodeType");
			}
			
			String type = null;
			if (node.containsKey("type")) {
				type = node.getString("type");
			}
			
			
			JSONObject parameters = null;

			if (node.containsKey("parameters")) {
				parameters = node.getJSONObject("parameters");
				// 缓存状态信息
				parameters.remove("iscachesucess");
				parameters.remove("cachestatus");
			}

			// Wrapping both sides in commas makes this a whole-token match. A nodeType of "model"
			// gives ",model,", which is not found, and a null nodeType gives ",null,", which is
			// not found either.
			if ("dm_data".equals(type)
					|| ",readmodel,writemodel,tensorflow,".contains("," + nodeType + ",")) {
				node.put("_forceConfirm", true);
			}

			// 生成并缓存新的eid
			if (nodeType != null && !"END".equals(nodeType)
					&& !"START".equals(nodeType)) {
				// The old-to-new pair is recorded so connections, and any later lookup of the old
				// eid through idMap, resolve to the new eid.
				String eid = IDGenerator.getUUID();
				String oldId = node.getString("eid");
				node.put("eid", eid);
				idMap.put(oldId, eid);

			}

			if (nodeType != null) {
				// This runs after the eid was replaced, so changeFilePath receives the new eid.
				// The node must have parameters holding fileId, flowId and themeId. The controller
				// is loaded by name, so there is no compile-time dependency on it. Reflection
				// failures abort the copy instead of leaving the node with its old values.
				if ("readdatabank".equals(nodeType)) {
					Map<String, Object> res = new HashMap<String, Object>();
					Map<String, Object> res2 = new HashMap<String, Object>();
					String fileId = parameters.get("fileId").toString();
					String flowId =  parameters.get("flowId").toString();
					String themeId = parameters.get("themeId").toString();
					String eid = node.get("eid").toString();
					
					res.put("fileId", fileId);
					res.put("flowId", flowId);
					res.put("themeId", themeId);
					res.put("eid", eid);
					
					Class<?> clazz;
					try {
						clazz = Class.forName("com.valdarex.tempo.mine.cloud.io.readdatabank.controller.ReadDataBankController");
					
					Method method = null;
					method = clazz.getDeclaredMethod("changeFilePath", new Class[]{Map.class});
					Object controller = clazz.getConstructor().newInstance();
					// The map returned by changeFilePath must hold fileId, flowId and themeId.
					// Their string forms replace the node's own values.
					res2 = (Map<String, Object>) method.invoke(controller, res);
					((JSONObject)node.get("parameters")).put("fileId", res2.get("fileId").toString());
					((JSONObject)node.get("parameters")).put("flowId", res2.get("flowId").toString());
					((JSONObject)node.get("parameters")).put("themeId",  res2.get("themeId").toString());
					
					} catch (InstantiationException | IllegalAccessException e) {
					throw new RuntimeException(e);
					} catch (NoSuchMethodException e) {
					throw new RuntimeException(e);
					} catch (SecurityException e) {
					throw new RuntimeException(e);
					} catch (IllegalArgumentException e) {
					throw new RuntimeException(e);
					} catch (InvocationTargetException e) {
					throw new RuntimeException(e);
					} catch (ClassNotFoundException e) {
					throw new RuntimeException(e);
					}
					
					
				}

			}
			

			String id = null;
			if (node.containsKey("id")) {
				id = node.getString("id");
			}
			// Blank or missing ids are left alone. Because lookups go through idMap, every
			// occurrence of the same old id gets the same new id, whichever is met first. If
			// parentNodeId "p1" is seen first it gets a new id X, and the node whose id is "p1"
			// later also gets X.
			if (StringUtils.isNotBlank(id)) {
				String nid = getOrCreareId(id, idMap);
				node.put("id", nid);
				idMap.put(id, nid);
			}

			String parentNodeId = null;
			if (node.containsKey("parentNodeId")) {
				parentNodeId = node.getString("parentNodeId");
			}
			if (StringUtils.isNotBlank(parentNodeId)) {
				String pid = getOrCreareId(parentNodeId, idMap);
				node.put("parentNodeId", pid);
				idMap.put(parentNodeId, pid);
			}

			// A nested process object goes through the same walk with the same map.
			if (node.containsKey("process")) {
				Object process = node.get("process");
				if (process instanceof JSONObject) {
					JSONObject jp = (JSONObject) process;
					replaceCopyNode(jp, idMap);
				}
			}

			if (node.containsKey("flow")) {
				Object flow = node.get("flow");
				if (flow instanceof JSONObject) {
					JSONObject jflow = (JSONObject) flow;
					LOG.info("Copy & Repalce flow: "
							+ jflow.getString("name"));
					// children
					if (jflow.containsKey("children")) {
						// Children are walked before connections are read, so their new eids are
						// already in idMap.
						replaceCopyNode(jflow.get("children"), idMap);
					}
					// connections
					if (jflow.containsKey("connections")) {
						JSONArray connections = jflow
								.getJSONArray("connections");
						for (Object conn : connections) {
							if (conn instanceof JSONObject) {
								JSONObject connect = (JSONObject) conn;
								String from = connect.getString("from_op");
								String to = connect.getString("to_op");

								// Endpoints not found in idMap keep their old value.
								if (idMap.containsKey(from)) {
									connect.put("from_op", idMap.get(from));
								}
								if (idMap.containsKey(to)) {
									connect.put("to_op", idMap.get(to));
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 复制模型到本地路径，用于离线训练模型时使用
	 *
	 * @param localModelPath
	 * @param masterType
	 * @param modelSaveRootPath
	 */
	public static void copyModelToLocal(File localModelPath, String masterType, String modelSaveRootPath) {

		if(masterType.startsWith("merit")) {
			//Local
			try {
				modelSaveRootPath = modelSaveRootPath.replace("file:///", OsUtils.isWindows() ? "" : "/");
				modelSaveRootPath = modelSaveRootPath.replace("file:/", OsUtils.isWindows() ? "" : "/");
				// On Windows, a path that is still rooted at / is put on drive C, so "/data/m"
				// becomes "C:/data/m".
				if (OsUtils.isWindows()) {
					if (modelSaveRootPath.startsWith("/")) {
						modelSaveRootPath = "C:" + modelSaveRootPath;
					}
				}
				LOG.info("Copy local model: " + modelSaveRootPath);
				LOG.info("Copy to destination: " + localModelPath);
				// An IOException is logged with the source path and swallowed. The caller gets no
				// exception.
				ScriptCommUtil.copyDir(modelSaveRootPath, localModelPath.getAbsolutePath());
			} catch(IOException e) {
				LOG.error("Copy model on path: " + modelSaveRootPath);
				e.printStackTrace();
			}
		} else if(masterType.startsWith("yarn")) {
			try {
				LOG.info("Copy HDFS model: " + modelSaveRootPath);
				LOG.info("Copy to local: " + localModelPath);
				// An IOException from the download is only printed, not rethrown.
				HdfsUtil.downloadFolder(modelSaveRootPath,
						modelSaveRootPath,
						localModelPath.getAbsolutePath());
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			// Any master type that starts with neither merit nor yarn is rejected.
			throw new RuntimeException("unkonw master type");
		}
	}
}

/*
 * Serves the data bank's HTTP endpoints under readDataBank: reading the columns of an uploaded or
 * HDFS file, or its encoding, delimiter and naming settings; listing HDFS and stored files; and
 * removing, copying, downloading and renaming stored files. Reading and removal go to
 * IReadDataBankService. The other file endpoints build a node directory from theme, flow and file
 * ids through ReadDataBankUtil.getSeverFilePath and act on java.io files there. Those ids are
 * rejected when they contain a slash, backslash or dot, so each one is a single path segment. HDFS
 * reads are limited to the folder that hdfsFolder returns, which is also the folder listHdfsFiles
 * lists.
 */
package com.valdarex.tempo.mine.cloud.io.readdatabank.controller;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.mine.cloud.io.readdatabank.service.IReadDataBankService;
import com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl.ReadDataBankUtil;
import com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl.ReadDataParam;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
@RequestMapping("readDataBank")
public class  ReadDataBankController {

	@Autowired
	private IReadDataBankService readDataBankService;

	/**
	 * Chooses among four paths from string flags in params. When local equals "true", the file
	 * named by hdfspath is read from HDFS; otherwise the uploaded multipart file is used. In
	 * either case, prepareParams equal to "true" asks only for encoding, delimiter and naming, and
	 * any other value reads the data. The local and prepareParams keys must be present, since
	 * toString on a missing one throws NullPointerException. A null params map yields null.
	 */
	@RequestMapping(value = "/readCol", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> listRelationGrid(@RequestParam Map<String, Object> params, MultipartFile file, HttpServletRequest request, HttpServletResponse response) {
		if (params != null) {
			if (params.get("local").toString().equals("true")) {   //若文件是来自hdfs
				String hdfspath = (String) params.get("hdfspath");
				// Only files below the folder that listHdfsFiles lists are read.
				try {
					// A path outside the folder ends the request with 403 and a null body before
					// the file is read, and a failure during the check gives 500.
					if (!HdfsUtil.isBelow(hdfsFolder(), hdfspath)) {
						response.setStatus(HttpServletResponse.SC_FORBIDDEN);
						return null;
					}
				} catch (IOException e) {
					e.printStackTrace();
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
					return null;
				}
				if (params.get("prepareParams").toString().equals("true")) {// 获取编码方式、分隔符、用户命名
					try {
						// The service receives the same HDFS file twice, as an open stream and as
						// a full byte array, each fetched separately.
						InputStream in = HdfsUtil.readInputStream(hdfspath);
						byte[] hdfsfile = HdfsUtil.readHDFSFile(hdfspath);
						return readDataBankService.getPrepareParamsHDFS(params, in, hdfsfile);
					} catch (IOException e) {
						e.printStackTrace();
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return null;
					}

				} else {  //进行数据读取
					try {
						InputStream in = HdfsUtil.readInputStream(hdfspath);
						byte[] hdfsfile = HdfsUtil.readHDFSFile(hdfspath);
						return readDataBankService.readColHDFS(params, in, hdfsfile);
					} catch (IOException e) {
						e.printStackTrace();
						response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return null;
					}
				}
			}else {     //上传的文件是来自于本地
				if (params != null && params.get("prepareParams").toString().equals("true")) { //获取编码方式、分隔符、用户命名
					return readDataBankService.getPrepareParams(params, file);
				}else{
					// With deleteAll equal to "true", the node's stored files are removed first,
					// keyed by fileIdParam rather than fileId. The upload is read only after that,
					// and the removal result is discarded.
					if(params.get("deleteAll")!=null && params.get("deleteAll").toString().equals("true")){ //删除所有数据文件
						Map<String,Object> map=new HashMap<>();
						map.put("fileId",params.get("fileIdParam"));
						map.put("themeId",params.get("themeId"));
						map.put("flowId",params.get("flowId"));
						readDataBankService.removeFile(map);
					}
					return readDataBankService.readCol(params, file);
				}
			}
		}
		return null;
	}

	@RequestMapping(value = "/listHdfsFiles", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String, Object>> listHdfsFiles() throws IOException {
		Properties prop = new Properties();
		ClassPathResource classPathRes = new ClassPathResource("platform.properties");
		try {
			try (InputStream in = classPathRes.getInputStream()) {
				prop.load(in);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Uses the folder that readCol checks hdfspath against, so the listed files lie under that
		// folder.
		String hdfspath = hdfsFolder();
		if (hdfspath == null) {
			hdfspath = "/user/hdfs";
		}
		return HdfsUtil.listFilesByDirectoryFilter(hdfspath, false);
	}

	/**
	 * The folder of the HDFS files that the data bank reads: tempo_mine_hdfs_path as the platform
	 * settings resolve it (${tempo_home}/hdfs to a full path), /user/hdfs if unset.
	 */
	private static String hdfsFolder() {
		// MapUtils returns the default when the property is missing or the properties map is null.
		return MapUtils.getString(LoadProperties.getProp(), "tempo_mine_hdfs_path", "/user/hdfs");
	}


	/**
	 * 查询某主题流程下所有文件
	 *
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/listFiles", method = RequestMethod.POST)
	@ResponseBody
	public List<String> listFiles(@RequestParam Map<String, Object> params) {
		return readDataBankService.listFiles(params);
	}

	@RequestMapping(value = "/removeFile", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, String> removeFile(@RequestParam Map<String, Object> params) {
		return readDataBankService.removeFile(params);
	}

	/**
	 * delFile is a JSON array of names, for example ["a.csv","b.csv"]. Each name is written into
	 * params as fileName in turn, and the same map goes to removeFile, so the other keys apply to
	 * every name. The reply is {flag: true} unless parsing or any removal throws; that stops the
	 * loop, leaves earlier names removed and sets flag to false.
	 */
	@RequestMapping(value = "/removeFileList", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> removeFileList(@RequestParam Map<String, Object> params) {
		Map<String, Object> rs = new HashMap<String, Object>();
		boolean flag = true;
		ObjectMapper objectMapper = new ObjectMapper();
		try {
			List<String> ls = objectMapper.readValue(params.get("delFile").toString(), List.class);
			if (ls.size() > 0) {
				for (String str : ls) {
					params.put("fileName", str);
					readDataBankService.removeFile(params);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			flag = false;
		} finally {
			rs.put("flag", flag);
		}
		return rs;
	}


	/**
	 * Copies the whole directory of node fileId into that of node eid under the same theme and
	 * flow. For example, fileId n1 and eid n2 give n2 a copy of n1's files and the reply {fileId:
	 * n2, flowId, themeId}. An empty map means an id was rejected or the copy failed. The target
	 * directory is created before copying, so it exists even when the source does not.
	 */
	@RequestMapping(value = "/changeFilePath", method = RequestMethod.POST)
	@ResponseBody
	public Map<String, Object> changeFilePath(@RequestParam Map<String, Object> params) {
		Map<String, Object> res = new HashMap<>();

		String fileId = params.get("fileId").toString();
		String flowId = params.get("flowId").toString();
		String themeId = params.get("themeId").toString();
		String eid = params.get("eid").toString();
		// 与下载相同，禁止路径穿越
		if(fileId.contains("/") || fileId.contains("\\") || fileId.contains(".")
				|| eid.contains("/") || eid.contains("\\") || eid.contains(".")
				|| flowId.contains("/") || flowId.contains("\\") || flowId.contains(".")
				|| themeId.contains("/") || themeId.contains("\\") || themeId.contains(".")){
			return res;
		}


		ReadDataParam rdp = new ReadDataParam();
		rdp.setFileId(fileId);
		rdp.setThemeId(themeId);
		rdp.setFlowId(flowId);
		File file = new File(ReadDataBankUtil.getSeverFilePath(rdp));   //原文件夹

		ReadDataParam rdp2 = new ReadDataParam();
		rdp2.setFileId(eid);
		rdp2.setThemeId(themeId);
		rdp2.setFlowId(flowId);
		File file2 = new File(ReadDataBankUtil.getSeverFilePath(rdp2));   //复制的新文件夹

		try {
		     if(!file2.exists())
			    file2.mkdirs();
		     // A node without a directory has no files (see listFiles), so there is nothing to copy.
		     if(file.exists())
		        FileUtils.copyDirectory(file, file2);
		} catch (IOException e) {
			e.printStackTrace();
			return res;
		}

		res.put("fileId", rdp2.getFileId());
		res.put("flowId", rdp2.getFlowId());
		res.put("themeId", rdp2.getThemeId());
		return res;
	}


	/**
	 * 下载数据库的数据文件
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/downloadFile")
	public void downloadLog(@RequestParam Map<String, Object> params,HttpServletRequest request, HttpServletResponse response) {

		// Ids may not contain a dot, but fileName may, so a name like data.csv passes; only
		// separators are barred in it, so the file must sit directly in the node directory.
		String fileId = params.get("fileId").toString();
		String flowId = params.get("flowId").toString();
		String themeId = params.get("themeId").toString();
		String fileName = params.get("fileName").toString();

		/***安全性**/

		if(fileId.contains("/") || fileId.contains("\\") || fileId.contains(".")){
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		if(flowId.contains("/") || flowId.contains("\\") || flowId.contains(".")){
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		if(themeId.contains("/") || themeId.contains("\\") || themeId.contains(".")){
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		if(fileName.contains("/") || fileName.contains("\\") ){
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		ReadDataParam rdp = new ReadDataParam();
		rdp.setThemeId(themeId);
		rdp.setFlowId(flowId);
		rdp.setFileId(fileId);


		String fileDownPath = ReadDataBankUtil.getSeverFilePath(rdp)+File.separator+fileName;  //下载的路径
		// These headers are set before the existence check, so a 404 reply carries them too.
		response.setHeader("Content-disposition", "attachment;filename="+fileName);
		response.setContentType("text/plain;charset=utf-8");
		File file = new File(fileDownPath);
		if(!file.exists() || !file.isFile() ){
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		// Streams the file in 4096-byte chunks until read returns -1. An IOException ends the copy
		// silently, keeping whatever was already written.
		try(ServletOutputStream outputStream = response.getOutputStream();
			FileInputStream is = new FileInputStream(file)){
			byte[] b = new byte[4096];
			int n = 0;
			while( (n = is.read(b)) > -1 ) {
				outputStream.write(b,0,n);
			}
			outputStream.flush();
		} catch (IOException e) {
		}
	}

	/**
	 * 修改数据库中数据文件名
	 * @return
	 */
	@ResponseBody
	@RequestMapping(value = "/renameFile")
	public boolean renameFile(@RequestParam Map<String, Object> params,HttpServletRequest request, HttpServletResponse response) {
		// Renames a file inside the node directory from fileName to fileUpdateName, both bare
		// names. False means an id or name was rejected, the source is not an existing regular
		// file, or File.renameTo reported failure.
		String fileId = params.get("fileId").toString();
		String flowId = params.get("flowId").toString();
		String themeId = params.get("themeId").toString();
		String fileName = params.get("fileName").toString();
		String fileUpdateName = params.get("fileUpdateName").toString();
		// 与下载相同，禁止路径穿越
		if(fileId.contains("/") || fileId.contains("\\") || fileId.contains(".")
				|| flowId.contains("/") || flowId.contains("\\") || flowId.contains(".")
				|| themeId.contains("/") || themeId.contains("\\") || themeId.contains(".")
				|| fileName.contains("/") || fileName.contains("\\")
				|| fileUpdateName.contains("/") || fileUpdateName.contains("\\")){
			return false;
		}
		ReadDataParam rdp = new ReadDataParam();
		rdp.setThemeId(themeId);
		rdp.setFlowId(flowId);
		rdp.setFileId(fileId);
		String fileRenamePath = ReadDataBankUtil.getSeverFilePath(rdp)+File.separator+fileName;  //原文件路径
		String fileRenameUpdatePath = ReadDataBankUtil.getSeverFilePath(rdp)+File.separator+fileUpdateName;  //修改的文件路径
		File file = new File(fileRenamePath);
		if(!file.exists() || !file.isFile() ){
			return false;
		}
		File fileUpdate = new File(fileRenameUpdatePath);
		return file.renameTo(fileUpdate);
	}

}

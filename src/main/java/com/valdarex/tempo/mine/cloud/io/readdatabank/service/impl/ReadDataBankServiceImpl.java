/*
 * Receives an uploaded or streamed data file, reserves a file of the same name in the bank's
 * server directory, passes the stream to the text or Excel parser, and reports the result in a
 * status map. The directory is built from theme, flow and file ids below the base directory.
 * Before anything is created, listed or deleted, each path taken from the caller is checked
 * against that directory by canonical path. The service can also list the text and Excel files of
 * one id directory and remove one file or the whole directory. It can detect the encoding,
 * delimiter or sheet names before a read.
 */
package com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl;

import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.mine.base.utils.EncodingDetect;
import com.valdarex.tempo.mine.cloud.io.readdatabank.service.IReadDataBankService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class ReadDataBankServiceImpl implements IReadDataBankService {

	@Override
	public Map<String, Object> readCol(Map<String, Object> params,MultipartFile file) {
		// The stream and the byte array both come from the upload. The stream is closed when the
		// parse returns, and an IOException yields null instead of a map.
		try(InputStream in = file.getInputStream()){
			return readColHDFS(params,in,file.getBytes());
		}catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public Map<String, Object> readColHDFS(Map<String, Object> params,InputStream inputStream,byte[] fileBytes){
		// The status starts as "error" and only the parser can change it, so each early return
		// reports failure with a code under "msg".
		Map<String,Object> res = new HashMap<String, Object>();
		res.put("status", "error");
		if(params==null){
			res.put("msg", ReadDataParam.FILE_PARSE_ERROR);
			return res;
		}
		//初始化参数
		ReadDataParam rdp = new ReadDataParam();
		ReadDataBankUtil.setValueByParam(rdp, params,false);
		// This runs before "fileName" is stored because, when the name is taken and overwriting is
		// off, it renames rdp's file, and the new name is the one returned to the caller.
		uploadServerFile(res,rdp);
		
		res.put("fileName", rdp.getFileName());
		
		// A message at this point can only come from the upload step.
		if(res.get("msg")!=null){
			//出错返回页面
			return res;
		}
		if(inputStream==null){
			res.put("msg", ReadDataParam.FILE_EMPTY_ERROR);
			ReadDataBankUtil.deleteFileOnServer(rdp);
			return res;
		}
		// Names ending in .txt or .csv, in any case, go to the text parser; every other name,
		// including an unknown extension, goes to the Excel parser.
		if(ReadDataBankUtil.isTxtFile(rdp.getFileName())){
			res = TxtParserUtil.parserTxt(res, rdp,inputStream);
		}else{
			res = ExcelParserUtil.parserExcel(res, rdp,inputStream,fileBytes);
		}
		// The placeholder created by uploadServerFile is removed so a failed read leaves no file
		// behind.
		if(res.get("status").toString().equalsIgnoreCase("error")){
			//发生错误删除已经上传的文件
			ReadDataBankUtil.deleteFileOnServer(rdp);
		}
		return res;
	}
	
	/**
	 * Creates an empty file at the target path as a reservation. Failures are reported by putting
	 * FILE_UPLOAD_ERROR into res rather than by throwing.
	 */
	private void uploadServerFile(Map<String,Object> res,ReadDataParam rdp){
		File serverFileDir = new File(rdp.getServerFilePath());
		File serverFile = new File(rdp.getServerFilePath() + File.separator + rdp.getFileName());
		// isInsideDir requires a path strictly below the directory, so an id or file name that
		// climbs out through ".." or separators is rejected.
		if(!isInsideDir(getBaseDir(), serverFileDir) || !isInsideDir(serverFileDir, serverFile)){
			res.put("msg", ReadDataParam.FILE_UPLOAD_ERROR);
			return;
		}
		if(!serverFileDir.exists()) serverFileDir.mkdirs();
		try {
			if(!serverFile.exists()){
				serverFile.createNewFile();
			}else{
				if(rdp.getOverrite()){
					serverFile.delete();
					serverFile.createNewFile();
				}else{
					// With overwriting off, a free name is chosen from the directory's current
					// entries; for example "data.csv" next to "data1.csv" becomes "data2.csv".
					File[] files = serverFileDir.listFiles();
					String newFileName = getNewFileName(files, rdp.getFileName());
					rdp.setFileName(newFileName);
					File f = new File(rdp.getServerFilePath() + File.separator + rdp.getFileName());
					// The generated name is checked again because it is built from the caller's
					// file name.
					if(!isInsideDir(serverFileDir, f)){
						res.put("msg", ReadDataParam.FILE_UPLOAD_ERROR);
						return;
					}
					f.createNewFile();
				}
			}
		} catch (IOException e) {
			res.put("msg", ReadDataParam.FILE_UPLOAD_ERROR);
			e.printStackTrace();
		}
	}
	
	@Override
	public List<String> listFiles(Map<String, Object> params) {

		List<String> list = new ArrayList<>();
		if (params == null || params.get("fileId") == null || params.get("themeId") == null || params.get("flowId") == null) {
			return list;
		}
		//初始化参数
		ReadDataParam rdp = new ReadDataParam();
		rdp.setFileId(params.get("fileId").toString());
		rdp.setThemeId(params.get("themeId").toString());
		rdp.setFlowId(params.get("flowId").toString());

		File file  = new File(ReadDataBankUtil.getSeverFilePath(rdp));
		// The id directory must exist and sit strictly below the base; otherwise the list is
		// empty.
		if(!isInsideDir(getBaseDir(), file) || !file.exists()){
			return list;
		}
		File[] childrenFiles = file.listFiles();
		if(childrenFiles == null || childrenFiles.length == 0){
			return list;
		}
		for(int i=0;i<childrenFiles.length;i++){
			String fileName = childrenFiles[i].getName();
			if(ReadDataBankUtil.isTxtFile(fileName) || ReadDataBankUtil.isExcelFile(fileName)){
				list.add(fileName);
			}
		}
		return list;
	}
	/**
	 * Builds a name not found in files by appending or advancing a one-digit counter before the
	 * last dot. For example, "report3.xls" among existing "report3.xls" gives stem "report" and
	 * counter 3, advanced to 4, so the result is "report4.xls".
	 */
	public static String getNewFileName(File[] files, String fileName) {
		if (files == null) {
			return fileName;
		}
		List<String> allFileNames = new ArrayList<String>();
		for (int i = 0; i < files.length; i++) {
			allFileNames.add(files[i].getName());
		}
		String filePrefix = "";
		String fileSuffix = "";
		filePrefix = fileName.substring(0, fileName.lastIndexOf("."));
		fileSuffix = fileName.substring(fileName.lastIndexOf("."));
		String newFileNameTemp = filePrefix.substring(0, filePrefix.length() - 1);
		int suffIndex = 1;
		try {
			// a trailing digit in the name is taken as the counter to continue from
			char lastChar = filePrefix.charAt(filePrefix.length() - 1);
			// Only the last character is read, so "file12.txt" continues from 2 with stem "file1".
			// A non-digit such as the 'a' in "data" fails the parse, and the whole prefix is kept
			// with counter 1.
			suffIndex = Integer.parseInt(lastChar + "");
		} catch (Exception e) {
			newFileNameTemp = filePrefix.substring(0, filePrefix.length());
		}

		while (allFileNames.contains(newFileNameTemp+suffIndex+fileSuffix)) {
			suffIndex++;
		}
		return newFileNameTemp+suffIndex+fileSuffix;
	}

	@Override
	public Map<String, String> removeFile(Map<String, Object> params) {
		Map<String,String> map = new HashMap<String, String>();
		map.put("status", "error");
		try {
			//初始化参数
			Boolean flag = false;
			ReadDataParam rdp = new ReadDataParam();
			rdp.setFileId(params.get("fileId").toString());
			rdp.setThemeId(params.get("themeId").toString());
			rdp.setFlowId(params.get("flowId").toString());
			String filePath = ReadDataBankUtil.getSeverFilePath(rdp);
			File serverDir = new File(filePath);
			if(!isInsideDir(getBaseDir(), serverDir)){
				return map;
			}
			File file = null;
			// With a non-blank name, only that file is deleted. Without one, every entry of the id
			// directory is deleted first and then the directory itself.
			if(params.get("fileName")!=null && !params.get("fileName").toString().trim().equals("")){
				filePath = filePath + File.separator + params.get("fileName").toString();
				file = new File(filePath);
				if(!isInsideDir(serverDir, file)){
					return map;
				}
			}else{
				file = new File(filePath);
				File[] childrenFiles = file.listFiles();
				if(childrenFiles != null && childrenFiles.length >0){
					for(int i=0;i<childrenFiles.length;i++){
						// Stops at the first entry that cannot be deleted, leaving the status at
						// "error" and the remaining entries in place.
						if(!childrenFiles[i].delete()) return map;
					}
				}
			}
			// Success is reported only when this final delete returns true.
			flag = file.delete();
			if(flag)  map.put("status", "success");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	@Override
	public Map<String, Object> getPrepareParams(Map<String, Object> params, MultipartFile file) {
		try(InputStream in = file.getInputStream()){
			return getPrepareParamsHDFS(params,in,file.getBytes());
		}catch(IOException e){
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public Map<String, Object> getPrepareParamsHDFS(Map<String, Object> params, InputStream inputStream,byte[] hdfsfile) {
		Map<String,Object> map = new HashMap<String, Object>();
		ReadDataParam rdp = new ReadDataParam();
		rdp.setFileName(params.get("fileNameParam").toString());
		rdp.setThemeId(params.get("themeId").toString());
		rdp.setFlowId(params.get("flowId").toString());
		rdp.setFileId(params.get("fileIdParam").toString());
		try{
			// The encoding is detected from the whole byte array before the delimiter is read from
			// the stream with that encoding. An empty array skips both steps.
			if(hdfsfile.length>0 && ReadDataBankUtil.isTxtFile(params.get("fileNameParam").toString())){
				map.put("encodeType", EncodingDetect.getEncode(hdfsfile));
				rdp.setEncodeType(map.get("encodeType").toString());
				map.put("splitChar", TxtParserUtil.getSplitChar(rdp,inputStream));
			}
			if(ReadDataBankUtil.isExcelFile(params.get("fileNameParam").toString())){
				// Sheet names for .xlsx come from the stream, and those for .xls come from the
				// bytes.
				if(params.get("fileNameParam").toString().endsWith(".xlsx")){
					map.put("allSheet", ExcelStreamParser.getAllSheetName(inputStream));
				}else{
					map.put("allSheet", ExcelParserUtil.getAllSheetName(hdfsfile));
				}

			}
		}catch(Exception e){
			// Any failure deletes the file named by the ids and returns whatever was already put
			// into the map.
			ReadDataBankUtil.deleteFileOnServer(rdp);
		}
		return map;
	}

	private static File getBaseDir() {
		return new File(PluginsEnvUtils.getTempoHome()+File.separator+"appdata"+File.separator+"minedatabank");
	}

	private static boolean isInsideDir(File dir, File f) {
		try {
			// Appending the separator stops a sibling such as "bank2" from matching "bank" and
			// leaves the directory itself outside.
			return f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

}

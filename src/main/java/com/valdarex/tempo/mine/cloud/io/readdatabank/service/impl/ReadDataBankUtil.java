/*
 * Static helpers used by the read service. They build the server directory from the theme, flow
 * and file ids and classify names by extension. They copy request parameters into a ReadDataParam,
 * close the open readers it holds, and delete a reserved file only after checking that its path
 * stays under the bank's base directory.
 */
package com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl;

import com.valdarex.tempo.base.util.PluginsEnvUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class ReadDataBankUtil {

	/**
	 * The path is base/themeId/flowId/fileId under the Tempo home; the same base is used in
	 * deleteFileOnServer and in the service's getBaseDir.
	 */
	public static String getSeverFilePath(ReadDataParam rdp){
		return PluginsEnvUtils.getTempoHome()+File.separator+"appdata"+File.separator+"minedatabank"+File.separator+rdp.getThemeId()+File.separator+rdp.getFlowId()+File.separator+rdp.getFileId();
	}
	
	public static Boolean isTxtFile(String fileName){
		if(fileName==null){
			return false;
		}
		if(fileName.toLowerCase().endsWith(".txt") || fileName.toLowerCase().endsWith(".csv")){
			return true;
		}
		return false;
	}
	public static Boolean isXlsxExcelFile(String fileName){
		if(fileName==null){
			return false;
		}
		if(fileName.toLowerCase().endsWith(".xlsx")){
			return true;
		}
		return false;
	}
	
	public static Boolean isExcelFile(String fileName){
		if(fileName==null){
			return false;
		}
		if(fileName.toLowerCase().endsWith(".xlsx") || fileName.toLowerCase().endsWith(".xls")){
			return true;
		}
		return false;
	}
	
	/**
	 * Every key except replaceQuoteParam and quoteParam is read with toString, so each must be
	 * present. The split name maps "comma", "semicolon" and "space" to their characters and any
	 * other value to a tab. readTitle is false only for the exact string "false", and overrite is
	 * true only for "true".
	 */
	public static void setValueByParam(ReadDataParam rdp,Map<String, Object> params,boolean isInCloud){
		rdp.setFileName(params.get("fileNameParam").toString());
		rdp.setWorkSheetName(params.get("workSheetNameParam").toString());
		rdp.setEncodeType(params.get("encodeTypeParam").toString());

		if(params.get("replaceQuoteParam")!=null){
			rdp.setReplaceQuote(Boolean.valueOf(params.get("replaceQuoteParam").toString()));
		}

		if(params.get("quoteParam")!=null){
			rdp.setQuote(params.get("quoteParam").toString());
		}
		String splitCharParam = params.get("splitCharParam").toString();
		if(splitCharParam.equals("comma")){
			splitCharParam = ",";
		}else if(splitCharParam.equals("semicolon")){
			splitCharParam = ";";
		}else if(splitCharParam.equals("space")){
			splitCharParam = " ";
		}else{
			splitCharParam = "\t";
		}
		rdp.setSplitChar(splitCharParam);
		rdp.setStartRow(Integer.parseInt(params.get("startRowParam").toString()));
		rdp.setStartCol(Integer.parseInt(params.get("startColParam").toString()));
		if(params.get("readTitleParam").toString().equals("false")){
			rdp.setReadTitle(false);
		}else{
			rdp.setReadTitle(true);
		}
		if(params.get("overriteParam").toString().equals("true")){
			rdp.setOverrite(true);
		}else{
			rdp.setOverrite(false);
		}
		rdp.setFileId(params.get("fileIdParam").toString());
		rdp.setFlowId(params.get("flowId").toString());
		rdp.setThemeId(params.get("themeId").toString());
		// Only the non-cloud case gets a local directory. It is computed after the ids are set
		// because the path is built from them.
		if(!isInCloud){
			rdp.setServerFilePath(getSeverFilePath(rdp));
		}
	}
	
	/**
	 * Each close sits in its own try, so one failing stream still lets the later ones close. The
	 * order runs from the buffered reader down to the workbook.
	 */
	public static void closeAllStream(ReadDataParam rdp){
		try{
			if(rdp.getExeBufferedReader()!=null){
				rdp.getExeBufferedReader().close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			if(rdp.getExeInputStreamReader()!=null){
				rdp.getExeInputStreamReader().close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			if(rdp.getExeHdfsInStream()!=null){
				rdp.getExeHdfsInStream().close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			if(rdp.getExeFs()!=null){
				rdp.getExeFs().close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		try{
			if(rdp.getWb()!=null){
				rdp.getWb().close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * The path is rebuilt from the ids rather than from serverFilePath. All errors are swallowed
	 * so that cleanup never breaks the caller's error reply.
	 */
	public static void deleteFileOnServer(ReadDataParam rdp){
		try{
			File dir = new File(ReadDataBankUtil.getSeverFilePath(rdp));
			File base = new File(PluginsEnvUtils.getTempoHome()+File.separator+"appdata"+File.separator+"minedatabank");
			File f = new File(ReadDataBankUtil.getSeverFilePath(rdp) + File.separator + rdp.getFileName());
			if(isInsideDir(base, dir) && isInsideDir(dir, f)){
				f.delete();
			}
		}catch(Exception e){}
	}

	/**
	 * Applies the same canonical-path test as the service: f must lie strictly below dir, and a
	 * path equal to dir does not count as inside.
	 */
	public static boolean isInsideDir(File dir, File f){
		try{
			return f.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
		}catch(IOException e){
			return false;
		}
	}
	
}

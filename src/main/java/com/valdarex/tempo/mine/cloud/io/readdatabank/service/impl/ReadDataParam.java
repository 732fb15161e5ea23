/*
 * Carries one read request's settings and the working objects of a parse between the service, the
 * utility and the parsers. The settings are filled from the request by setValueByParam. The lower
 * group holds readers, an HDFS file system and stream, and a POI workbook, which closeAllStream
 * closes later.
 */
package com.valdarex.tempo.mine.cloud.io.readdatabank.service.impl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class ReadDataParam {
	/**
	 * These codes go under "msg" in the reply map when the stream is missing, the parameters are
	 * null, or the server file cannot be reserved.
	 */
	public static final String FILE_EMPTY_ERROR = "emptyError";
	public static final String FILE_PARSE_ERROR = "parseError";
	public static final String FILE_UPLOAD_ERROR = "uploadError";
	
	/**
	 * Starts empty and is replaced by a free name when the service finds a clash and overwriting
	 * is off.
	 */
	private String fileName="";
	private String workSheetName="";
	/**
	 * Holds the actual delimiter character after setValueByParam has turned a name such as "comma"
	 * into ",".
	 */
	private String splitChar="";
	private String encodeType="";
	/**
	 * The default of 1 is replaced by the startRowParam value whenever setValueByParam runs,
	 * because that key is required.
	 */
	private int startRow=1;
	/**
	 * Likewise replaced by startColParam in setValueByParam.
	 */
	private int startCol=1;
	/**
	 * Only the exact request value "false" turns title reading off.
	 */
	private Boolean readTitle=true;
	/**
	 * While false, an existing file is kept and the upload gets a new numbered name.
	 */
	private Boolean overrite = false;
	private String fileId ="";
	/**
	 * Stays empty in the cloud case, because setValueByParam fills it only when isInCloud is
	 * false.
	 */
	private String serverFilePath = "";
	private String themeId = "";
	private String flowId = "";
	/**
	 * Defaults to true and is changed only when replaceQuoteParam is present.
	 */
	private Boolean replaceQuote = true;
	/**
	 * Kept unless quoteParam is present in the request.
	 */
	private String quote = "doubleQuotation";

    
    /***********************************不对外公布变量****************************************/
	private InputStreamReader exeInputStreamReader = null;
	/**
	 * These objects are opened during a parse and kept here so that closeAllStream can release
	 * them. The sheet, rowData and allXlsxData fields are not closed there.
	 */
	private BufferedReader exeBufferedReader = null;
	private FileSystem exeFs = null;
	private FSDataInputStream exeHdfsInStream=null;
	private Workbook wb = null;
	private Sheet sheet=null;
	private Object rowData = null;
	private List<List<String>> allXlsxData = null;
	
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getWorkSheetName() {
		return workSheetName;
	}
	public void setWorkSheetName(String workSheetName) {
		this.workSheetName = workSheetName;
	}
	public String getSplitChar() {
		return splitChar;
	}
	public void setSplitChar(String splitChar) {
		this.splitChar = splitChar;
	}
	public String getEncodeType() {
		return encodeType;
	}
	public void setEncodeType(String encodeType) {
		this.encodeType = encodeType;
	}
	public int getStartRow() {
		return startRow;
	}
	public void setStartRow(int startRow) {
		this.startRow = startRow;
	}
	public int getStartCol() {
		return startCol;
	}
	public void setStartCol(int startCol) {
		this.startCol = startCol;
	}
	public Boolean getReadTitle() {
		return readTitle;
	}
	public void setReadTitle(Boolean readTitle) {
		this.readTitle = readTitle;
	}
	public Boolean getOverrite() {
		return overrite;
	}
	public void setOverrite(Boolean overrite) {
		this.overrite = overrite;
	}
	public String getFileId() {
		return fileId;
	}
	public void setFileId(String fileId) {
		this.fileId = fileId;
	}
	public String getServerFilePath() {
		return serverFilePath;
	}
	public void setServerFilePath(String serverFilePath) {
		this.serverFilePath = serverFilePath;
	}

	public InputStreamReader getExeInputStreamReader() {
		return exeInputStreamReader;
	}
	public void setExeInputStreamReader(InputStreamReader exeInputStreamReader) {
		this.exeInputStreamReader = exeInputStreamReader;
	}
	public BufferedReader getExeBufferedReader() {
		return exeBufferedReader;
	}
	public void setExeBufferedReader(BufferedReader exeBufferedReader) {
		this.exeBufferedReader = exeBufferedReader;
	}
	public FileSystem getExeFs() {
		return exeFs;
	}
	public void setExeFs(FileSystem exeFs) {
		this.exeFs = exeFs;
	}
	public FSDataInputStream getExeHdfsInStream() {
		return exeHdfsInStream;
	}
	public void setExeHdfsInStream(FSDataInputStream exeHdfsInStream) {
		this.exeHdfsInStream = exeHdfsInStream;
	}
	public String getThemeId() {
		return themeId;
	}
	public void setThemeId(String themeId) {
		this.themeId = themeId;
	}
	public String getFlowId() {
		return flowId;
	}
	public void setFlowId(String flowId) {
		this.flowId = flowId;
	}
	public Workbook getWb() {
		return wb;
	}
	public void setWb(Workbook wb) {
		this.wb = wb;
	}
	public Sheet getSheet() {
		return sheet;
	}
	public void setSheet(Sheet sheet) {
		this.sheet = sheet;
	}
	public Object getRowData() {
		return rowData;
	}
	public void setRowData(Object rowData) {
		this.rowData = rowData;
	}
	public List<List<String>> getAllXlsxData() {
		return allXlsxData;
	}
	public void setAllXlsxData(List<List<String>> allXlsxData) {
		this.allXlsxData = allXlsxData;
	}
	public Boolean getReplaceQuote() {
		return replaceQuote;
	}
	public void setReplaceQuote(Boolean replaceQuote) {
		this.replaceQuote = replaceQuote;
	}
	public String getQuote() {
		return quote;
	}
	public void setQuote(String quote) {
		this.quote = quote;
	}
	
	
}

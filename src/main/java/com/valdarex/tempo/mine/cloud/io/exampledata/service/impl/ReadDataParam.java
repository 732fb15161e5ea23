/*
 * Carries one read request's settings into the parsers: the file to open (serverFilePath joined
 * with fileName), the 1-based startRow and startCol, and whether the first row supplies column
 * names. It also defines the string constants the parsers report under "msg". It is a mutable bean
 * whose setters store values unchecked. Its other fields hold sheet options, identifiers, and open
 * reader, Hadoop, workbook and row objects, reached only through the accessors.
 */
package com.valdarex.tempo.mine.cloud.io.exampledata.service.impl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * @Description 读取文件数据参数
 */
public class ReadDataParam {
	/**
	 * 文件错误标识
	 */
	public static final  String FILE_EMPTY_ERROR="emptyError"; //上传文件为空
	/**
	 * FILE_PARSE_ERROR is what both parsers in ExcelParserUtil store under "msg" when an exception
	 * escapes their parsing.
	 */
	public static final  String FILE_PARSE_ERROR="parseError"; //文件解析失败
	public static final  String FILE_UPLOAD_ERROR="uploadError";//文件上传失败
    /**
     * 基本参数
     */
	private String fileName="";
	private String workSheetName="";
	private String splitChar="";
	private String encodeType="";
	/**
	 * 1-based first data row, which the parsers index as startRow-1, so the default of 1 means
	 * sheet row index 0.
	 */
	private int startRow=1;
	/**
	 * 1-based first column kept, where result column i reads sheet column startCol+i-1; a value
	 * past the widest row gives maxColError.
	 */
	private int startCol=1;
	/**
	 * When true, names come from sheet row 0 or the first parsed xlsx row; when false, the columns
	 * are named col1, col2 and so on.
	 */
	private Boolean readTitle=true;
	private Boolean overrite=false;
	private String fileId="";
	/**
	 * Directory that the parsers join with File.separator and fileName to open the upload.
	 */
	private String serverFilePath="";
	private String themeId="";//域Id
	private String flowId="";//数据集id
	/**
	 * The reader, buffered reader, Hadoop FileSystem and HDFS input stream are stored as given,
	 * with no opening or closing here.
	 */
	private InputStreamReader exeInputStreamReader=null;
	private BufferedReader exeBufferedReader=null;
	private FileSystem exeFs=null;
	private FSDataInputStream exeHdfsInStream=null;
	/**
	 * These hold a Workbook, a Sheet, an arbitrary row object and rows as string lists, set and
	 * read only through their accessors.
	 */
	private Workbook wb=null;
	private Sheet sheet=null;
	private Object rowData=null;
	private List<List<String>> allXlsxData=null;
	
	/**
	 * The parser passes this name to ExampleDataUtil.isXlsxExcelFile to choose between streaming
	 * and whole-workbook parsing.
	 */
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
	
}

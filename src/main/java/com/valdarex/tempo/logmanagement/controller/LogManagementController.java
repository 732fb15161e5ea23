/*
 * Serves the log management screens under /logManagement: it renders views, pages through logs and
 * statistics, and moves log records to and from CSV. Export gets an open cursor from the service.
 * genFile then streams each row through rsToList, dateFmtHandle and commaHandle into GBK CSV files
 * inside a per-request temp folder, and downloadFile sends the result, zipped when there are
 * several files. Import runs the other way: splitCsvLine parses each line, the same code tables
 * (getType, getOper, getModule, getLevel) map text back to codes, and rows go in batches into a
 * temp table that the service later moves into the log table and drops. The column order and code
 * tables must stay the same on both sides.
 */
package com.valdarex.tempo.logmanagement.controller;

import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.model.Log;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.logmanagement.service.ILogManagementService;
import com.valdarex.tempo.logmanagement.util.ZipUtils;
import com.valdarex.tempo.utils.DateUtils;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/logManagement")
public class LogManagementController {

	/**
	 * Service behind every query here: paging, the export cursor, and creating, filling, moving
	 * and dropping the import temp table.
	 */
	@Autowired
	private ILogManagementService logManagementService;

	/**
	 * System temp directory, read once when the class loads; both export and import build their
	 * working paths under it.
	 */
	private static final String TEMPPATH = System.getProperty("java.io.tmpdir");

	@RequestMapping(value = "/view/{pageName}")
	public ModelAndView index(HttpServletRequest request,@PathVariable String pageName) {
		// The view name comes straight from the path, so /view/x renders logmanagement/x.
		ModelAndView v = new ModelAndView("logmanagement/" + pageName);
		// Passes the logmanagement i18n entries to the page as one JSON string, plus the server
		// clock in milliseconds.
		v.addObject("logmanagement",
				JSONObject.fromObject(I18nUtils.listI18n(request, new String[]{"logmanagement"})).toString());
		v.addObject("serverTime", System.currentTimeMillis());
		return v;
	}

	/**
	 * Lists log records page by page and records the access.
	 *
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/listLogManagement", method = RequestMethod.POST)
	@ResponseBody
	public GridView listLogManagement(@RequestParam Map params) {

		// Records the access in the system config log before the query runs, so the access is
		// logged even if the query then fails.
		LogMessage logM = new LogMessage(
				I18nUtils.getSystemMessage("logmanagement.logmanagement_tip1"),
				"3", "1", "logmanagement.funcmodule_log_manage", "1", 1);
		LogServiceFacade.noteSystemConfigLog(logM);

		return logManagementService.listLogManagementByPager(params);
	}

	/**
	 * Lists log statistics page by page and records the access.
	 *
	 * @param params
	 * @return
	 */
	@RequestMapping(value = "/listLogStatistics", method = RequestMethod.POST)
	@ResponseBody
	public GridView listLogStatistics(@RequestParam Map params) {

		// Records the statistics access in the same way as listLogManagement, but with its own
		// message key and function module.
		LogMessage logM = new LogMessage(
				I18nUtils.getSystemMessage("logmanagement.logmanagement_tip2"),
				"3", "1", "logmanagement.funcmodule_log_statistics", "1", 1);
		LogServiceFacade.noteSystemConfigLog(logM);

		return logManagementService.listLogStatisticsByPager(params);
	}

	@RequestMapping(value = "/getMenuItem", method = RequestMethod.POST)
	@ResponseBody
	public List<Map<String, Object>> getMenuItem(@RequestParam Map params) {
		return logManagementService.getMenuItem(params);
	}

	@RequestMapping(value = "/roleCodes", method = RequestMethod.POST)
	@ResponseBody
	public String roleCodes(HttpServletResponse response) {
		response.setContentType("text/html;charset=GBK");
		// The request is taken from the thread-bound RequestContextHolder, not from a parameter;
		// the result is whatever the session holds under roleCodes, or null if nothing is stored.
		HttpServletRequest request = getRequest();
		HttpSession session = request.getSession();
		String roleCodes = (String) session.getAttribute("roleCodes");
		return roleCodes;
	}
	private static HttpServletRequest getRequest(){
		// Only works on a thread bound to a servlet request, because the attributes are cast to
		// ServletRequestAttributes.
		RequestAttributes ra = RequestContextHolder.getRequestAttributes();
		HttpServletRequest request = ((ServletRequestAttributes) ra).getRequest();
		return request;
	}

	/**
	 * Removes line breaks and quotes values that contain a comma, for CSV output.
	 * @param arr
	 * @return
	 */
	protected Object[] commaHandle(Object[] arr){
		// Changes the array in place and returns the same array. Example: a value a,"b" becomes
		// "a,""b""", while a value with no comma only has its line breaks removed.
		for(int i=0; i< arr.length; i++){
			if(arr[i]!=null){
				String value = arr[i].toString();
				value = value.replaceAll("[\r\n]","");
				if(value.indexOf(",")>-1){
					value = value.replaceAll("\"","\"\"");
					value = "\""+value+"\"";
				}
				arr[i]= value;
			}
		}
		return arr;
	}

	/**
	 * Exports logs as a CSV file, or as a zip of CSV files when there are many rows.
	 * @param params
	 * @param response
	 * @param request
	 */
	@RequestMapping(value = "/export", method = RequestMethod.GET)
	public void esportLog(@RequestParam Map params, final HttpServletResponse response, HttpServletRequest request) {
		// Each export works in its own folder, <tmpdir>/tempo_log_temp_folder/<uuid>. The
		// separator check avoids writing the separator twice when tmpdir already ends with one.
		String tempPath = TEMPPATH;
		if(tempPath.endsWith(File.separator)){
			tempPath += "tempo_log_temp_folder";
		}
		else{
			tempPath += File.separator + "tempo_log_temp_folder";
		}
		tempPath += File.separator + UUID.randomUUID().toString();
		try {
			Map<String,Object> obj = logManagementService.export(params);
			// total decides between one file and a folder of files. The rows actually written come
			// from the cursor and not from this count.
			int total =  Integer.parseInt(obj.get("total").toString());
			int numPerFile = 500000;
			if(params.containsKey("numPerFile")){
				// A numPerFile request parameter overrides the default of 500000 lines per file,
				// header included.
				numPerFile = Integer.parseInt(params.get("numPerFile").toString());
			}
			File parentFolder = new File(tempPath);
			if(!parentFolder.exists()){
				parentFolder.mkdirs();
			}
			// fileId names either the single CSV file or the folder of parts. downloadFile tells
			// which case applies by checking the file type on disk.
			String fileId = UUID.randomUUID().toString();
			genFile(obj, numPerFile, tempPath, fileId, total);
			downloadFile(response, tempPath, fileId);
		} catch (Exception e) {
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		finally{
			// The whole per-request folder is removed whatever happened, including any zip left in
			// it.
			deleteFile(new File(tempPath));
		}
	}


	/**
	 * Writes the exported rows to a single file, or to several files in a folder
	 * when the row count reaches numPerFile.
	 * @param obj
	 * @param numPerFile
	 * @param tempPath
	 * @param fileId
	 * @param total
	 */
	private void genFile(Map<String,Object> obj, int numPerFile, String tempPath, String fileId, int total ){
		BufferedWriter bw = null;
		Connection connection = null;
		PreparedStatement prepareStatement = null;
		ResultSet rs = null;
		File tempFile = null;
		int fileIdx = 0;
		int count = 0;
		// Folder mode starts when total >= numPerFile. With total = numPerFile - 1, the line count
		// never reaches numPerFile, so the single file is never split.
		if(total > numPerFile-1){
			File zipFolder = new File(tempPath + File.separator + fileId);
			zipFolder.mkdirs();
			tempFile = new File(tempPath + File.separator + fileId +File.separator + "data_"+(fileIdx) + ".csv");
			fileIdx++;
		}
		else {
			tempFile = new File(tempPath + File.separator + fileId);
		}

		// Header columns, in the same order that rsToList writes and importLogStream reads by
		// index.
		String head = "ID,\u4eba\u5458\u540d\u79f0,\u7528\u6237\u540d,\u6240\u5c5e\u90e8\u95e8,\u4e1a\u52a1\u6a21\u5757,\u529f\u80fd\u6a21\u5757," +
				"\u64cd\u4f5c\u4fe1\u606f,\u64cd\u4f5c\u7ed3\u679c,\u64cd\u4f5c\u65f6\u95f4,IP,\u64cd\u4f5c\u7c7b\u578b,\u65e5\u5fd7\u7c7b\u578b,\u4eba\u5458\u89d2\u8272\u7f16\u7801,\u5907\u6ce8,\u65e5\u5fd7\u7b49\u7ea7";
		try {
			bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile),"GBK"));
			bw.write(head);
			bw.newLine();
			count++;
			// The cursor, statement and connection come from the service map; this method owns
			// them and closes all three in finally.
			rs = (ResultSet) obj.get("rs");
			connection = (Connection) obj.get("conn");
			prepareStatement = (PreparedStatement) obj.get("pst");
			while(rs.next()){
				// start a new file once the current one holds numPerFile lines
				if(count % numPerFile == 0){
					tempFile = new File(tempPath + File.separator + 
							fileId +File.separator + "data_"+(fileIdx) + ".csv");
					fileIdx++;
					if(null!=bw){
						bw.flush();
						bw.close();
					}
					bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile),"GBK"));
					bw.write(head);
					bw.newLine();
					count++;
				}
				List<Object> ls = rsToList(rs);

				// Date trimming runs before CSV quoting, so quotes are only added around the
				// trimmed value.
				bw.write(StringUtils.join(commaHandle(dateFmtHandle(ls.toArray())),","));

				bw.newLine();
				count++;
			}
			if(null!=bw){
				bw.flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally{
			closeResource(bw, connection, prepareStatement, rs);
		}
	}

	/**
	 * Closes the writer and the database resources.
	 * @param bw
	 * @param connection
	 * @param prepareStatement
	 * @param rs
	 */
	private void closeResource(BufferedWriter bw, Connection connection, PreparedStatement prepareStatement, ResultSet rs){
		// Each resource is closed in its own try, so a failure on one does not stop the others
		// from closing. They close in order: writer, result set, statement, connection.
		try {
			if(bw != null){
				bw.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if(rs != null){
				rs.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if(prepareStatement != null){
				prepareStatement.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		try {
			if(connection != null){
				connection.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Converts the current row to a list of display values.
	 * @param rs
	 * @return
	 * @throws SQLException
	 */
	private List<Object> rsToList(ResultSet rs) throws SQLException{
		List<Object> ls = new ArrayList<Object>();
		ls.add(rs.getString("id"));
		ls.add(rs.getString("fullname"));
		ls.add(rs.getString("usercode"));
		ls.add(rs.getString("deptname"));
		// Module, operation and type codes are written as display text and turned back into codes
		// on import through the same tables.
		ls.add(getModule(rs.getString("module"), false));
		ls.add(rs.getString("funcmodule"));
		// commas are replaced so the CSV columns stay aligned
		String msg = rs.getString("message")==null?null:rs.getString("message").replaceAll(",", ";");
		ls.add(msg);
		// A status of "1" becomes one fixed text and anything else, null included, becomes the
		// other. Import maps that first text back to "1" and everything else to "0".
		ls.add("1".equals(rs.getString("status")) ? "\u6210\u529f" : "\u5931\u8d25");

		String createTime = rs.getString("createtime");
		ls.add(createTime);
		ls.add(rs.getString("ip"));
		ls.add(getOper(rs.getString("operation"), false));
		ls.add(getType(rs.getString("type"), false));
		// Role codes get the same comma-to-semicolon swap as the message, and importLogStream
		// reverses it.
		String roleCode = rs.getString("rolecode")==null?null:rs.getString("rolecode").replaceAll(",", ";");
		ls.add(roleCode);

		String comments = rs.getString("comments");
		if(null==comments||"".equals(comments)){
			// An empty or null comment is written as a single space, so it comes back from import
			// as a space.
			comments = " ";
		}
		ls.add(comments);
		ls.add(getLevel(rs.getString("loglevel")));
		return ls;
	}

	/**
	 * Sends the generated file to the client, zipping it first if it is a folder.
	 * @param response
	 * @param tempPath
	 * @param fileId
	 */
	private void downloadFile(HttpServletResponse response,  String tempPath, String fileId) {
		// Works on the same path genFile wrote, tempPath/fileId, which is a folder of parts or a
		// single CSV.
		File f = new File(tempPath + File.separator + fileId);
		File fileForDwn = null;
		FileInputStream fileInputStream = null;
		OutputStream ot = null;
		try {
			if(f.isDirectory()){
				String zipPath = fileId + ".zip";
				// The parts are zipped into tempPath/<fileId>.zip, next to the folder, and that
				// zip is what gets sent.
				ZipUtils.zip(tempPath + File.separator + fileId, tempPath, zipPath);
				fileForDwn = new File(tempPath + File.separator + zipPath);

				// The client always sees the file name log.zip or log.csv, given through the UTF-8
				// filename* form of the header.
				response.setHeader("Content-disposition", "attachment;filename*=UTF-8''"
						+ URLEncoder.encode("log", "utf-8") + ".zip");
				response.setContentType("application/octet-stream");
			}
			else if(f.isFile()){
				fileForDwn = new File(tempPath + File.separator + fileId);

				response.setHeader("Content-disposition", "attachment;filename*=UTF-8''"
						+ URLEncoder.encode("log", "utf-8") + ".csv");
				response.setContentType("text/plain;charset=GBK");
			}
			fileInputStream = new FileInputStream(fileForDwn);
			ot = response.getOutputStream();
			IOUtils.copy(fileInputStream, ot);

		} catch (Exception e) {
			// Errors are only printed here, so the caller does not see a failed download. Cleanup
			// in finally still runs.
			e.printStackTrace();
		}
		finally{
			try {
				if(ot!=null){
					ot.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				if (fileInputStream != null) {
					fileInputStream.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Deletes the sent file and the source; esportLog then removes the whole per-request
			// folder as well.
			deleteFile(fileForDwn);
			deleteFile(f);
		}
	}
	/**
	 * Deletes a file or a folder with its contents.
	 * @param dir
	 */
	private void deleteFile(File dir){
		try{
			// Null or missing paths are ignored, so callers can pass paths that were never
			// created.
			if(dir == null || !dir.exists()){
				return;
			}
			if(dir.isFile()){
				dir.delete();
			}
			else{
				File[] files = dir.listFiles();
				// Deletes children first, going into subfolders, because File.delete cannot remove
				// a folder that is not empty.
				for (File f : files) {
					if(f.isFile()){
						f.delete();
					}
					else if(f.isDirectory()){
						deleteFile(f);
					}
				}
				dir.delete();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Maps a log level code to its display text.
	 * @param s
	 * @return
	 */
	private String getLevel(String s){
		// "1" and "2" have their own text; any other value, null included, falls back to the third
		// text.
		if("1".equals(s)){
			return "\u4f4e";
		}
		else if("2".equals(s)){
			return "\u9ad8";
		}
		else{
			return "\u4e2d";
		}
	}

	/**
	 * Maps a log level display text back to its code.
	 * @param s
	 * @return
	 */
 	private int getLevelInt(String s){
		// The reverse of getLevel for its first two texts. The fallback text, and any unknown
		// text, becomes 0.
		if("\u4f4e".equals(s)){
			return 1;
		}
		else if("\u9ad8".equals(s)){
			return 2;
		}
		else{
			return 0;
		}
	}


	@RequestMapping(value = "/import")
	@ResponseBody
	public boolean importLog(MultipartFile log) {
		FileOutputStream fis = null;
		File file = null;
		File zipFiles = null;
		String tableName = null;
		try {
			String fileName = log.getOriginalFilename();
			// The temp table is created before the file type is checked, so the finally block
			// drops it even when the format is rejected.
			tableName = logManagementService.createTempTable();
			if(fileName.endsWith(".zip")){
				String tempDir = TEMPPATH;
				// The upload is written to a uniquely named zip file, then extracted into a
				// separate uniquely named folder. Both are deleted in finally.
				String filePath = tempDir + File.separator +IDGenerator.getUUID();
				String zipFilePath = tempDir + File.separator +IDGenerator.getUUID()+".zip";
				file = new File(zipFilePath);
				file.createNewFile();
				fis = new FileOutputStream(file);
				IOUtils.write(log.getBytes(), fis);
				ZipUtils.unzip(zipFilePath, filePath,false);

				zipFiles = new File(filePath);
				// Only the top level of the extracted folder is read, and every file there goes
				// into the same temp table.
				File[] files = zipFiles.listFiles();
				if(files.length > 0){
					for(File f : files){
						InputStream stream = new FileInputStream(f);
						try {
							importLogStream(tableName, stream);
						} catch (Exception e) {
							e.printStackTrace();
							// Rethrowing skips import2TempoLog, so a zip with one bad part never
							// reaches that step.
							throw e;
						}
						finally{

							stream.close();
						}
					}
				}
			}
			else if(fileName.endsWith(".csv")){
				importLogStream(tableName, log.getInputStream());
			}
			else{
				throw new Exception("\u8bf7\u9009\u62e9\u6b63\u786e\u7684\u6587\u4ef6\u683c\u5f0f");
			}
			// move the imported rows from the temp table into the log table
			logManagementService.import2TempoLog(tableName);
		}
		catch (Exception e) {
			e.printStackTrace();
			// Any failure returns false rather than an error response, and the temp table is still
			// dropped.
			return false;
		}
		finally{
			try {
				if(fis!=null){
					fis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			deleteFile(zipFiles);
			deleteFile(file);
			if(tableName != null){
				try {
					// The temp table is dropped in every case, after the move into the log table
					// or after a failure.
					logManagementService.dropTempTable(tableName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}
	
	private void importLogStream(String tableName, InputStream stream){
		BufferedReader reader = null;
		try {
			// GBK matches the encoding the export writes.
			reader = new BufferedReader(new InputStreamReader(stream, "GBK"));
			List<Log> list = new ArrayList<>(1000);
			String line = null;
			int lineNum = 0;
			// skip the header line
			reader.readLine();
			while ((line = reader.readLine()) != null) {

				if (lineNum % 1000 == 0 && list.size() > 0) {
					// insert in batches of 1000
					logManagementService.importLog(list, tableName);
					list.clear();
				}
				lineNum++;
				// Indexes 0 to 14 follow the export header order. If a line has fewer cells than a
				// step needs, an exception is thrown and the whole import fails, except for the
				// level cell.
				String[] data = splitCsvLine(line);
				Log logModel = new Log();

				logModel.setId(data[0]);
				logModel.setFullName(data[1]);
				logModel.setUserCode(data[2]);
				logModel.setDeptName(data[3]);
				logModel.setModule(getModule(data[4],true));
				logModel.setFuncModule(data[5]);
				// Semicolons become commas again, reversing the swap made in rsToList.
				logModel.setMessage(data[6].replaceAll(";", ","));
				logModel.setStatus("\u6210\u529f".equals(data[7])?"1":"0");
				// Uses the same yyyy-MM-dd HH:mm:ss form that dateFmtHandle leaves in the export.
				logModel.setCreateTime(DateUtils.parse(data[8], "yyyy-MM-dd HH:mm:ss"));
				logModel.setIp(data[9]);
				logModel.setOperation(getOper(data[10],true));
				logModel.setType(getType(data[11],true));
				logModel.setRoleCode(data[12].replaceAll(";", ","));
				logModel.setComment(data[13]);
				try{
					// If the level cell is missing, the index error is caught and the level is set
					// to 0.
					logModel.setLevel(getLevelInt(data[14]));
				}
				catch(Exception e){
					logModel.setLevel(0);
				}
				list.add(logModel);
			}
			// Sends the rows left over after the last full batch of 1000.
			if (list.size() > 0) {
				logManagementService.importLog(list, tableName);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	private String[] splitCsvLine(String line){
		List<String> cells = new ArrayList<String>();
		StringBuilder sb = new StringBuilder();
		boolean inQuotes = false;
		for(int i=0; i<line.length(); i++){
			char c = line.charAt(i);
			// Inside quotes, a doubled quote adds one quote character, and a single quote closes
			// the quoted part.
			if(inQuotes && c=='"'){
				if(i+1<line.length() && line.charAt(i+1)=='"'){
					sb.append('"');
					i++;
				}
				else{
					inQuotes = false;
				}
			}
			else if(!inQuotes && c=='"' && sb.length()==0){
				inQuotes = true;
			}
			else if(!inQuotes && c==','){
				cells.add(sb.toString());
				sb.setLength(0);
			}
			else{
				sb.append(c);
			}
		}
		if(inQuotes){
			// an unclosed quote is plain text, as commaHandle quotes only values with a comma
			return line.split(",");
		}
		// The last cell is added even when it is empty, so a trailing comma gives an empty final
		// cell.
		cells.add(sb.toString());
		return cells.toArray(new String[cells.size()]);
	}

	/*
	 * Looks up a value in the map; with reverse set, looks up the key for the value.
	 * Returns defaultVal (its key when reversing) when nothing matches.
	 */
	private String getValue(String value, Map<String, String> map, boolean reverse, String defaultVal){
		// Reverse lookup scans for the entry whose value matches. If none matches, it returns the
		// key whose value equals defaultVal, or defaultVal itself when no entry has that value.
		if(reverse){
			String defaultKey = defaultVal;
			for (Map.Entry<String, String> entry : map.entrySet()) {
				if(entry.getValue().equals(value)){
					return entry.getKey();
				}
				if(entry.getValue().equals(defaultVal)){
					defaultKey = entry.getKey();
				}
			}
			return defaultKey;
		}
		else {
			// Forward lookup returns defaultVal for any unknown code, null included.
			if(map.containsKey(value)){
				return map.get(value);
			}
			return defaultVal;
		}
	}
	
	/*
	 * Log type code and display text
	 */
	private String getType(String type, boolean reverse){
		Map<String, String> types = new HashMap<>();
		types.put("0","\u64cd\u4f5c\u65e5\u5fd7");
		types.put("1","\u8bbf\u95ee\u65e5\u5fd7");
		types.put("2","\u767b\u5f55\u65e5\u5fd7");
		types.put("3","\u9519\u8bef\u65e5\u5fd7");
		// Unknown type codes are exported as the text for "1", and unknown texts are imported as
		// "1".
		return getValue(type, types, reverse,"\u8bbf\u95ee\u65e5\u5fd7");
	}
	
	// operation code and display text
	private String getOper(String operator,boolean reverse){
		Map<String, String> opers = new HashMap<>();
		opers.put("0","\u65b0\u589e");
		opers.put("1","\u5220\u9664");
		opers.put("2","\u4fee\u6539");
		
		// Unknown operations export as the text for "0" and import as "0".
		return getValue(operator, opers, reverse, "\u65b0\u589e");
	}
	// business module code and display text
	private String getModule(String module, boolean reverse){
		Map<String, String> modules = new HashMap<>();
		modules.put("0","\u6570\u636e\u7ba1\u7406\u6a21\u5757");
		modules.put("1","\u6570\u636e\u5206\u6790\u6a21\u5757");
		modules.put("2","\u6570\u636e\u95e8\u6237\u6a21\u5757");
		modules.put("3","\u6210\u679c\u7ba1\u7406\u6a21\u5757");
		modules.put("4","\u7cfb\u7edf\u914d\u7f6e\u6a21\u5757");
		modules.put("5","\u767b\u5f55\u767b\u51fa\u6a21\u5757");
		// Unknown modules export as the text for "0" and import as "0".
		return getValue(module, modules, reverse, "\u6570\u636e\u7ba1\u7406\u6a21\u5757");
	}
	
	private Object[] dateFmtHandle(Object[] arr){
		String regEx = "\\d{4}-\\d{2}-\\d{2}\\s+\\d{2}:\\d{2}:\\d{2}"; // yyyy-MM-dd HH:mm:ss
		Pattern pattern = Pattern.compile(regEx);
		for(int i=0; i<arr.length; i++){
			if(arr[i]!=null){
				String value = arr[i].toString();
				Matcher matcher = pattern.matcher(value);
				// A value matches only if it starts with a date-time and the rest is empty, or a
				// dot followed by digits. Any column can match, not just createtime.
				boolean found = matcher.lookingAt() && value.substring(matcher.end()).matches("(\\.\\d*)?");
				if(found){
					// keep only the date-time part
					String matched = matcher.group();
					// Example: a value made of the pattern followed by .0 is cut to the pattern
					// part, which importLogStream can then parse.
					arr[i] = matched;
				}
			}
		}
		return arr;
	}

}

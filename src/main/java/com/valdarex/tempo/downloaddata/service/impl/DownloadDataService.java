/*
 * Exports a table's rows, fetched through the data-view service, as a CSV or XLS file, either
 * streamed into the HTTP response or written to a server-side file. Both entry points take the
 * same path: build a TableInfo from request parameters, load its column definitions, load at most
 * 50000 rows, then pass columns, rows and an output stream to the CSV or Excel writer, which
 * closes the stream. Each attempt is logged as a success or a failure. The offline path also
 * builds a file record for the session user, which saveOffLineFileInfo persists together with a
 * pending permission entry.
 */
package com.valdarex.tempo.downloaddata.service.impl;

import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.cube.TempoDataGrid;
import com.valdarex.tempo.dataview.model.TableInfo;
import com.valdarex.tempo.dataview.service.IDataViewService;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFileBean;
import com.valdarex.tempo.designer.bicommon.common.bean.OffLineFilePermissionBean;
import com.valdarex.tempo.designer.bicommon.common.dao.IOffLineFileDao;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataColumn;
import com.valdarex.tempo.designer.bicommon.datasource.utils.DataSourceUtils;
import com.valdarex.tempo.downloaddata.service.IDownloadDataService;
import com.valdarex.tempo.downloaddata.util.DownloadDataUtil;
import com.valdarex.tempo.jpa.log.util.LogMessage;
import com.valdarex.tempo.jpa.log.util.LogServiceFacade;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.oda.ODAException;
import com.valdarex.tempo.user.model.User;
import com.valdarex.tempo.utils.I18nUtils;
import com.valdarex.tempo.utils.Utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import jxl.CellView;
import jxl.Workbook;
import jxl.write.WritableCellFormat;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DownloadDataService implements IDownloadDataService {

	/**
	 * Page size passed to the query as a string; an export holds only page 1, so a table with
	 * 80000 rows yields its first 50000.
	 */
	private static final String DOWNLOAD_MAX_DATA_NUM = "50000";

	@Autowired
	private IDataViewService dataViewService;

	@Autowired
	IOffLineFileDao fileBaseDao;

	@Override
	public void download(HttpServletRequest request,
			HttpServletResponse response) {

		String fileName = request.getParameter("fileName");
		try {
			// The name arrives URL-encoded and is decoded before it goes into headers and the log;
			// a missing parameter makes decode throw, which lands in the catch below.
			fileName = URLDecoder.decode(fileName, "UTF-8");
			String fileType = request.getParameter("fileType");
			TableInfo tableInfo = this.readTableInfo(request);
			// 根据数据表格信息拿到支持的直接数据
			Collection<DataColumn> cols = this.getDataColumn(tableInfo);
			// 获得表格的数据
			TempoDataGrid data = this.getData(tableInfo);
			// Only "excel", in any letter case, picks the XLS writer; any other value, including a
			// missing fileType, produces CSV.
			if ("excel".equalsIgnoreCase(fileType)) {
				this.downloadExcelData(request, response, cols, data, fileName,
						response.getOutputStream());
			} else {
				this.downloadCsvData(request, response, cols, data, fileName,
						response.getOutputStream());
			}
			// Logged as an online export only after the writer has finished and closed the
			// response stream.
			noteLogDowloadSuccess(false,fileName,true);
		} catch (Exception e) {
			noteLogDowloadSuccess(false,fileName,false);
			// Any failure, whether in the query or in writing, is logged as failed and answered
			// with status 500.
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			e.printStackTrace();
		}
	}
	 
	
	 /**
	  * Same export as download, driven by the bound params map and written to a file named by a
	  * fresh UUID under the Tempo home's offlinedownload folder. The file itself has no extension;
	  * the type is kept in the returned bean instead.
	  */
	 @Override public OffLineFileBean offlineDownload(HttpServletRequest
	 request, HttpServletResponse response,Map<String,Object> params) { 
		OffLineFileBean fileInfo = null;
		File tempFile = null;
		String fileName = String.valueOf(params.get("fileName")); 
		try {
			fileName = URLDecoder.decode(fileName,"UTF-8");
			String fileType = String.valueOf(params.get("fileType"));
			//构造table信息 
			TableInfo tableInfo = this.readTableInfoByMap(params);
			//根据数据表格信息拿到支持的字直接数据 
			Collection<DataColumn> cols = this.getDataColumn(tableInfo);
			//获得表格的数据
			TempoDataGrid data = this.getData(tableInfo);
			
			String fileId= UUID.randomUUID().toString();
			//拼接文件路径
			String tempPath = PluginsEnvUtils.getTempoHome() + File.separator + "offlinedownload";
			File parentFolder = new File(tempPath);
			// Creates the folder and any missing parents on first use.
			if(!parentFolder.exists()) {
				parentFolder.mkdirs();
			}
			tempFile =new File(tempPath + File.separator + fileId);
			
			if("excel".equalsIgnoreCase(fileType)){
				// A null response makes the writer skip all headers; the writer closes the
				// FileOutputStream itself.
				this.downloadExcelData(request, null, cols, data, fileName, new FileOutputStream(tempFile)); 
				 } else { this.downloadCsvData(request, null, cols, data, fileName,
			  new FileOutputStream(tempFile)); } 
			fileInfo = this.buildOfflineFileBean(request,fileName,fileType,fileId,String.valueOf(params.get("tableName"))); 
			noteLogDowloadSuccess(true,fileName,true);
		} catch (Exception e) { 
			noteLogDowloadSuccess(true,fileName,false);
			// The partly written file is removed, and the exception is rethrown unchecked, so the
			// caller gets no bean and no record is saved.
			if (tempFile != null) {
				tempFile.delete();
			}
			e.printStackTrace(); 
			throw new RuntimeException(e);
			}
			return fileInfo; 
		}
	 

	/**
	 * Writes one header line of column titles, then one line per non-null data row with values in
	 * the same column order, looked up by each column's alias.
	 */
	private void downloadCsvData(HttpServletRequest request,
			HttpServletResponse response, Collection<DataColumn> cols,
			TempoDataGrid data, String fileName, OutputStream os)
			throws Exception {
		BufferedWriter bw = null;
		try {
			// 设置下载文件名称
			if (response != null) {
				response.setContentType("text/csv");
				// The UTF-8 bytes of the name are re-read as ISO-8859-1, so each byte passes
				// through the header unchanged; a client reading the header as UTF-8 sees the
				// original name.
				response.setHeader("Content-Disposition", "attachment;filename="

				+ new String((fileName + ".csv").getBytes("utf-8"), "iso8859-1"));
			}

			// The CSV body is encoded as GBK, unlike the UTF-8 file name.
			bw = new BufferedWriter(new OutputStreamWriter(os, "GBK"));
			Iterator<DataColumn> colIte = cols.iterator();
			// Aliases are collected in the same order as the header titles, so each data value
			// lands under its own title.
			List<String> colList = new ArrayList<String>();
			List<Object> dataObjs = new ArrayList<Object>();
			while (colIte.hasNext()) {
				DataColumn dataColumn = colIte.next();
				colList.add(dataColumn.getAlias());

				dataObjs.add(dataColumn.getTitle());
			}
			DownloadDataUtil.writeCsvRowData(dataObjs, bw, false);

			if (data != null && data.size() > 0) {
				for (int r = 0; r < data.size(); r++) {
					if (data.get(r) != null) {
						dataObjs = new ArrayList<Object>();
						for (int l = 0; l < colList.size(); l++) {
							String alias = colList.get(l);
							// Each row is a TreeMap keyed by column alias; an alias absent from
							// the row gives null for that cell.
							dataObjs.add(((TreeMap) data.get(r)).get(alias));
						}
						DownloadDataUtil.writeCsvRowData(dataObjs, bw, true);
					}
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// The writer is flushed and closed, then os is closed as well. Close errors are only
			// printed, so they do not hide an exception thrown from the try block.
			if (bw != null) {
				try {
					// 关闭
					bw.flush();
					bw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Builds a one-sheet jxl workbook. Row 0 holds the column titles, and data row r goes to sheet
	 * row r+1. Every cell uses a CellView of width 3500, and every row has height 500. A column
	 * that getNumberfmt gives a format gets number cells in that format; other columns get text
	 * label cells.
	 */
	private void downloadExcelData(HttpServletRequest request,
			HttpServletResponse response, Collection<DataColumn> cols,
			TempoDataGrid data, String fileName, OutputStream os)
			throws Exception {
		try {
			// 设置下载文件名称
			if (response != null) {
				response.setContentType("application/vnd.ms-excel");
				response.setHeader("Content-disposition", "attachment;filename="

				+ new String((fileName + ".xls").getBytes("utf-8"), "iso8859-1"));
			}
			request.setCharacterEncoding("UTF-8");
			WritableWorkbook book = null;
			book = Workbook.createWorkbook(os);
			WritableSheet sheet = book.createSheet("Sheet1", 0);
			CellView cellView = new CellView();
			// 设置单元格的宽度
			cellView.setSize(3500);
			Iterator<DataColumn> colIte = cols.iterator();
			List<Map<String, Object>> colList = new ArrayList<Map<String, Object>>();
			int colIndex = 0;
			sheet.setRowView(0, 500, false);
			while (colIte.hasNext()) {
				DataColumn dataColumn = colIte.next();
				DownloadDataUtil.addLabelCell(dataColumn.getTitle(),
						colIndex++, 0, cellView, sheet);
				// Alias and number format are worked out once per column here, not once per cell
				// in the row loop.
				Map<String, Object> colObj = new HashMap<String, Object>();
				colObj.put("alias", dataColumn.getAlias());
				colObj.put("numberFmt", DownloadDataUtil.getNumberfmt(dataColumn));
				colList.add(colObj);
			}
			if (data != null && data.size() > 0) {
				for (int r = 0; r < data.size(); r++) {
					// The header takes sheet row 0, so data row r=0 is written at sheet row 1 and
					// r=9 at row 10.
					int rowIndex = r + 1;
					sheet.setRowView(rowIndex, 500, false);
					if (data.get(r) != null) {
						for (int l = 0; l < colList.size(); l++) {
							String alias = String.valueOf(colList.get(l).get(
									"alias"));
							if (colList.get(l).get("numberFmt") == null) {
								DownloadDataUtil.addLabelCell(((TreeMap) data.get(r)).get(alias),
										l, rowIndex, cellView, sheet);
							} else {
								WritableCellFormat numberFmt = (WritableCellFormat) colList
										.get(l).get("numberFmt");
								DownloadDataUtil.addNumberCell(((TreeMap) data.get(r))
										.get(alias), l, rowIndex, cellView,
										sheet, numberFmt);
							}
						}
					}
				}
			}
			// Nothing reaches os until write(), so it must come before close(); the finally block
			// then closes os.
			book.write();
			book.close();
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * 根据数据表格配置信息查询数据
	 * 
	 * @param tableInfo
	 *            表格配置定义信息
	 * @return
	 * @throws ODAException
	 */
	public TempoDataGrid getData(TableInfo tableInfo) throws ODAException {
		// Always page 1, with page size DOWNLOAD_MAX_DATA_NUM, so the result holds at most that
		// many rows.
		Map<String, Object> pager = new HashMap<String, Object>();
		pager.put("page", "1");
		pager.put("rows", DOWNLOAD_MAX_DATA_NUM);

		PageAble pa = PageAble.createPage(pager);
		Map<String, Object> res = dataViewService.tableDatas(tableInfo, pa);
		// Returns null when the query gives no result or no "rows" entry; both writers then emit
		// the header only.
		if (res != null && res.get("rows") != null) {
			return (TempoDataGrid) res.get("rows");
		}
		return null;
	}

	/**
	 * 根据数据表格信息拿到支持的字段数据
	 * 
	 * @param tableInfo
	 * @return
	 * @throws ODAException
	 */
	public Collection<DataColumn> getDataColumn(TableInfo tableInfo)
			throws ODAException {
		List<Map<String, Object>> metaColumns = dataViewService
				.tableColumns(tableInfo);
		Map<String, DataColumn> tableColumns = DataSourceUtils.transColumn(
				metaColumns, tableInfo.getName(), tableInfo.getSchema(),
				tableInfo.getCatalog(), tableInfo.getRuleId());
		// Returns the values of the map built by transColumn, so column order in the export
		// follows that map's iteration order.
		return tableColumns.values();

	}

	/**
	 * 根据request构建TableInfo 以便从后台数据中进行对数据的获取
	 */
	public TableInfo readTableInfo(HttpServletRequest request) {
		// Each field is copied as-is; an absent parameter leaves that field null.
		TableInfo info = new TableInfo();
		info.setDsId(request.getParameter("dsId"));
		info.setName(request.getParameter("tableName"));
		info.setType(request.getParameter("type"));
		info.setSchema(request.getParameter("schema"));
		info.setCatalog(request.getParameter("catalog"));
		info.setRuleId(request.getParameter("ruleId"));
		info.setSql(request.getParameter("sql"));
		info.setOriginName(request.getParameter("originName"));
		info.setRuleType(request.getParameter("ruleType"));
		return info;
	}

	public TableInfo readTableInfoByMap(Map<String, Object> params) {
		TableInfo info = new TableInfo();
		// dsId, tableName and type go through String.valueOf, so an absent key becomes the text
		// "null". The optional keys below are set only when present.
		info.setDsId(String.valueOf(params.get("dsId")));
		info.setName(String.valueOf(params.get("tableName")));
		info.setType(String.valueOf(params.get("type")));
		if (params.get("schema") != null) {
			info.setSchema(params.get("schema").toString());
		}
		if (params.get("catalog") != null) {
			info.setCatalog(params.get("catalog").toString());
		}
		if (params.get("ruleId") != null) {
			info.setRuleId(params.get("ruleId").toString());
		}
		if (params.get("sql") != null) {

			info.setSql(params.get("sql").toString());
		}
		if (params.get("originName") != null) {

			info.setOriginName(params.get("originName").toString());
		}
		if (params.get("ruleType") != null) {

			info.setRuleType(params.get("ruleType").toString());
		}

		return info;
	}
	
	
	/**
	 * @Description:数据浏览在线和离线下载日志记录，其type在i18n表中设置
	 */
	public void noteLogDowloadSuccess(Boolean isOffline,String fileName,Boolean succeed){
		
		// Key built from both flags, for example offline plus failed gives
		// "dataview.offline_download_fail" with status "0", and online plus success gives
		// "dataview.download_success" with status "1".
		String i18nKey="download_";
		if(isOffline){
			i18nKey="offline_"+i18nKey;
		}
		String succeedStatus="1";
		if(succeed){
			i18nKey+="success";
		}else{
			i18nKey+="fail";
			succeedStatus="0";
		}
		// The localized message template gets the file name substituted in before logging.
		LogMessage logM = new LogMessage(Utils.replaceArray(I18nUtils.getSystemMessage("dataview."+i18nKey), new Object[]{fileName}),
				null, succeedStatus,
				"logmanagement.funcmodule_download_data", "0", 0);		
        LogServiceFacade.noteDataPortalLog(logM);
	}

	@Override
	public void saveOffLineFileInfo(OffLineFileBean fileInfo) {
		// Every saved file gets a permission row with permission "1" and hasApproved "0", meaning
		// it is not yet approved.
		OffLineFilePermissionBean permis = new OffLineFilePermissionBean();
		permis.setFileId(fileInfo.getId());
		permis.setId(UUID.randomUUID().toString());
		permis.setPermission("1");
		String userId = fileInfo.getUserId();
		permis.setUserId(userId);
		permis.setApplyTime(new Date());
		// The approval number is one above the current maximum; for example, a maximum of 7 gives
		// 8.
		permis.setApproveNum(fileBaseDao.getMaxApproveNum()+1);
		permis.setProjectName(I18nUtils.getMessage("dataview.my_data"));
		permis.setThemeName(I18nUtils.getMessage("dataview.my_data"));
		permis.setHasApproved("0");
		// The department name comes from the "DEPTNAME" entry of the info for this user and the
		// bean's theme id.
		Map<String,Object> currentInfo = fileBaseDao.getCurrentInfo(userId, fileInfo.getThemeId());
		permis.setDeptName(String.valueOf(currentInfo.get("DEPTNAME")));
		// The file record is saved before the permission row that refers to its id.
		fileBaseDao.saveFileInfo(fileInfo);
		fileBaseDao.saveFilePermission(permis);
	}
	
	public OffLineFileBean buildOfflineFileBean(HttpServletRequest request,String fileName,
			String fileType,String fileId,String tableName){
		OffLineFileBean fileInfo = new OffLineFileBean();
		fileInfo.setId(fileId);
		fileInfo.setFileName(fileName);
		HttpSession session = request.getSession();
		// Reads the logged-in user from the session attribute "userInfo", cast to User.
		Object obj = session.getAttribute("userInfo");
		User userInfo = (User) obj;
		String userId = userInfo.getId();
		fileInfo.setUserId(userId);
		// Mirrors the writer choice: "excel" gives ".xls" and anything else gives ".csv".
		if(fileType.equalsIgnoreCase("excel")) {
			fileInfo.setType(".xls");
		}else {
			fileInfo.setType(".csv");
		}
		// A fixed theme id, which saveOffLineFileInfo later passes to getCurrentInfo.
		fileInfo.setThemeId("MINE DATA");
		fileInfo.setTableName(tableName);
		return fileInfo;
	}

}

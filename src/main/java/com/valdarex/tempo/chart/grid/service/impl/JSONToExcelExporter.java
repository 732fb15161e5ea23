package com.valdarex.tempo.chart.grid.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.chart.grid.service.IDataExporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * 表格数据导出为 xls: 每次下载一个实例(在下载队列 QueueUtil 中排队). 数据按行写入当前工作簿的第一个 sheet,
 * 行数满 GridUtils 的上限时换一个新工作簿, 每个工作簿第一行为列名(colAliasName).
 * 在线下载的工作簿写在临时文件夹, 结束时打成 zip 下载; 离线下载写在 TEMPO_HOME/offlinedownload 下,
 * 一个工作簿时文件名为 fileId, 多个工作簿时放在名为 fileId 的文件夹中.
 */
public class JSONToExcelExporter implements IDataExporter<JSONArray> {
	private static final Logger LOGGER = Logger.getLogger(JSONToExcelExporter.class);

	private CellFormatService cellFormatService;
	private List<String> colAliasName;
	private Map<String, Object> measureFormatOpts;

	private WritableWorkbook book;
	private OutputStream os;
	/** 已建的工作簿文件, 按建立顺序 */
	private final List<File> files = new ArrayList<File>();
	/** 在线下载的临时文件夹 */
	private File tempDir;

	private JSONToExcelExporter() {
	}

	public static JSONToExcelExporter newInstance() {
		return new JSONToExcelExporter();
	}

	@Override
	public void createWb(HttpServletRequest request, HttpServletResponse response, boolean isOffline, String fileId) {
		try {
			File file = nextFile(isOffline, fileId);
			os = new FileOutputStream(file);
			files.add(file);
			book = Workbook.createWorkbook(os);
			WritableSheet sheet = book.createSheet("Sheet1", 0);
			if (getTitleNum() > 0) {
				for (int i = 0; i < colAliasName.size() && i < 256; i++) {
					sheet.addCell(new Label(i, 0, colAliasName.get(i)));
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("创建导出工作簿失败", e);
		}
	}

	private File nextFile(boolean isOffline, String fileId) throws IOException {
		int index = files.size() + 1;
		if (!isOffline) {
			if (tempDir == null) {
				tempDir = new File(System.getProperty("java.io.tmpdir"), "tempo-grid-" + UUID.randomUUID());
				tempDir.mkdirs();
			}
			return new File(tempDir, index + ".xls");
		}
		File folder = new File(PluginsEnvUtils.getTempoHome(), "offlinedownload");
		folder.mkdirs();
		File single = new File(folder, fileId);
		if (index == 1) {
			return single;
		}
		if (index == 2) {
			// 第二个工作簿: 第一个移入同名文件夹
			File first = new File(folder, fileId + ".1");
			Files.move(single.toPath(), first.toPath());
			single.mkdirs();
			Files.move(first.toPath(), new File(single, "1.xls").toPath());
			files.set(0, new File(single, "1.xls"));
		}
		return new File(single, index + ".xls");
	}

	public WritableWorkbook getBook() {
		return book;
	}

	/** 每个工作簿开头的标题行数 */
	public int getTitleNum() {
		return colAliasName == null || colAliasName.isEmpty() ? 0 : 1;
	}

	/** 写完并关闭当前工作簿及其文件, 之后 getBook() 为 null */
	public void writeAndCloseWbAndOs() {
		if (book == null) {
			return;
		}
		try {
			book.write();
			book.close();
		} catch (Exception e) {
			LOGGER.error("grid data export to excel error", e);
		} finally {
			book = null;
			try {
				os.close();
			} catch (IOException e) {
				LOGGER.error("grid data export to excel error", e);
			}
		}
	}

	@Override
	public void zipFileAndDownload(HttpServletRequest request, HttpServletResponse response) {
		if (files.isEmpty()) {
			createWb(request, response, false, null);
		}
		writeAndCloseWbAndOs();
		String name = request.getParameter("fileName");
		if (name == null || name.trim().isEmpty()) {
			name = "data";
		}
		try {
			response.setContentType("application/zip");
			response.setHeader("Content-disposition", "attachment;filename*=UTF-8''" + URLEncoder.encode(name, "UTF-8") + ".zip");
			ZipOutputStream zip = new ZipOutputStream(response.getOutputStream());
			for (int i = 0; i < files.size(); i++) {
				zip.putNextEntry(new ZipEntry(name + (files.size() > 1 ? "_" + (i + 1) : "") + ".xls"));
				Files.copy(files.get(i).toPath(), zip);
				zip.closeEntry();
			}
			zip.finish();
			response.flushBuffer();
		} catch (IOException e) {
			LOGGER.error("grid data download error", e);
		}
	}

	/** 删除在线下载的临时文件(离线下载的文件保留) */
	public void validAndDeleteTempFile() {
		writeAndCloseWbAndOs();
		if (tempDir != null) {
			FileUtils.deleteQuietly(tempDir);
			tempDir = null;
		}
	}

	public void setCellFormatService(CellFormatService cellFormatService) {
		this.cellFormatService = cellFormatService;
	}

	public void setColAliasName(List<String> colAliasName) {
		this.colAliasName = colAliasName;
	}

	public void setMeasureFormatOpts(Map<String, Object> measureFormatOpts) {
		this.measureFormatOpts = measureFormatOpts;
	}
}

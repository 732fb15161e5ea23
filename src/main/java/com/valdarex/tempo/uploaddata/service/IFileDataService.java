/*
 * Declares the operations for handling an uploaded file: resolving it into a result map, saving an
 * Excel upload into Hive under an HDFS file name, and rewriting it into a UTF-8 file. Results
 * travel as string-keyed maps.
 */
package com.valdarex.tempo.uploaddata.service;

import com.valdarex.tempo.designer.bi.datasource.exception.ExcelResolveException;
import com.valdarex.tempo.designer.bi.datasource.exception.FileTypeNotSupportedException;
import com.valdarex.tempo.designer.bi.datasource.model.excel.ExcelMetaData;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import org.apache.poi.openxml4j.exceptions.OpenXML4JException;
import org.springframework.web.multipart.MultipartFile;
import org.xml.sax.SAXException;

public interface IFileDataService {

	public Map<String, Object> resolveFile(Map<String, Object> param, MultipartFile fileItem)
			throws IOException, FileTypeNotSupportedException, ExcelResolveException;

	/**
	 * Callers must handle parsing failures (OpenXML4JException, SAXException) and SQLException,
	 * besides the I/O and file-format errors.
	 */
	public Map<String, Object> saveExcelFileToHive(String hdfsFileName, ExcelMetaData metaData, MultipartFile fileItem,
			String fileCode) throws IOException, FileTypeNotSupportedException, ExcelResolveException, SQLException,
					OpenXML4JException, SAXException;

	public void exchangeFileToUtf8File(File fileNewName, MultipartFile fileItem, Map<String, Object> param)
			throws IOException;
}

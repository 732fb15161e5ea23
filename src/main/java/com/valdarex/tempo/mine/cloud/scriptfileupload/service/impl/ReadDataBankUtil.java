package com.valdarex.tempo.mine.cloud.scriptfileupload.service.impl;

import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.mine.cloud.io.exampledata.service.impl.ExampleDataUtil;

import java.io.File;
import java.util.Map;

/**
 * Reading settings of a file uploaded to try a script node on. The file lies where the data bank's
 * upload puts it (TEMPO_HOME/appdata/minedatabank/themeId/flowId/fileId), and the upload's
 * parameters carry the same keys.
 */
public class ReadDataBankUtil {

	public static String getSeverFilePath(ReadDataParam rdp) {
		return PluginsEnvUtils.getTempoHome() + File.separator + "appdata" + File.separator + "minedatabank"
				+ File.separator + rdp.getThemeId() + File.separator + rdp.getFlowId() + File.separator + rdp.getFileId();
	}

	/** .txt and .csv files are read as delimited text. */
	public static Boolean isTxtFile(String fileName) {
		return ExampleDataUtil.isTxtFile(fileName);
	}

	public static Boolean isXlsxExcelFile(String fileName) {
		return ExampleDataUtil.isXlsxExcelFile(fileName);
	}

	/**
	 * Every key read here is required. splitCharParam is "comma", "semicolon", "space" or else tab.
	 * With isInCloud the server path stays unset.
	 */
	public static void setValueByParam(ReadDataParam rdp, Map<String, Object> params, boolean isInCloud) {
		rdp.setFileName(params.get("fileNameParam").toString());
		rdp.setWorkSheetName(params.get("workSheetNameParam").toString());
		rdp.setEncodeType(params.get("encodeTypeParam").toString());
		String splitChar = params.get("splitCharParam").toString();
		if (splitChar.equals("comma")) {
			splitChar = ",";
		} else if (splitChar.equals("semicolon")) {
			splitChar = ";";
		} else if (splitChar.equals("space")) {
			splitChar = " ";
		} else {
			splitChar = "\t";
		}
		rdp.setSplitChar(splitChar);
		rdp.setStartRow(Integer.parseInt(params.get("startRowParam").toString()));
		rdp.setStartCol(Integer.parseInt(params.get("startColParam").toString()));
		rdp.setFileId(params.get("fileIdParam").toString());
		rdp.setFlowId(params.get("flowId").toString());
		rdp.setThemeId(params.get("themeId").toString());
		if (!isInCloud) {
			rdp.setServerFilePath(getSeverFilePath(rdp));
		}
	}

	public static void closeAllStream(ReadDataParam rdp) {
		ExampleDataUtil.closeAllStream(rdp);
	}
}

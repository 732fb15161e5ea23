package com.valdarex.tempo.designer.bi.datasource.model.excel;

import java.io.Serializable;
import java.util.List;

/**
 * 上传的Excel文件：文件名、类型(xlsx)与各Sheet页的配置
 */
public class ExcelMetaData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String type;

	private List<SheetMetaData> sheetMetadatas;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public List<SheetMetaData> getSheetMetadatas() {
		return sheetMetadatas;
	}

	public void setSheetMetadatas(List<SheetMetaData> sheetMetadatas) {
		this.sheetMetadatas = sheetMetadatas;
	}
}

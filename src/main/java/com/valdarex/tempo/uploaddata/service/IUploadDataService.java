package com.valdarex.tempo.uploaddata.service;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.uploaddata.model.UploadDataRecord;

import java.util.Map;

/**
 * Read and delete operations on UploadDataRecord. Listing is paged through the given PageAble.
 */
public interface IUploadDataService {
	/**
	 * 列出所有上传数据的记录信息.
	 * 
	 * @param queryParams
	 * @param pager
	 * @return
	 */
	GridView listRecord(Map<String, Object> queryParams, PageAble pager);
	/**
	 * 删除记录
	 * @param id
	 * @return
	 */
	public int removeRecordById(String id);
	/**
	 * 通过id查询上传记录
	 * @param id
	 * @return
	 */
	public UploadDataRecord findRecordById(String id);
}

package com.valdarex.tempo.uploaddata.dao;

import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.uploaddata.model.UploadDataRecord;

import java.util.Map;

public interface IUploadDataDao {

	/**
	 * 列出所有指定数据源的上传历史记录，并关联相应的数据源信息
	 * @param param 参数map
	 * @param pager 分页
	 * @return GridView
	 */
	public GridView listRecord(Map<String, Object> param, PageAble pager);
	
	/**
	 * 根据id获取上传记录
	 * @param id 记录id
	 * @return UploadDataRecord
	 */
	public UploadDataRecord findRecordById(String id);
	
	/**
	 * 根据id删除上传记录
	 * @param id 记录id
	 * @return 已删除数量
	 */
	public int removeRecordById(String id);
	
	/**
	 * 保存某一条上传记录
	 * @param record 上传记录
	 * @return 主键
	 */
	public Object saveRecord(UploadDataRecord record);

}

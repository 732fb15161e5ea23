package com.valdarex.tempo.pa.mail.msg.dao;

import com.valdarex.tempo.pa.mail.model.MsgRecords;

import java.util.List;

/**
 * Data access for MsgRecords, the per-table update info identified by data source, schema and
 * table name.
 */
public interface ITableMsgDao {

	/** 
	 * @Description: 查询所有表信息  
	 * @return: 表信息
	 */
	public List<MsgRecords> queryAllMsg();
	
	
	/** 
	 * @Description: 查询表信息是否存在
	 * @param msg
	 * @return: String     0:不存在  1：存在
	 */
	public String isExist(MsgRecords msg);
	
	
	/** 
	 * @Description: 保存表信息 
	 * @param msg
	 * @return: boolean
	 */
	public boolean save(MsgRecords msg);
	
	/** 
	 * @Description: 更新表信息
	 * @param msg
	 * @return: boolean
	 */
	public boolean update(MsgRecords msg);
	
	/**
	 * 查询所有有更新频率的表信息
	 * @return
	 */
	public List<MsgRecords> queryAllUsedMsg();
}

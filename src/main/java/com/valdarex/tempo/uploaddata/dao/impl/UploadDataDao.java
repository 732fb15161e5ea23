/*
 * Builds HQL for upload history records and runs it through the shared IBaseDao. listRecord joins
 * each record to its data source by code and to its author by id. It appends optional filters with
 * positional parameters added in the same order as their placeholders, and sorts newest first. The
 * other methods bind a single id.
 */
package com.valdarex.tempo.uploaddata.dao.impl;

import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.jpa.web.GridView;
import com.valdarex.tempo.jpa.web.PageAble;
import com.valdarex.tempo.uploaddata.dao.IUploadDataDao;
import com.valdarex.tempo.uploaddata.model.UploadDataRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * 上传数据的dao
 */
@Repository
public class UploadDataDao implements IUploadDataDao {

	/**
	 * The constructor expression fills UploadDataRecord with the data source name and author name
	 * from the join; the trailing space lets the conditions below be appended directly.
	 */
	private static String list_record_sql = "select new UploadDataRecord(udr.id, udr.dsId, dm.name, udr.source, udr.tableName, udr.uploadTime, "
			                              + "udr.authorId, ou.name, udr.type, udr.localFilePath) from UploadDataRecord udr, DataSourceModel dm, OrgUser ou where "
			                              + "udr.dsId = dm.code and udr.authorId = ou.id ";
	
	private static String find_record_sql = "from UploadDataRecord WHERE id = ?";
	
	private static String delete_record_sql = "delete UploadDataRecord WHERE id = ?";
	
	@Autowired
	private IBaseDao<UploadDataRecord, String> baseDao;

	@Override
	public GridView listRecord(Map<String, Object> param, PageAble pager) {
		List<Object> params = new ArrayList<Object>();
		
		String newHQL = list_record_sql;
		
		String dsId = (String) param.get("dsId");
		if(dsId != null) {
			params.add(dsId);
			newHQL += "and udr.dsId = ? ";
		}

		String searchWord = (String) param.get("searchWord");
		if(searchWord != null && !searchWord.isEmpty()) {
			newHQL += " and (";
			// One pattern is bound three times, once per placeholder: searchWord sales gives
			// %sales%, matched against table name, source and type.
			String likeText = "%" + searchWord + "%";
			params.add(likeText);
			newHQL += "udr.tableName like ? ";
			
			newHQL += " or ";
			params.add(likeText);
			newHQL += "udr.source like ? ";
			
			newHQL += " or ";
			params.add(likeText);
			newHQL += "udr.type like ? ";
			
			newHQL += ") ";
		}
		
		newHQL += "order by udr.uploadTime desc";
		// Without a pager the first page of 20 rows is returned.
		return baseDao.list(newHQL, params.toArray(), pager == null ? PageAble.createPage(1, 20) : pager);
	}
	
	@Override
	public int removeRecordById(String id) {
		// Returns the number of rows the HQL delete removed.
		return baseDao.delete(delete_record_sql, new String[] {id});
	}

	@Override
	public UploadDataRecord findRecordById(String id) {
		return baseDao.get(find_record_sql, new String[] {id});
	}

	@Override
	public Object saveRecord(UploadDataRecord record) {
		return baseDao.save(record);
	}

}

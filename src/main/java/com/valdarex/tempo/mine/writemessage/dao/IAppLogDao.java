/*
 * Contract for inserting, rewriting and fetching AppLog rows, with logs looked up by execution id.
 */
package com.valdarex.tempo.mine.writemessage.dao;

import com.valdarex.tempo.mine.writemessage.model.AppLog;

import java.util.List;

public interface IAppLogDao {
	public boolean saveAppLog(AppLog appLog);

	public List<AppLog> listAppLog(String string);

	public boolean updateAppLog(AppLog appLog);
}

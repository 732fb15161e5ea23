/*
 * Read-only pass-through to IMineProcessDao for execution logs, execution status and unfinished
 * applications. Each method returns the DAO result as is, and the param map is passed on
 * unchanged, so its expected keys are set by the DAO.
 */
package com.valdarex.tempo.designer.mine.service.impl;

import com.valdarex.tempo.designer.mine.dao.IMineProcessDao;
import com.valdarex.tempo.designer.mine.service.IMineProcessService;
import com.valdarex.tempo.mine.writemessage.model.AppInfo;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MineProcessService implements IMineProcessService {

	@Autowired
	private IMineProcessDao mineProcess;

	@Override
	public String getExecuteLog(Map<String, String> param) {
		return mineProcess.getExecuteLog(param);
	}

	@Override
	public AppInfo getExecuteStatus(Map<String, String> param) {
		return mineProcess.getExecuteStatus(param);
	}

	@Override
	public List<String> getUnfinishedApp() {
		return mineProcess.getUnfinishedApp();
	}
}

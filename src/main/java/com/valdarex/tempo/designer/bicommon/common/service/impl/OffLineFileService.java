package com.valdarex.tempo.designer.bicommon.common.service.impl;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.designer.bicommon.common.dao.IOffLineFileDao;
import com.valdarex.tempo.designer.bicommon.common.service.IOffLineFileService;
import com.valdarex.tempo.designer.bicommon.utils.ZipUtils;
import com.valdarex.tempo.user.model.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 离线文件在 TEMPO_HOME/offlinedownload 下. 审批开关 tempo_approve_switch 为 true 时, 用户只能下载已批准的文件.
 */
@Service
public class OffLineFileService implements IOffLineFileService {

	@Autowired
	private IOffLineFileDao offLineFileDao;

	@Override
	public File getFileById(String id) {
		File folder = new File(PluginsEnvUtils.getTempoHome(), "offlinedownload");
		if (id == null || id.contains("/") || id.contains("\\") || id.contains("..")) {
			return null;
		}
		File file = new File(folder, id);
		if (!file.exists()) {
			return null;
		}
		if (!file.isDirectory()) {
			return file;
		}
		try {
			ZipUtils.zip(file.getPath(), folder.getPath(), id + ".zip");
		} catch (IOException e) {
			throw new IllegalStateException("压缩离线文件失败: " + id, e);
		}
		return new File(folder, id + ".zip");
	}

	@Override
	public List<Map<String, Object>> getFileInfo4Download(HttpServletRequest request) {
		Object user = request.getSession().getAttribute("userInfo");
		if (!(user instanceof User)) {
			return new ArrayList<Map<String, Object>>();
		}
		boolean approve = "true".equals(LoadProperties.getPro("tempo_approve_switch"));
		return offLineFileDao.listUserFiles(((User) user).getId(), approve);
	}

	@Override
	public List<Map<String, Object>> getNeededApprovedFileList(Map<String, Object> params, int start, int end) {
		return offLineFileDao.listWaitingApprovals(start, end);
	}

	@Override
	public int getNeededApprovedFileListCount(Map<String, Object> params) {
		return offLineFileDao.countWaitingApprovals();
	}

	@Override
	public void saveApproveInfo(String disAllows, String allowsId) {
		offLineFileDao.updateApproved(ids(allowsId), "1");
		offLineFileDao.updateApproved(ids(disAllows), "2");
	}

	private static List<String> ids(String joined) {
		List<String> ids = new ArrayList<String>();
		for (String id : StringUtils.split(joined == null ? "" : joined, ',')) {
			if (!id.trim().isEmpty()) {
				ids.add(id.trim());
			}
		}
		return ids;
	}
}

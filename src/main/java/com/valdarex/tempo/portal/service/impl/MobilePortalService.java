package com.valdarex.tempo.portal.service.impl;

import com.valdarex.tempo.datasource.model.achieveclassify.dao.IAchieveFolder;
import com.valdarex.tempo.datasource.model.achieveclassify.model.AchieveFolder;
import com.valdarex.tempo.portal.dao.IMobilePortalDao;
import com.valdarex.tempo.portal.model.PortalModel;
import com.valdarex.tempo.portal.service.IMobilePortalService;
import com.valdarex.tempo.user.model.User;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("mobilePortalService")
public class MobilePortalService implements IMobilePortalService {

	@Autowired
	private IAchieveFolder achieveFolder;

	@Autowired
	private IMobilePortalDao mobilePortalDao;

	@Override
	public List<PortalModel> listAllFolders(String tenantId) {
		List<PortalModel> folders = new ArrayList<PortalModel>();
		for (AchieveFolder folder : achieveFolder.queryAllFolder(tenantId)) {
			PortalModel model = new PortalModel();
			model.setId(folder.getId());
			model.setName(folder.getName());
			model.setType("folder");
			model.setFolderId(String.valueOf(folder.getPid()));
			model.setSort(folder.getSort());
			folders.add(model);
		}
		return folders;
	}

	@Override
	public List<PortalModel> listFolderByPid(String pid, String tenantId) {
		List<PortalModel> folders = new ArrayList<PortalModel>();
		for (PortalModel folder : listAllFolders(tenantId)) {
			if (folder.getFolderId().equals(pid)) {
				folders.add(folder);
			}
		}
		return folders;
	}

	@Override
	public String getFolderName(String id) {
		AchieveFolder folder = findFolder(id);
		return folder == null ? null : folder.getName();
	}

	@Override
	public AchieveFolder getParentFolderById(String id) {
		AchieveFolder folder = findFolder(id);
		return folder == null ? null : findFolder(String.valueOf(folder.getPid()));
	}

	@Override
	public List<PortalModel> listAllAchieveByUser(User user, String orgId) {
		return mobilePortalDao.listAllAchieveByUser(user, orgId);
	}

	private AchieveFolder findFolder(String id) {
		for (AchieveFolder folder : achieveFolder.queryAllFolder(null)) {
			if (folder.getId().equals(id)) {
				return folder;
			}
		}
		return null;
	}
}

/*
 * A thin service over the mining-model DAO. Most methods pass their arguments on unchanged and
 * return the DAO's result, so the query and persistence rules live in IMineExecuteDao. The only
 * reshaping is in listModelType, which turns model rows into tree nodes, and in saveModel, which
 * turns a row count into a boolean.
 */
package com.valdarex.tempo.designer.mine.service.impl;

import com.valdarex.tempo.designer.mine.dao.IMineExecuteDao;
import com.valdarex.tempo.designer.mine.model.ModelInfo;
import com.valdarex.tempo.designer.mine.service.IMineExecuteService;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.web.TreeNodeView;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("mineExecuteService")
public class MineExecuteService implements IMineExecuteService {

	/**
	 * Spring injects this DAO, and every method here depends on it.
	 */
	@Autowired
	private IMineExecuteDao mineExecuteDao;

	@Override
	public List<TreeNodeView> listModelType(List<String> types) {
		// Each ModelInfo becomes one node. Its id and pid give the tree its parent links, its name
		// is the label, and the whole ModelInfo is attached as data so callers can read it from a
		// selected node. Node order follows the DAO's list.
		List<ModelInfo> lm=mineExecuteDao.listModelType(types);
		List<TreeNodeView> lz = new ArrayList<TreeNodeView>();
		for(ModelInfo m:lm){
			TreeNodeView z = new TreeNodeView();
			z.setId(m.getId());
			z.setpId(m.getPid());
			z.setName(m.getName());
			z.setData(m);
			lz.add(z);
		}
		return lz;
	}
	
	@Override
	public List<ModelInfo> listModelIds(List<String> modelIds){
		return mineExecuteDao.listModelIds(modelIds);
	}

	@Override
	public List<ModelInfo> listModelInfo(String analyseId,String sheetId) {
		List<ModelInfo> lmi=mineExecuteDao.listModelInfo(analyseId,sheetId);
		return lmi;
	}

	@Override
	public List<TempoResource> listResourceInfo(String analyseId, String flowId) {
		return mineExecuteDao.listResourceInfo(analyseId,flowId);
	}

	@Override
	public boolean saveModel(ModelInfo m) {
		// The DAO returns an affected-row count. Any positive count means success, and 0 gives
		// false.
		return mineExecuteDao.saveModel(m)>0;
	}

	@Override
	public void clearInsight(String analyseId, String flowId) {
		// Removal of the insight records for this analysis and flow is left to the DAO's
		// deteleInsight.
		mineExecuteDao.deteleInsight(analyseId, flowId);
	}

	@Override
	public List<ModelInfo> listModelInfo(String analyseId) {
		return mineExecuteDao.listModelInfo(analyseId);
	}
	
	@Override
	public ModelInfo listModelInfoById(String id) {
		return mineExecuteDao.listModelInfoById(id);
	}

	@Override
	public void deleteModel(String pid, String producerNodeId, String name,String createTime) {
		mineExecuteDao.deleteModel(pid,producerNodeId, name, createTime);
		
	}

	@Override
	public void saveModelVersionBackupInfo(String id,
			String versionBackupInfo) {
		mineExecuteDao.saveModelVersionBackupInfo(id, versionBackupInfo);		
	}

	@Override
	public void saveModelDescript(String id, String descript) {
		mineExecuteDao.saveModelDescript(id, descript);	
	}

	@Override
	public void saveModelName(String id, String name) {
		mineExecuteDao.saveModelName(id, name);	
		
	}

	@Override
	public void saveModelDescriptVersion(String id,
			String descript,String versionId,String modelInfo) {
		mineExecuteDao.saveModelDescriptVersion(id,descript, versionId, modelInfo);	
	}
}

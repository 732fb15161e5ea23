/*
 * Stores and queries ModelInfo records for analyses, looks up TempoResource flows and deletes
 * InsightInfo rows, through two injected generic DAOs. saveModel is the central writer: it copies
 * the incoming model and, on an Oracle dialect, writes the model content in a second step through
 * updateModelInfo. The single-field setters and saveModelDescriptVersion first load the model with
 * listModelInfoById. That method returns null unless exactly one row matches, so their ids must
 * resolve to exactly one record.
 */
package com.valdarex.tempo.designer.mine.dao.impl;

import com.valdarex.tempo.designer.mine.dao.IMineExecuteDao;
import com.valdarex.tempo.designer.mine.model.ModelInfo;
import com.valdarex.tempo.jpa.dao.IBaseDao;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.utils.IDGenerator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class MineExecuteDao implements IMineExecuteDao {

    Logger log = Logger.getLogger(MineExecuteDao.class);

    /**
     * 根据模型类型获取模型
     */
    private static final String QUERY_MODEL_TYPE = "from ModelInfo where type in(?)";

    private static final String QUERY_MODEL_BY_ANALYSEID_PID_PRODUCERID_MODELNAME = "from ModelInfo where analyse_id = ? and pid = ? and producernode_id = ? and name = ?";

    private static final String DELETE_MODEL_BYCREATETIME = "delete from ModelInfo where pid = ? and producernode_id = ? and name = ? and createtime = ?";

    /**
     * 根据analyseId获取模型
     */
    private static final String QUERY_MODEL_BYANALYSEID = "from ModelInfo where analyse_id = ?";

    /**
     * 根据id获取模型
     */
    private static final String QUERY_MODEL_BYID = "from ModelInfo where id = ?";

    /**
     * 根据sheetId获取模型
     */
    private static final String QUERY_MODEL_BY_ANALYSEID_SHEETID = "from ModelInfo where analyse_id = ? and pid = ?";

    /**
     * 根据flowId获取资源信息
     */
    private static final String QUERY_FLOWNAME_BYANALYSEIDANDFLOWID = "from TempoResource where parentId = ? and id = ?";

    /**
     * Binds pid first and analyseId second; deteleInsight fills pid with flowId.
     */
    private static final String DELETE_INSIGHT_SQL = "delete from InsightInfo where pid = ? and analyseId = ?";
    /**
     * 根据modelId列表获取模型
     */
    private static final String QUERY_MODELINFO_BYMODELID = "from ModelInfo where modelId in(:inList0) ";

    @Autowired
    private IBaseDao<ModelInfo, Long> basedao;

    @Autowired
    private IBaseDao<TempoResource, Long> resourceBasedao;

    @Override
    public List<ModelInfo> listModelType(List<String> types) {
        // The list becomes an array so that listIn receives one parameter value per type.
        Object[] params = types.toArray();
        List<ModelInfo> ls = this.basedao.listIn(QUERY_MODEL_TYPE, params);
        return ls;
    }

    @Override
    public List<ModelInfo> listModelIds(List<String> modelIds) {
        // The whole modelIds list is passed as one value for the named :inList0 placeholder.
        List<ModelInfo> rs = this.basedao.list(QUERY_MODELINFO_BYMODELID, new Object[] { modelIds });
        return rs;
    }

    @Override
    public List<ModelInfo> listModelInfo(String analyseId) {
        List<ModelInfo> ls = this.basedao.listIn(QUERY_MODEL_BYANALYSEID, new Object[] { analyseId });
        return ls;
    }

    @Override
    public ModelInfo listModelInfoById(String id) {
        List<ModelInfo> ls = this.basedao.listIn(QUERY_MODEL_BYID, new Object[] { id });
        // Null both for no match and for duplicates: two rows with the same id give size 2, and
        // the result is null.
        if (ls.size() == 1) {
            return ls.get(0);
        }
        return null;
    }

    @Override
    public List<TempoResource> listResourceInfo(String analyseId, String flowId) {
        // Order matters: analyseId binds to parentId and flowId to id.
        List<String> list = new ArrayList<String>();
        list.add(analyseId);
        list.add(flowId);
        Object[] params = list.toArray();
        List<TempoResource> ls = this.resourceBasedao.listIn(QUERY_FLOWNAME_BYANALYSEIDANDFLOWID, params);
        return ls;
    }

    @Override
    public int saveModel(ModelInfo model) {
        try {
            // The argument itself is never passed to basedao; since the constructor takes no id,
            // the id is copied across separately.
            ModelInfo copy = new ModelInfo(model.getType(), model.getPid(), model.getProducerNodeId(), model.getModelId(), model.getName(), model.getEvaluation(), model.getModelInfo(), model.getPath(),
                            model.getDescription(), model.getAnalyseId(), model.getCreateTime(), model.getSaveMaxNum());
            copy.setId(model.getId());
            // Oracle下先保存不含模型内容的记录，再单独更新模型内容
            if (this.basedao.getDialectString().toLowerCase().indexOf("oracle") > -1) {
                copy.setModelInfo(null);
                this.basedao.save(copy);
                // The content is put back on the copy so that updateModelInfo, which writes only
                // that column matched by id, can store it.
                copy.setModelInfo(model.getModelInfo());
                this.updateModelInfo(copy);
            } else {
                this.basedao.save(copy);
            }
            // Returns 1 on success and 0 on any exception. The exception is logged and not
            // rethrown.
            return 1;
        } catch (Exception e) {
            this.log.error("保存模型失败", e);
            return 0;
        }

    }

    @Override
    public void deteleInsight(String analyseId, String flowId) {
        // Arguments are passed in the query's order, not the signature's: flowId fills pid and
        // analyseId fills analyseId.
        int count = this.basedao.delete(DELETE_INSIGHT_SQL, new Object[] { flowId, analyseId });
        if (this.log.isInfoEnabled()) {
            this.log.info("删除洞察数据条数：" + count);
        }
    }

    @Override
    public List<ModelInfo> listModelInfo(String analyseId, String sheetId) {
        return this.basedao.list(QUERY_MODEL_BY_ANALYSEID_SHEETID, new Object[] { analyseId, sheetId });
    }

    @Override
    public void deleteModel(String pid, String producerNodeId, String name, String createTime) {
        // Only rows that match all four values are deleted, and the deleted count is discarded.
        this.basedao.delete(DELETE_MODEL_BYCREATETIME, new Object[] { pid, producerNodeId, name, createTime });
    }

    @Override
    public void saveModelVersionBackupInfo(String id, String versionBackupInfo) {
        // Loads the model, changes one field, then saveOrUpdate writes the whole entity; an id
        // that does not resolve to exactly one row gives null and a NullPointerException here, and
        // the same holds for the two setters below.
        ModelInfo modelInfo = this.listModelInfoById(id);
        modelInfo.setVersionBackupInfo(versionBackupInfo);
        this.basedao.saveOrUpdate(modelInfo);
    }
    
    @Override
    public void saveModelDescript(String id, String descript) {
        ModelInfo modelInfo = this.listModelInfoById(id);
        modelInfo.setDescription(descript);
        this.basedao.saveOrUpdate(modelInfo);
    }

    @Override
    public void saveModelName(String id, String name) {
        ModelInfo modelInfo = this.listModelInfoById(id);
        modelInfo.setName(name);
        this.basedao.saveOrUpdate(modelInfo);
    }
    @Override
    public void updateModelInfo(ModelInfo modelInfo) {
        // Changes only the modelInfo column of the row with this id; the argument's other fields
        // are ignored.
        String sql="update ModelInfo set modelInfo = ? where id = ?";
        this.basedao.update(sql,new Object[]{modelInfo.getModelInfo(),modelInfo.getId()});
    }

    @Override
    public void saveModelDescriptVersion(String id, String descript, String versionId, String modelInfo) {
        // The clone carries every field of the stored model; id, description, content, modelId and
        // createTime are then replaced, and a fresh UUID makes it a separate record.
        ModelInfo copy = this.listModelInfoById(id).clone();
        copy.setId(IDGenerator.getUUID());
        copy.setDescription(descript);
        copy.setModelInfo(modelInfo);
        // 覆盖模型id
        String oldModelId = copy.getModelId();
        // Keeps everything up to and including the last underscore and appends versionId: "m_1"
        // with versionId "2" becomes "m_2". Without an underscore, lastIndexOf gives -1, the
        // prefix is empty and modelId becomes versionId alone.
        String modelId = oldModelId.substring(0, oldModelId.lastIndexOf("_") + 1) + versionId;
        copy.setModelId(modelId);
        // The timestamp is formatted in the JVM's default time zone.
        copy.setCreateTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        // A 0 result from saveModel means the save failed and is raised to the caller.
        if (this.saveModel(copy) == 0) {
            throw new IllegalStateException("Saving model version failed: " + modelId);
        }
    }

}

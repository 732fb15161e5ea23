/*
 * Spring MVC controller under the "mineExecute" path whose POST endpoints mostly hand their input
 * to IMineExecuteService for model trees, model lists and resource names. listModelInfoLibray
 * merges the service's stored models for an analysis with TensorFlow models found on HDFS under a
 * configured root plus the analysis id, building each ModelInfo's description and modelInfo JSON
 * by hand. listWoeModelInfo keeps only stored models produced by a "woe" node whose woe.model file
 * exists locally or on HDFS. saveModel and createHiveHbase first pass request parameters through
 * MeritKeyUtils.decodeParamsWithPriKey; saveModel then persists a ModelInfo under a new UUID, and
 * createHiveHbase drops and recreates a table over a JDBC connection built from a registered data
 * source.
 */
package com.valdarex.tempo.designer.mine.controller;

import com.valdarex.tempo.annotation.RequestJsonParam;
import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.base.util.KerberosUtil;
import com.valdarex.tempo.datasource.adapter.DsAdapterFactory;
import com.valdarex.tempo.datasource.adapter.IDsAdapter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.service.IDataSourceService;
import com.valdarex.tempo.designer.mine.model.ModelInfo;
import com.valdarex.tempo.designer.mine.service.IMineExecuteService;
import com.valdarex.tempo.mine.base.utils.MeritKeyUtils;
import com.valdarex.tempo.mine.operator.utils.HdfsUtil;
import com.valdarex.tempo.resource.model.TempoResource;
import com.valdarex.tempo.utils.BeanToMapUtil;
import com.valdarex.tempo.utils.IDGenerator;
import com.valdarex.tempo.utils.MD5;
import com.valdarex.tempo.web.TreeNodeView;

import java.beans.IntrospectionException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("mineExecute")
public class MineExecuteController {

    /**
     * Backs every listing endpoint and saveModel; listModelInfoLibray appends to the list its
     * listModelInfo returns.
     */
    @Autowired
    private IMineExecuteService mineExecuteService;

    /**
     * Used only by createHiveHbase, to look up a data source's URL and type by id.
     */
    @Autowired
    private IDataSourceService dataSourceService;

    @RequestMapping(value = "/listModelType", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public List<TreeNodeView> listModelType(@RequestJsonParam List<String> types) {
        return mineExecuteService.listModelType(types);
    }

    @RequestMapping(value = "/listModelIds", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public List<ModelInfo> listModelIds(@RequestJsonParam List<String> modelIds) {
        return mineExecuteService.listModelIds(modelIds);
    }


    @RequestMapping(value = "/listModelInfo", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public List<ModelInfo> listModelInfo(@RequestParam String analyseId) {
        return mineExecuteService.listModelInfo(analyseId);
    }

    /**
     * 产生线性代数流程模型库数据，tensorflow类型
     * @param analyseId 线性代数流程id
     * @return List<ModelInfo>
     */
    @RequestMapping(value = "/listModelInfoLibray", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public List<ModelInfo> listModelInfoLibray(@RequestParam String analyseId) {
        Map<String, String> properties = LoadProperties.getProp();
        // Both paths fall back to these literal defaults when LoadProperties has no such key; each
        // analysis has its own folder under the model path.
        String tensorflowModelPath = MapUtils.getString(properties, "tempo_mine_tensorflow_model_path", "/user/valdarex/tempo/mine/tensorflowmodel");
        String tensorflowCodePath = MapUtils.getString(properties, "tempo_mine_tensorflow_code_path", "hdfs:///user/hadoop");
        List<Map<String, Object>> res = new ArrayList<>();
        // With the default root and analyseId "a1", this gives
        // /user/valdarex/tempo/mine/tensorflowmodel/a1 on a host whose separator is "/".
        String modelparentPath = tensorflowModelPath + File.separator + analyseId;
        // An IOException while checking or listing is only printed; res then stays empty and the
        // endpoint returns just the stored models.
        try {
            if (HdfsUtil.pathIsExist(modelparentPath)) {
                res = HdfsUtil.listTensorFlowModelFiles(modelparentPath, tensorflowCodePath, false);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Stored models come first in the result, and HDFS models are appended after them.
        List<ModelInfo> modelInfo = mineExecuteService.listModelInfo(analyseId);
        for (Map<String, Object> map : res) {
            ModelInfo m = new ModelInfo();
            // Each map from listTensorFlowModelFiles needs path, createTime, name, text and
            // descPath; a missing key gives null, and toString then throws NullPointerException.
            String path = map.get("path").toString();
            String createTime = map.get("createTime").toString();
            String name = map.get("name").toString();
            String text = map.get("text").toString();
            String descPath = map.get("descPath").toString();

            m.setAnalyseId(analyseId);
            m.setCreateTime(createTime);
            m.setName(name);
            // The id comes from MD5.get of the model name rather than from IDGenerator as in
            // saveModel.
            m.setId(MD5.get(name));
            m.setType("tensorflow");

            // The description is a three-element JSON array with the text in the middle slot, e.g.
            // text "my model" gives ["","my model",""].
            List<String> descList = new ArrayList<String>();
            descList.add("");
            descList.add(text);
            descList.add("");
            m.setDescription(JSONArray.fromObject(descList).toString());

            // producerNodeTypeId and producerNodeCategory are written both at the top level and
            // inside insightInfo; listWoeModelInfo reads the top-level producerNodeTypeId from
            // JSON of this shape.
            Map<String, Object> modelInfoMap = new HashMap<>();
            Map<String, Object> insightInfoMap = new HashMap<>();
            insightInfoMap.put("producerNodeTypeId", "tensorflow");
            insightInfoMap.put("producerNodeCategory", "tensorflow");
            modelInfoMap.put("insightInfo", insightInfoMap);
            modelInfoMap.put("modelSaveRootPath", path);
            modelInfoMap.put("descPath", descPath);
            modelInfoMap.put("producerNodeTypeId", "tensorflow");
            modelInfoMap.put("producerNodeCategory", "tensorflow");

            m.setModelInfo(JSONObject.fromObject(modelInfoMap).toString());
            modelInfo.add(m);
        }
        return modelInfo;
    }

    /**
     * 加载WOE模型信息
     * @param analyseId 当前流程ID
     *
     */
    @RequestMapping(value = "/listWoeModelInfo",method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public Map<String,String> listWoeModelInfo(@RequestParam String analyseId)throws IOException{
        // Maps model name to save root; a later model with the same name overwrites the earlier
        // entry.
        Map<String,String> map=new HashMap<>();
        String producerNodeTypeId;
        List<ModelInfo> ModelInfoList = mineExecuteService.listModelInfo(analyseId);
        for(ModelInfo modelInfo:ModelInfoList){
            String modelInfoStr=modelInfo.getModelInfo();
            JSONObject modelInfoObj=JSONObject.fromObject(modelInfoStr);
            // Models whose JSON lacks producerNodeTypeId are skipped without error.
            if(modelInfoObj.has("producerNodeTypeId")){
                producerNodeTypeId=modelInfoObj.get("producerNodeTypeId").toString();
                if(producerNodeTypeId.equals("woe")){
                    String modelName=modelInfo.getName();
                    String modelSaveRootPath=modelInfoObj.get("modelSaveRootPath").toString();
                    String modelPath=modelSaveRootPath+ File.separator+"woe.model";
                    File modelFile=new File(modelPath);
                    // The local file is checked first, and HdfsUtil.pathIsExist runs only if it is
                    // absent; an IOException from HDFS propagates out of the endpoint.
                    if(modelFile.exists()||HdfsUtil.pathIsExist(modelPath)){
                        map.put(modelName,modelSaveRootPath);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 通过资源id，获取流名
     *
     * @param analyseId
     * @param flowId
     * @return
     */
    @RequestMapping(value = "/getFlowNameByResource", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public String getFlowNameByResource(@RequestParam String analyseId, @RequestParam String flowId) {
        List<TempoResource> list = mineExecuteService.listResourceInfo(analyseId, flowId);
        // Only the first matching resource's name is used; an empty result yields "" rather than
        // null.
        if (list.size() > 0) {
            String flowName = list.get(0).getName();
            return flowName;
        }
        return "";
    }

    @RequestMapping(value = "/saveModel", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public boolean saveModel(@RequestParam Map<String, Object> paramsMap) {
        ModelInfo m = null;
        // The parameters are replaced by their decoded form before binding, so ModelInfo is built
        // from the decoded values.
        paramsMap = MeritKeyUtils.decodeParamsWithPriKey(paramsMap);
        try {
            m = (ModelInfo)BeanToMapUtil.convertMap2Bean(ModelInfo.class, paramsMap);
            // Any id the client supplied is overwritten with a fresh UUID, so each call hands the
            // service a new id.
            m.setId(IDGenerator.getUUID());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IntrospectionException e) {
            e.printStackTrace();
        }
        // Any reflection failure during conversion leaves m null, so the method returns false
        // without calling the service.
        if (m == null) {
            return false;
        }
        return mineExecuteService.saveModel(m);
    }


    /**
     * 创建对应的hbase表
     *
     * @param paramsMap
     * @return
     */
    @RequestMapping(value = "/hiveddl", method = org.springframework.web.bind.annotation.RequestMethod.POST)
    @ResponseBody
    public boolean createHiveHbase(@RequestParam Map paramsMap) {
        paramsMap = MeritKeyUtils.decodeParamsWithPriKey(paramsMap);
        // Returns false unless datasourceid, sql and tableName are all non-blank.
        if (paramsMap != null) {
            String datasourceid = MapUtils.getString(paramsMap, "datasourceid");
            String sql = MapUtils.getString(paramsMap, "sql");
            String tableName = MapUtils.getString(paramsMap, "tableName");
            if (StringUtils.isNotBlank(datasourceid) && StringUtils.isNotBlank(sql) && StringUtils.isNotBlank(tableName)) {
                DataSourceModel dataSource = dataSourceService.getDataSourceById(datasourceid);
                IDsAdapter dsAdapter = DsAdapterFactory.getDsAdapter(dataSource.getType());
                String url = dataSource.getUrl();
                try {
                    // A missing driver class is only printed; getConnection then throws
                    // SQLException, and so returns false, unless another registered driver accepts
                    // the URL.
                    Class.forName(dsAdapter.getDriver());
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    try {
                        // A Kerberos login failure is only printed, and the connection is still
                        // attempted.
                        KerberosUtil.loginHive(null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try (Connection conn = DriverManager.getConnection(url)) {
                        if (conn == null) {
                            return false;
                        }
                        try (Statement st = conn.createStatement()) {
                            // The name is quoted the way the create statement of the write-Hive operator quotes it.
                            String dropTableSql = "drop table `" + tableName.replace("`", "``") + "`";
                            // The drop runs before the caller's sql, so the table is recreated by
                            // it; because they run in order, a drop that throws stops sql from
                            // running and the method returns false.
                            st.execute(dropTableSql);
                            st.execute(sql);
                            st.close();
                        }
                        conn.close();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    return false;
                }
                // True means the connection opened and both statements ran without SQLException.
                return true;
            }

        }

        return false;

    }
}

/*
 * Runs a subclass's clustering step on the dataset from port "exa" and records its cluster column.
 * execute builds a VectorSupport from all non-regular columns, converts the data with getDf, runs
 * doExecute, cleans the result with cleanDf, then appends an INT "prediction" attribute to the
 * input meta before the dataset goes to port "exa". extactParam gives subclasses the feature names
 * in column order, expanding vector columns.
 */
package com.valdarex.tempo.mine.cloud.clustering.behavior;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.datameta.Attribute;
import com.valdarex.tempo.mine.operator.datameta.Meta;
import com.valdarex.tempo.mine.operator.datameta.MineDataSet;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;
import com.valdarex.tempo.mine.operator.insight.InsightData;
import com.valdarex.tempo.mine.operator.vectorutils.VectorSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.spark.sql.Dataset;

/**
 * 数据挖掘 预测节点
 */
public abstract class ClusteringBehavior extends AutoBehavior {
    private static final long serialVersionUID = 1L;
    /**
     * Rebuilt per execute call so doExecute works with the instance built from this run's
     * metadata.
     */
    protected VectorSupport vectorSupport;


    @SuppressWarnings("rawtypes")
    public void execute(Execution execution) throws Exception {
        // 获取输入数据
        MineDataSet mDset = (MineDataSet) this.getInPortValue("exa");

        vectorSupport = new VectorSupport(getUsedColsMeta(mDset.getMeta()));
        Dataset dataset = (Dataset) mDset.getData();
        Dataset df = vectorSupport.getDf(dataset);

        // The converted frame must be on mDset before doExecute, since subclasses read their input
        // from the dataset.
        mDset.setData(df);

        doExecute(execution);

        mDset.setData(vectorSupport.cleanDf((Dataset) mDset.getData()));

        Meta meta = mDset.getMeta();
        // The attribute is added without checking the frame's columns, at an index equal to the
        // current attribute count, e.g. 4 existing attributes give index 4.
        meta.addAttributeWithIndex(new Attribute("prediction", "prediction", "INT", "regular", meta.getAttributes().size()));
        mDset.setMeta(meta);
        // 输出数据
        this.setOutPortValue("exa", mDset);
    }



    protected abstract void doExecute(Execution execution);


    public void generateResultInsightSummay(Execution execution, InsightData nodeInsight,
            String portCode) {
        // Does nothing here, so no result summary is produced unless a subclass overrides it.
        return;
    }

    /**
     * 获取输入参数判断中使用的 col
     * 
     * @param sourceMeta
     * @return
     */
    public Meta getUsedColsMeta(Meta sourceMeta) {
        if ((sourceMeta != null) && (sourceMeta.getAttributes().size() > 0)) {
            Meta meta = new Meta();
            Map<String, Attribute> sourceAttrs = sourceMeta.getAttributes();
            Map<String, Attribute> attrs = new HashMap();
            meta.setAttributes(attrs);

            Set<String> keySet = sourceAttrs.keySet();
            for (String key : keySet) {
                Attribute attr = sourceAttrs.get(key);
                // Keeps every role other than "regular", including label, id and prediction; the
                // constant-first equals also keeps attributes with a null role.
                if (!"regular".equals(attr.getRole())) {
                    attrs.put(key, attr);
                }
            }

            return meta;

        }
        return null;
    }

    /**
     * 获取参与模型训练的列
     * 
     * @param mDset
     * @return
     */
    protected List<String> extactParam(MineDataSet mDset) {
        // Needs non-empty metadata, since the filtered meta is dereferenced directly.
        Map<String, Attribute> metas = getUsedColsMeta(mDset.getMeta()).getAttributes();
        List<String> features = new ArrayList();
        Dataset df = (Dataset) mDset.getData();
        Set<String> keySet = metas.keySet();
        for (String key : df.columns()) {
            if (keySet.contains(key)) {
                Attribute attr = metas.get(key);

                // 离散化列
                if ("TEMPO_VECTOR".equals(attr.getType())) {
                    Meta meta = attr.getTempoVectorMeta();
                    Map<String, Attribute> vectorAttrs = meta.getAttributes();
                    Set<String> vectorKeySet = vectorAttrs.keySet();
                    for (String vectorkey : vectorKeySet) {
                        Attribute vectorAttr = vectorAttrs.get(vectorkey);
                        features.add(vectorAttr.getName());
                    }
                } else {
                    features.add(attr.getName());
                }
            }
        }
        return features;
    }

    /**
     * 解析聚类结果
     * 
     * @param data
     * @param processInsightData
     */
    public void generateClusterResultProcessInsightData(Map<String, Object> data, Map<String, Object> processInsightData) {}
}

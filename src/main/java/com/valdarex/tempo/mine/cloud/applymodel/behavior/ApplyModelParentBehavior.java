/*
 * Wraps a subclass's model-application step around a vector conversion of its input. execute reads
 * the MineDataSet from port "unl" and builds a VectorSupport from the columns whose role is
 * prediction or label. It converts the data with getDf, runs doExecute, converts the result with
 * cleanDf and writes the same MineDataSet back to port "unl". getFeature and getLabel let
 * subclasses pick model columns by role from the dataset's metadata.
 */
package com.valdarex.tempo.mine.cloud.applymodel.behavior;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.datameta.Attribute;
import com.valdarex.tempo.mine.operator.datameta.Meta;
import com.valdarex.tempo.mine.operator.datameta.MineDataSet;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;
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
public abstract class ApplyModelParentBehavior extends AutoBehavior {
    private static final long serialVersionUID = 1L;
    /**
     * Rebuilt on every execute call from that run's metadata; subclasses can reach this same
     * instance from doExecute.
     */
    protected VectorSupport vectorSupport;


    @SuppressWarnings("rawtypes")
    public void execute(Execution execution) throws Exception {
        // 获取输入数据
        MineDataSet mDset = (MineDataSet) this.getInPortValue("unl");

        vectorSupport = new VectorSupport(getUsedColsMeta(mDset.getMeta()));
        Dataset dataset = (Dataset) mDset.getData();
        Dataset df = vectorSupport.getDf(dataset);

        // The converted frame must be stored on mDset before doExecute, because subclasses read
        // their input from the dataset rather than from a parameter.
        mDset.setData(df);

        doExecute(execution);

        // cleanDf runs on whatever frame doExecute left on mDset, not on the frame built above.
        mDset.setData(vectorSupport.cleanDf((Dataset) mDset.getData()));
        // 输出数据
        this.setOutPortValue("unl", mDset);
    }



    protected abstract void doExecute(Execution execution) throws Exception;


    /**
     * 获取输入参数判断中使用的 col
     * 
     * @param sourceMeta
     * @return
     */
    public Meta getUsedColsMeta(Meta sourceMeta) {
        // Returns null for a null or attribute-less meta; getFeature and getLabel call
        // getAttributes on the result directly, so they need a non-empty meta.
        if ((sourceMeta != null) && (sourceMeta.getAttributes().size() > 0)) {
            Meta meta = new Meta();
            Map<String, Attribute> sourceAttrs = sourceMeta.getAttributes();
            Map<String, Attribute> attrs = new HashMap();
            meta.setAttributes(attrs);

            Set<String> keySet = sourceAttrs.keySet();
            for (String key : keySet) {
                Attribute attr = sourceAttrs.get(key);

                // Keeps only prediction and label roles under their original keys, e.g. {a:
                // prediction, b: regular, c: label} gives {a, c}; getRole must be non-null here.
                if (attr.getRole().equals("prediction") || attr.getRole().equals("label")) {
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
    protected List<String> getFeature(MineDataSet mDset) {
        // Feature order follows HashMap key iteration of the filtered meta, not the dataset's
        // column order.
        Map<String, Attribute> metas = getUsedColsMeta(mDset.getMeta()).getAttributes();
        List<String> features = new ArrayList();
        Set<String> keySet = metas.keySet();
        for (String key : keySet) {
            Attribute attr = metas.get(key);
            if (attr.getRole().equals("prediction")) {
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
     * 获取模型训练的label列名
     * 
     * @param mDset
     * @return
     */
    protected String getLabel(MineDataSet mDset) {
        Map<String, Attribute> metas = getUsedColsMeta(mDset.getMeta()).getAttributes();
        Set<String> keySet = metas.keySet();
        // Returns "" when there is no non-vector label column; with several, the first in hash
        // iteration order wins.
        String label = "";
        for (String key : keySet) {
            Attribute attr = metas.get(key);
            if (attr.getRole().equals("label") && !attr.getType().equals("TEMPO_VECTOR")) {
                label = attr.getName();
                break;
            }
        }
        return label;
    }

}

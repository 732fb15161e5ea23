/*
 * Runs a subclass's classification step on the dataset from port "exa" and records metadata for
 * the columns it adds. execute snapshots the original column names, converts the data through a
 * VectorSupport built from prediction/label columns, runs doExecute, then cleans the frame with
 * cleanDf. Every column present afterwards but absent from the snapshot gets a new Attribute
 * appended to the input meta before the dataset goes to port "exa". getFeature, getLabel and
 * getIdColName let subclasses pick columns by role.
 */
package com.valdarex.tempo.mine.cloud.classification.behavior;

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
public abstract class ClassificationBehavior extends AutoBehavior {
    private static final long serialVersionUID = 1L;
    /**
     * Replaced on each execute call and shared with doExecute so subclasses use the instance built
     * from this run's metadata.
     */
    protected VectorSupport vectorSupport;


    @SuppressWarnings("rawtypes")
    public void execute(Execution execution) throws Exception {
        // 获取输入数据
        MineDataSet mDset = (MineDataSet) this.getInPortValue("exa");

        vectorSupport = new VectorSupport(getUsedColsMeta(mDset.getMeta()));
        Dataset dataset = (Dataset) mDset.getData();
        // Column names are captured before getDf, so later any column missing from this list
        // counts as added by the conversion, doExecute or cleanDf.
        String[] oriColumns = dataset.columns();
        ArrayList<String> oriColumnArr = new ArrayList<>();
        for (int i = 0; i < oriColumns.length; i++) {
            oriColumnArr.add(oriColumns[i]);
        }
        Dataset df = vectorSupport.getDf(dataset);

        // 处理元数据
        Meta meta = mDset.getMeta();
        mDset.setData(df);

        // doExecute reads and replaces the data on mDset, which is why the converted frame is
        // stored first.
        doExecute(execution);

        mDset.setData(vectorSupport.cleanDf((Dataset) mDset.getData()));

        Dataset dfa = (Dataset) mDset.getData();
        dfa.printSchema();
        int count = 0;
        String[] newColumns = ((Dataset) mDset.getData()).columns();
        // New attributes are numbered after the original columns, e.g. 5 original columns and 2
        // new ones give indices 5 and 6.
        int index = oriColumnArr.size();
        // 为新增的输出列补充元数据
        for (int i = 0; i < newColumns.length; i++) {
            String column = newColumns[i];
            if (oriColumnArr.contains(column)) {
                continue;
            }
            String role = "regular";
            String name = column;
            String label = column;
            Attribute attri = null;
            // Branch order matters and contains is case-sensitive: "prediction" or "probability"
            // anywhere gives STRING, a "featureoutput" prefix not yet in meta gives STRING,
            // anything else is DOUBLE with SILENT output; e.g. "rawPrediction" matches neither
            // substring and becomes DOUBLE.
            if (column.contains("prediction")) {
                attri = new Attribute(name, label, "STRING", role, index);
            } else if (column.contains("probability")) {
                attri = new Attribute(name, label, "STRING", role, index);
            } else if (column.startsWith("featureoutput") && mDset.getMeta().getAttribute(column) == null) { // tempo_vector
                attri = new Attribute(name, label, "STRING", role, index);
            } else {
                attri = new Attribute(name, label, "DOUBLE", role, index);
                attri.setOutPutType(Attribute.OutputType.SILENT);
            }
            // meta is the same object returned by mDset.getMeta(), so the input metadata is
            // changed in place and setMeta stores that object again.
            meta.addAttribute(attri);
            index++;
        }

        mDset.setMeta(meta);
        // 输出数据
        this.setOutPortValue("exa", mDset);
    }



    protected abstract void doExecute(Execution execution) throws Exception;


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
        Map<String, Attribute> metas = getUsedColsMeta(mDset.getMeta()).getAttributes();
        Dataset df = (Dataset) mDset.getData();
        List<String> features = new ArrayList();
        Set<String> keySet = metas.keySet();
        // Walking df.columns() keeps features in the dataset's column order and skips metadata
        // entries with no column in the current frame.
        for (String key : df.columns()) {
            if (keySet.contains(key)) {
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
        // Returns null when no non-vector label column exists.
        Map<String, Attribute> metas = getUsedColsMeta(mDset.getMeta()).getAttributes();
        Set<String> keySet = metas.keySet();
        String label = null;
        for (String key : keySet) {
            Attribute attr = metas.get(key);
            // With several label columns, the first in hash iteration order wins; vector-typed
            // labels are skipped.
            if (attr.getRole().equals("label") && !attr.getType().equals("TEMPO_VECTOR")) {
                label = attr.getName();
                break;
            }
        }
        return label;
    }
    
    /**
     * 获取标识列名
     * 
     * @param mDset
     * @return
     */
    protected String getIdColName(MineDataSet mDset) {
        // Searches the full metadata, not the prediction/label subset, and returns "" when no
        // attribute has role "id".
        Map<String, Attribute> metas = mDset.getMeta().getAttributes();
        Set<String> keySet = metas.keySet();
        String idColName = "";
        for (String key : keySet) {
            Attribute attr = metas.get(key);
            if (attr.getRole().equals("id")) {
                idColName = attr.getName();
                break;
            }
        }
        return idColName;
    }

}

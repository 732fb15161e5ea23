package com.valdarex.tempo.mine.cloud.clustering.utils.model;

import com.valdarex.tempo.exception.MineException;
import com.valdarex.tempo.mine.operator.datameta.ModelData;

import java.util.HashMap;
import java.util.Iterator;

import net.sf.json.JSONObject;

/**
 * 聚类模型的附加数据：每个类别的样本数，随模型保存与读取
 */
public class ClusterModelData extends ModelData {
    private static final long serialVersionUID = 1L;

    /** cluster id -> number of rows */
    private HashMap<String, String> class2Num = new HashMap<String, String>();

    public HashMap<String, String> getClass2Num() {
        return class2Num;
    }

    public void setClass2Num(HashMap<String, String> class2Num) {
        this.class2Num = class2Num;
    }

    /**
     * Reads back the JSON that the model writer made of this bean, e.g. {"class2Num":{"0":"12"}}.
     */
    @Override
    public void fromJson(String json) throws MineException {
        HashMap<String, String> counts = new HashMap<String, String>();
        JSONObject object = JSONObject.fromObject(json);
        if (object.has("class2Num")) {
            JSONObject map = object.getJSONObject("class2Num");
            Iterator<?> keys = map.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                counts.put(key, map.getString(key));
            }
        }
        this.class2Num = counts;
    }
}

/*
 * Maps dataset error codes to fixed English messages in a map filled once by a static block, and
 * only DATASET-A000 has an entry.
 */
package com.valdarex.tempo.exception.mine.dataset;

import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 数据集error定义类
 *
 */
public class DataSetExceptionCodeDefs {

    public final static String DATASET_EXCEPTION_PREFIX = "DATASET-";

    // 空数据集
    public final static String DATASET_A000 = "DATASET-A000";

    private static Map<String, String> codeMessageDef = new HashMap<String, String>();
    static {
        codeMessageDef.put(DATASET_A000,"The dataset is empty.");
    }

    /**
     * Any code that is not registered, including the bare prefix, gives null.
     */
    public static String getMessageByCode(String code){
        return codeMessageDef.get(code);
    }
}

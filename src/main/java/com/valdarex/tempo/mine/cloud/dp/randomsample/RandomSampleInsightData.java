/*
 * Mutable holder of sampling settings on top of the inherited insight data: field names, two type
 * strings, a size and a seed, each with a plain getter and setter and no checks.
 */
package com.valdarex.tempo.mine.cloud.dp.randomsample;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

import java.util.ArrayList;

public class RandomSampleInsightData extends PreprocessInsightData {

    /**
     * Fixed stream identifier; changing it makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -6313986208235248533L;

    /**
     * The list is kept by reference, not copied, so later changes to the caller's list show
     * through; it is null until set.
     */
    private ArrayList<String> filedNameList;
    private String sampleType;// 采样类型
    /**
     * Both meanings share one long, so a proportion must be stored as a whole number.
     */
    private long sampleSize;// 样本数量或者分层中按比例采样的比例
    private long randomSeed;// 随机种子
    private String  sizeType;

    public RandomSampleInsightData() {
        super();
    }

    /**
     * Only the parent gets the port; the sampling fields keep null and 0.
     */
    public RandomSampleInsightData(String inPort) {
        super(inPort);
    }

    public ArrayList<String> getFiledNameList() {
        return filedNameList;
    }

    public void setFiledNameList(ArrayList<String> filedNameList) {
        this.filedNameList = filedNameList;
    }

    public String getSampleType() {
        return sampleType;
    }

    public void setSampleType(String sampleType) {
        this.sampleType = sampleType;
    }

    public long getSampleSize() {
        return sampleSize;
    }

    public void setSampleSize(long sampleSize) {
        this.sampleSize = sampleSize;
    }

    public long getRandomSeed() {
        return randomSeed;
    }

    public void setRandomSeed(long randomSeed) {
        this.randomSeed = randomSeed;
    }

    public String getSizeType() {
        return sizeType;
    }

    public void setSizeType(String sizeType) {
        this.sizeType = sizeType;
    }
}

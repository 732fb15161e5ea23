package com.valdarex.tempo.mine.cloud.dp.randomsplitdataset;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;
import java.util.ArrayList;

/**
 * 随机拆分数据集的节点洞察：各数据集预览、行数与拆分比例
 */
public class RandomsplitDataSetInsightData extends PreprocessInsightData {
    private static final long serialVersionUID = 1L;
    private ArrayList<ArrayList<String>> oriDataSets;
    private ArrayList<ArrayList<String>> trainDataSets;
    private ArrayList<ArrayList<String>> testDataSets;
    private ArrayList<ArrayList<String>> validationDataSets;
    private long oriDataSetsLength;
    private long trainDataSetsLength;
    private long testDataSetsLength;
    private long validationDataSetsLength;
    private int selectSplitNum;
    private ArrayList<String> splitProportions;

    public RandomsplitDataSetInsightData() {
        super();
    }

    public RandomsplitDataSetInsightData(String port) {
        super(port);
    }

    public ArrayList<ArrayList<String>> getOriDataSets() {
        return oriDataSets;
    }

    public void setOriDataSets(ArrayList<ArrayList<String>> oriDataSets) {
        this.oriDataSets = oriDataSets;
    }

    public ArrayList<ArrayList<String>> getTrainDataSets() {
        return trainDataSets;
    }

    public void setTrainDataSets(ArrayList<ArrayList<String>> trainDataSets) {
        this.trainDataSets = trainDataSets;
    }

    public ArrayList<ArrayList<String>> getTestDataSets() {
        return testDataSets;
    }

    public void setTestDataSets(ArrayList<ArrayList<String>> testDataSets) {
        this.testDataSets = testDataSets;
    }

    public ArrayList<ArrayList<String>> getValidationDataSets() {
        return validationDataSets;
    }

    public void setValidationDataSets(ArrayList<ArrayList<String>> validationDataSets) {
        this.validationDataSets = validationDataSets;
    }

    public long getOriDataSetsLength() {
        return oriDataSetsLength;
    }

    public void setOriDataSetsLength(long oriDataSetsLength) {
        this.oriDataSetsLength = oriDataSetsLength;
    }

    public long getTrainDataSetsLength() {
        return trainDataSetsLength;
    }

    public void setTrainDataSetsLength(long trainDataSetsLength) {
        this.trainDataSetsLength = trainDataSetsLength;
    }

    public long getTestDataSetsLength() {
        return testDataSetsLength;
    }

    public void setTestDataSetsLength(long testDataSetsLength) {
        this.testDataSetsLength = testDataSetsLength;
    }

    public long getValidationDataSetsLength() {
        return validationDataSetsLength;
    }

    public void setValidationDataSetsLength(long validationDataSetsLength) {
        this.validationDataSetsLength = validationDataSetsLength;
    }

    public int getSelectSplitNum() {
        return selectSplitNum;
    }

    public void setSelectSplitNum(int selectSplitNum) {
        this.selectSplitNum = selectSplitNum;
    }

    public ArrayList<String> getSplitProportions() {
        return splitProportions;
    }

    public void setSplitProportions(ArrayList<String> splitProportions) {
        this.splitProportions = splitProportions;
    }
}

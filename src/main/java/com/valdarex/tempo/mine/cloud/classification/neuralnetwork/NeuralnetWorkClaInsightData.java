/*
 * Holds a neural-network classifier's result on top of the shared classification insight data:
 * hidden-layer sizes, the label and target value lists, a flat weight list, and per-name weight
 * matrices and thresholds. Its members are plain accessors and constructors with no logic linking
 * the fields.
 */
package com.valdarex.tempo.mine.cloud.classification.neuralnetwork;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.ArrayList;
import java.util.HashMap;

public class NeuralnetWorkClaInsightData extends ClassificationInsightData {
	/**
	 * 隐层数及每层神经元个数Layer
	 */
    private ArrayList<Integer> lay;
    /**
     * label值数组
     */
    private ArrayList<String> outputLabelArr;
    /**
     * target值数组
     */
    private ArrayList<String> inputLabelArr;
    /**
     * 权重值
     */
    private ArrayList<Double> weight;
    /**
     * 输入层到隐含层、隐含层到隐含层、隐层到输出层的权重，按名称存储
     */
    private HashMap<String,ArrayList<ArrayList<Double>>> weightMap;
    /**
     * 各层的阈值，按名称存储
     */
    private HashMap<String,ArrayList<Double>> thetaMap;

    public ArrayList<Integer> getLay() {
        return lay;
    }

    public void setLay(ArrayList<Integer> lay) {
        this.lay = lay;
    }

    public ArrayList<String> getOutputLabelArr() {
        return outputLabelArr;
    }

    public void setOutputLabelArr(ArrayList<String> outputLabelArr) {
        this.outputLabelArr = outputLabelArr;
    }

    public ArrayList<String> getInputLabelArr() {
        return inputLabelArr;
    }

    public void setInputLabelArr(ArrayList<String> inputLabelArr) {
        this.inputLabelArr = inputLabelArr;
    }

    public ArrayList<Double> getWeight() {
        return weight;
    }

    public void setWeight(ArrayList<Double> weight) {
        this.weight = weight;
    }
    /**
     * Leaves every field null until its setter is called.
     */
    public NeuralnetWorkClaInsightData() {

    }

    /**
     * Passes the port through to the superclass constructor only.
     */
    public NeuralnetWorkClaInsightData(String port) {
        super(port);
    }
	/**
	 * 得到权重值
	 */
		public HashMap<String,ArrayList<ArrayList<Double>>> getWeightMap()
		{
			// Returns the stored map itself, so a caller's edits change this object's state.
			return weightMap;
		}

	    /**
	     * 设置权重值
	     */
		public void setWeightMap(HashMap<String, ? extends ArrayList<? extends ArrayList<?>>> weightMap)
		{
			// The wildcard map is cast unchecked, so elements that are not Double are kept as
			// given and only raise ClassCastException when later read as Double.
			this.weightMap = (HashMap<String,ArrayList<ArrayList<Double>>>) weightMap;
		}
		public HashMap<String,ArrayList<Double>> getThetaMap()
		{
			return thetaMap;
		}
		
		public void setThetaMap(HashMap<String, ? extends ArrayList<?>> thetaMap)
		{
			// Same unchecked cast as the weight map; element types are not checked here.
			this.thetaMap = (HashMap<String,ArrayList<Double>>) thetaMap;
		}

		

}

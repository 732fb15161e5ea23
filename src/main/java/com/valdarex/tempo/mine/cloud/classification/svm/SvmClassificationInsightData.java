/*
 * Holds SVM model results on top of the shared classification insight data: a three-level weight
 * list, a two-level intercept list and a map of string keys to lists, each stored and returned by
 * reference with no checks.
 */
package com.valdarex.tempo.mine.cloud.classification.svm;

import com.valdarex.tempo.mine.cloud.classification.Insight.ClassificationInsightData;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用于svm算法的insight数据
 */
public class SvmClassificationInsightData extends ClassificationInsightData {
    //系数矩阵
    private ArrayList<ArrayList<ArrayList<Double>>> weightsArray;

    //截距矩阵
    private ArrayList<ArrayList<Double>> interceptArray;

    private HashMap<String, ArrayList<Object>> weightMap;

    public SvmClassificationInsightData() {
    }

    public SvmClassificationInsightData(String port) {
        super(port);
    }

    public ArrayList<ArrayList<ArrayList<Double>>> getWeightsArray() {
        return weightsArray;
    }

    public void setWeightsArray(ArrayList<ArrayList<ArrayList<Double>>> weightsArray) {
        this.weightsArray = weightsArray;
    }

    public ArrayList<ArrayList<Double>> getInterceptArray() {
        return interceptArray;
    }

    public void setInterceptArray(ArrayList<ArrayList<Double>> interceptArray) {
        this.interceptArray = interceptArray;
    }

    public HashMap<String, ArrayList<Object>> getWeightMap() {
        return weightMap;
    }

    /**
     * Accepts values of any ArrayList subtype and element type, then keeps the same map through a
     * cast, so getWeightMap returns the caller's map typed with Object elements.
     */
    public void setWeightMap(HashMap<String, ? extends ArrayList<?>> weightMap) {
        this.weightMap = (HashMap<String, ArrayList<Object>>) weightMap;
    }
}

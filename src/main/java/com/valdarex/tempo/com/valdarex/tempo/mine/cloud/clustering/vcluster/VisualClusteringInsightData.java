/*
 * Extends clustering insight results with data for a 3D view: per-point visual info, the raw data
 * set as rows of strings, centers grouped under string keys, and feature names.
 * checkInsightInfoSize serializes the whole object, inherited properties included, to JSON with
 * json-lib. If that text exceeds the limit, it clears those four fields and records a marker that
 * getMsg returns. Call it after the setters have filled the data, since it measures what is held
 * at that moment.
 */
package com.valdarex.tempo.com.valdarex.tempo.mine.cloud.clustering.vcluster;

import com.valdarex.tempo.mine.cloud.clustering.insight.ClusteringInsightData;

import java.util.ArrayList;
import java.util.HashMap;

import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

public class VisualClusteringInsightData extends ClusteringInsightData{
	private ArrayList<HashMap<String, Object>> visual3dInfo;
	private ArrayList<ArrayList<String>> oriDataSet;
	private HashMap<String,ArrayList<HashMap<String,ArrayList<Double>>>> centers;

	public ArrayList<String> getFeatureNames() {
		return featureNames;
	}

	public void setFeatureNames(ArrayList<String> featureNames) {
		this.featureNames = featureNames;
	}

	private ArrayList<String> featureNames;
	
	public ArrayList<ArrayList<String>> getOriDataSet() {
		return oriDataSet;
	}

	public void setOriDataSet(ArrayList<ArrayList<String>> oriDataSet) {
		this.oriDataSet = oriDataSet;
	}

	public VisualClusteringInsightData() {

	}
	
	public VisualClusteringInsightData(String port) {
		super(port);
	}
	
	public ArrayList<HashMap<String, Object>> getVisual3dInfo() {
		return visual3dInfo;
	}

	public void setVisual3dInfo(ArrayList<HashMap<String, Object>> visual3dInfo) {
		this.visual3dInfo = visual3dInfo;
	}
	
	public HashMap<String,ArrayList<HashMap<String,ArrayList<Double>>>> getCenters() {
		return centers;
	}

	public void setCenters(HashMap<String,ArrayList<HashMap<String,ArrayList<Double>>>> centers) {
		this.centers = centers;
	}
	
	private String msg;
	public void checkInsightInfoSize() {
		JsonConfig conf = new JsonConfig();
        // Also serializes the properties json-lib leaves out by default, so the size check covers
        // the full bean.
        conf.setIgnoreDefaultExcludes(true);
        JSONObject jsonSrc = null;
        try{
        	jsonSrc = JSONObject.fromObject(this,conf);
        }catch(JSONException e){
        	// A NaN or infinite double anywhere in the data makes serialization fail; that case is
        	// rethrown with a localized message, and other failures keep only their original
        	// message.
        	if(e.getMessage().indexOf("JSON does not allow non-finite numbers")!=-1){
        		throw new JSONException("JSON不支持非有限数值，请检查数据！");
        	}else{
        		throw new JSONException(e.getMessage());
        	}
        	
        }
       
        // Drop the bulky visualization data when the serialized form exceeds 10 MB
        try{
        	// The limit is 10 * 1024 * 1024 = 10,485,760 bytes, counted in the platform default
        	// encoding, so non-ASCII text counts at its encoded size.
        	if(jsonSrc.toString().getBytes().length > 10 * 1024 * 1024){
        		msg="datatoolarge";
        		this.visual3dInfo = null;
    			this.oriDataSet = null;
    			this.centers = null;
    			this.featureNames=null;
        	}
        }catch(Exception e){
        	
        }
      
	}

	/**
	 * Returns "datatoolarge" after a check has cleared the data; otherwise null, because msg is
	 * set nowhere else.
	 */
	public String getMsg() {
		return msg;
		}
}

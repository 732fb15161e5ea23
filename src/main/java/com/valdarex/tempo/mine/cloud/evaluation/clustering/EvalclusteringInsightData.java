/*
 * Carries the results of a clustering evaluation as a plain value object on top of
 * EvalInsightData. Callers fill it through setters and read it back through getters, with no
 * checks, copying or derived values in between.
 */
package com.valdarex.tempo.mine.cloud.evaluation.clustering;

import com.valdarex.tempo.mine.operator.insight.EvalInsightData;

import java.util.List;
import java.util.Map;

public class EvalclusteringInsightData extends EvalInsightData {

	/**
	 * Fixed version id that Java serialization compares when reading a stored instance back.
	 */
	private static final long serialVersionUID = 4673209410154041953L;

    private String modelSetsName;

    private List<String> modelEvalTotalIndex;

    private List<String> eachmodelEvalIndex;

    private List<String> evalCoefficientSets;

    private Map<String,Double> name2ProfileCoef;

    private Map<String,String> algName2ResultData;

    private String bestModelLabel;

    public EvalclusteringInsightData() {

    }

    /**
     * Hands the port to the parent constructor, while the no-argument form leaves the parent in
     * its default state.
     */
    public EvalclusteringInsightData(String port) {
    	super(port);
    }

    /**
     * Reads the same field as getModelSetsName, so both getters return whatever setModelSetsName
     * last stored.
     */
    public String getModelSetName() {
        return modelSetsName;
    }

    public void setModelSetsName(String modelSetName) {
        this.modelSetsName = modelSetName;
    }

    public List<String> getModelEvalTotalIndex() {
        return modelEvalTotalIndex;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through the getter; null
     * is accepted as is.
     */
    public void setModelEvalTotalIndex(List<String> modelEvalTotalIndex) {
        this.modelEvalTotalIndex = modelEvalTotalIndex;
    }

    public List<String> getEachmodelEvalIndex() {
        return eachmodelEvalIndex;
    }

    public void setEachmodelEvalIndex(List<String> eachmodelEvalIndex) {
        this.eachmodelEvalIndex = eachmodelEvalIndex;
    }

    public List<String> getEvalCoefficientSets() {
        return evalCoefficientSets;
    }

    public void setEvalCoefficientSets(List<String> evalCoefficientSets) {
        this.evalCoefficientSets = evalCoefficientSets;
    }

    public String getModelSetsName() {
		return modelSetsName;
	}

	public Map<String, Double> getName2ProfileCoef() {
		return name2ProfileCoef;
	}

	/**
	 * Like the list setters, this stores the given map by reference, with null allowed.
	 */
	public void setName2ProfileCoef(Map<String, Double> name2ProfileCoef) {
		this.name2ProfileCoef = name2ProfileCoef;
	}

	public Map<String, String> getAlgName2ResultData() {
		return algName2ResultData;
	}

	public void setAlgName2ResultData(Map<String, String> algName2ResultData) {
		this.algName2ResultData = algName2ResultData;
	}

	public String getBestModelLabel() {
		return bestModelLabel;
	}

	public void setBestModelLabel(String bestModelLabel) {
		this.bestModelLabel = bestModelLabel;
	}

	@Override
	public String toString() {
		// Prints only the name and the three lists; the two maps and bestModelLabel are left out.
		return "EvalclusterInsightNode [modelSetsName=" + modelSetsName + ", modelEvalTotalIndex=" + modelEvalTotalIndex
				+ ", eachmodelEvalIndex=" + eachmodelEvalIndex + ", evalCoefficientSets=" + evalCoefficientSets + "]";
	}

}

/*
 * Carries three FactorData rows alongside whatever the superclass holds. They are filled through
 * plain setters and read back through getters, with no checks or copying in between.
 */
package com.valdarex.tempo.mine.cloud.statistics.anova;

import com.valdarex.tempo.mine.operator.insight.PreprocessInsightData;

public class AnovaInsightData extends PreprocessInsightData {
   
    private static final long serialVersionUID = -567105037477679463L;

    /**
     * All three rows stay null until their setters run, so readers must handle null.
     */
    private FactorData factorA;
    
    private FactorData error;
    
    private FactorData total;
    
    public AnovaInsightData() {
        super();
    }

    /**
     * Passes the port string straight to the superclass constructor.
     */
    public AnovaInsightData(String port) {
        super(port);
    }

    public FactorData getFactorA() {
        return factorA;
    }

    public void setFactorA(FactorData factorA) {
        this.factorA = factorA;
    }

    public FactorData getError() {
        return error;
    }

    public void setError(FactorData error) {
        this.error = error;
    }

    public FactorData getTotal() {
        return total;
    }

    public void setTotal(FactorData total) {
        this.total = total;
    }
    
    
}

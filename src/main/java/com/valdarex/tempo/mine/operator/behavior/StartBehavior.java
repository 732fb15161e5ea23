/*
 * Entry node of a subprocess: copies every input value of the execution to an output port of the
 * same name, so the next nodes receive it. A null input map stops the run with
 * IllegalArgumentException; an empty map passes nothing on.
 */
package com.valdarex.tempo.mine.operator.behavior;

import com.valdarex.tempo.mine.operator.Execution;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;
import com.valdarex.tempo.mine.operator.insight.InsightData;

import java.util.Map;
import java.util.Set;

/**
 * 节点开始执行入口
 *
 */
public class StartBehavior extends AutoBehavior {

    private static final long serialVersionUID = 5812509226416332512L;

    @Override
    public void execute(Execution execution) throws Exception {
        Map<String,Object> inputPortValues = execution.getInputPortValue();
        if(null != inputPortValues){
            Set<String> keyset = inputPortValues.keySet();
            for (String key : keyset) {
                setOutPortValue(key, inputPortValues.get(key));
            }
        }else{
            throw new IllegalArgumentException("subProcess has no inputData");
        }
    }

    @Override
    public boolean isExistNode() {
        return false;
    }

    @Override
    public InsightData generateDatasetInsight(Execution execution, String port) {
        return null;
    }
}

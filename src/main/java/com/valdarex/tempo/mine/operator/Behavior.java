/*
 * Defines the runtime logic contract for a process node: executeBehavior receives the Execution,
 * which gives the behaviour access to the current node, variables, port values and logging, and it
 * may throw any Exception. The constants are fully qualified class name strings for behaviour
 * implementations.
 */
package com.valdarex.tempo.mine.operator;

import java.io.Serializable;

/**
 * 结点行为接口 运行时刻结点的逻辑接口。
 *
 *
 */
public interface Behavior extends Serializable {
    /**
     * Each constant below is this prefix plus a simple class name, so editing the prefix changes
     * every one of them at once.
     */
    String CLASS_PATH                             = "com.valdarex.tempo.datamine.operator.behavior.";

    String PROCESS                                = CLASS_PATH + "ProcessBehavior";

    String GEN_CLASSFIER_DATA                     = CLASS_PATH + "GenerateTestDataBehavior";

    String GEN_REGRESSION_DATA                    = CLASS_PATH + "GenerateRegressionDataBehavior";

    String LOGISTIC_REGRESSION                    = CLASS_PATH + "LogisticRegressionBehavior";

    String END                                    = CLASS_PATH + "EndBehavior";

    String RENAME                                 = CLASS_PATH + "RenameBehavior";

    String APPLY_MODEL                            = CLASS_PATH + "ApplyModelBehavior";

    String SET_ROLE                               = CLASS_PATH + "SetRoleBehavior";

    String REDUCE_ATTRIBUTE                       = CLASS_PATH + "ReduceAttributeBehavior";

    String TYPE_CONVET                            = CLASS_PATH + "TypeCovertBehavior";

    String MISS_REPLACE                           = CLASS_PATH + "MissReplaceBehavior";

    String MULTICLASS_CLASSFICATION_EVALUATOR     = CLASS_PATH + "MulticlassClassificationEvaluatorBehavior";

    /**
     * Execute the current process node
     * 
     * @param execution
     * @throws Exception
     */
    void executeBehavior(Execution execution) throws Exception;
}

/*
 * Contract each fitting algorithm meets: a code string under which the factory registers it, and
 * fit, which turns a parameter model into a result or fails with UnivariateFitterException.
 */
package com.valdarex.tempo.chart.algorithm.fitter.service;

import com.valdarex.tempo.chart.algorithm.fitter.bean.UnivariateFitterParam;
import com.valdarex.tempo.chart.algorithm.fitter.bean.UnivariateFitterResult;
import com.valdarex.tempo.chart.algorithm.fitter.exception.UnivariateFitterException;

/**
 * @Description :一元拟合算法接口
 */
public interface IUnivariateFitter {
    
    /**
     * This is the factory's map key, so a later-loaded implementation with the same code replaces
     * the earlier one.
     */
    String getFitterCode();

    UnivariateFitterResult fit(UnivariateFitterParam model) throws UnivariateFitterException;
}

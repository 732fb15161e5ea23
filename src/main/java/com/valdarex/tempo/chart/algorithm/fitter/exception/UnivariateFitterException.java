/*
 * Checked exception carrying only a message, declared by fit and predict; LogarithmFitterImp
 * throws it when FitterUtils.checkValuesPositive rejects the x values.
 */
package com.valdarex.tempo.chart.algorithm.fitter.exception;

public class UnivariateFitterException extends Exception {
    private static final long serialVersionUID = 1L;

    public UnivariateFitterException(String message) {
        super(message);
    }
}

/*
 * Unchecked exception for this package: because it extends RuntimeException, methods may throw it
 * without declaring it, and every constructor hands its arguments unchanged to the matching
 * superclass constructor.
 */
package com.valdarex.tempo.mine.cloud.userdefined;

public class UserDefinedException extends RuntimeException {
    private static final long serialVersionUID = 5979560098392127455L;

    public UserDefinedException(){}

    public UserDefinedException(String msg) {super(msg);}

    public UserDefinedException(Throwable cause) {super(cause);}

    public UserDefinedException(String msg, Throwable cause) {super(msg, cause);}

    /**
     * Passing false for either flag turns off suppressed-exception tracking or stack trace capture
     * for this instance.
     */
    public UserDefinedException(String msg, Throwable cause,
                                boolean enableSuppression,
                                boolean writableStackTrace) {
        super(msg, cause, enableSuppression, writableStackTrace);
    }
}

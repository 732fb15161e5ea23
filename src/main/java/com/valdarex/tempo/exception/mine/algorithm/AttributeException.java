/*
 * An algorithm exception that also records the name of the attribute involved, in a
 * package-private field next to the message and code.
 */
package com.valdarex.tempo.exception.mine.algorithm;

public class AttributeException extends AlgorithmException{
    String attributeName;
    private static final long serialVersionUID = -366871501044257785L;
    public AttributeException(String message,String code,String attributeName) {
        super(message,code);
        this.attributeName=attributeName;
    }

}

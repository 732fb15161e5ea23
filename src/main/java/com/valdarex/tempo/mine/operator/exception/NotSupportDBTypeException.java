/*
 * MineException subtype for a database type; the constructor builds the message by appending the
 * given type to a fixed prefix.
 */
package com.valdarex.tempo.mine.operator.exception;

import com.valdarex.tempo.exception.MineException;

public class NotSupportDBTypeException extends MineException{

    public NotSupportDBTypeException(String dbType) {
        super("not suport DBType:"+dbType);
    }

    private static final long serialVersionUID = -884786698767589151L;

}

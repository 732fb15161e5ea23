/*
 * MineException subtype that carries a metaName beside its message; the constructor sets the name
 * and the setter can replace it later, so handlers read it through the getter.
 */
package com.valdarex.tempo.mine.operator.exception;

import com.valdarex.tempo.exception.MineException;

public class MetaNotFoundException extends MineException{

    String metaName;

    public String getMetaName() {
        return metaName;
    }

    public void setMetaName(String metaName) {
        this.metaName = metaName;
    }

    public MetaNotFoundException(String message,String metaName) {
        super(message);
        this.metaName = metaName;
    }

}

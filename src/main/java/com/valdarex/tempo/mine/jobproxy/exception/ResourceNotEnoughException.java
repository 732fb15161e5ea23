/*
 * Exception type that carries only a caller-supplied message, passed unchanged to its
 * MineException parent.
 */
package com.valdarex.tempo.mine.jobproxy.exception;

import com.valdarex.tempo.exception.MineException;

/**
 * 资源不足异常
 */
public class ResourceNotEnoughException extends MineException {

    private static final long serialVersionUID = 1L;

    public ResourceNotEnoughException(String mess) {
        super(mess);
    }
}

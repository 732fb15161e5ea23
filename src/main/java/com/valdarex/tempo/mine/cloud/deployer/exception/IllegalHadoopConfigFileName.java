/*
 * Defines a MineException subtype that carries only a message, used to signal an invalid Hadoop
 * configuration file name.
 */
package com.valdarex.tempo.mine.cloud.deployer.exception;

import com.valdarex.tempo.exception.MineException;

/**
 * hadoop 相关自定义异常
 */
public class IllegalHadoopConfigFileName extends MineException{
    private static final long serialVersionUID = 1583160244172815750L;

    public IllegalHadoopConfigFileName(String message) {
        super(message);
    }
}

/*
 * Raised by getLocalHadoopDir when the expected Hadoop subdirectory is absent or not a directory.
 */
package com.valdarex.tempo.mine.base.config;

import com.valdarex.tempo.exception.MineException;

/**
 * 服务器节点没有安装hadoop时的异常
 */
public class NoHadoopException extends MineException {
    private static final long serialVersionUID = 719436220150770794L;
    public NoHadoopException(String message){
        super(message);
    }
}

/*
 * A MineException subtype carrying only a caller-supplied message; none of these files throws it.
 */
package com.valdarex.tempo.mine.base.config;

import com.valdarex.tempo.exception.MineException;

public class LogsPathIsFileException extends MineException {

    public LogsPathIsFileException(String message) {
        super(message);
    }

    private static final long serialVersionUID = 1L;
}

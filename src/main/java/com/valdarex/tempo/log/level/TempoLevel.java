/*
 * Defines a log4j Level subclass whose public constructor lets callers create levels with any
 * rank, name and syslog value.
 */
package com.valdarex.tempo.log.level;

import org.apache.log4j.Level;

public class TempoLevel extends Level {
    private static final long serialVersionUID = 1L;
    public static final int TEMPO_LEVEL = 60000;
    public static final String TEMPO_LEVEL_NAME = "TEMPOMINELOG";

    public TempoLevel(int level, String levelStr, int syslogEquivalent) {
        super(level, levelStr, syslogEquivalent);
    }
}

/*
 * Defines a log4j Level subclass and the rank and name used for the mine-log level.
 */
package com.valdarex.tempo.log.level;

import org.apache.log4j.Level;

public class TempoMineLevel extends Level {
    private static final long serialVersionUID = 1L;
    /**
     * 25000 sits between log4j INFO (20000) and WARN (30000), so an INFO threshold passes it and a
     * WARN threshold drops it.
     */
    public static final int TEMPO_MINE_LEVEL = 25000;
    public static final String TEMPO_MINE_LEVEL_NAME = "TEMPOMINELOG";

    public TempoMineLevel(int level, String levelStr, int syslogEquivalent) {
        super(level, levelStr, syslogEquivalent);
    }
}

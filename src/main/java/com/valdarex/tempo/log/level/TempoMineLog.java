/*
 * Static helpers that log messages at three custom log4j levels, through either a shared class
 * logger or a logger the caller passes in. The levels are built once at class load and ranked just
 * above DEBUG, just above INFO, and between INFO and WARN.
 */
package com.valdarex.tempo.log.level;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TempoMineLog {

    /**
     * 10010 is above DEBUG's 10000 but below INFO's 20000, so an INFO-threshold logger drops these
     * messages.
     */
    private static final Level TEMPO_MINE_DEBUG_LEVEL = new TempoLevel(10010, "TEMPODEBUG",
            128); // mine debug log level
    private static final Level TEMPO_MINE_INFO_LEVEL = new TempoLevel(20010, "TEMPOINFO",
            128); // mine info log level
    private static final Level TEMPO_MINE_LEVEL = new TempoMineLevel(TempoMineLevel.TEMPO_MINE_LEVEL, TempoMineLevel.TEMPO_MINE_LEVEL_NAME,
            128); // mine log level
    private static Logger logger = Logger.getLogger(TempoMineLog.class);

    public static void mineLogDebug(Object logMessage) {
        logger.log(TEMPO_MINE_DEBUG_LEVEL, logMessage);
    }

    public static void mineLogInfo(Object logMessage) {
        logger.log(TEMPO_MINE_INFO_LEVEL, logMessage);
    }

    /**
     * The caller's logger supplies the threshold and appenders; a null logger throws
     * NullPointerException.
     */
    public static void mineLogDebug(Logger log, Object logMessage) {
        log.log(TEMPO_MINE_DEBUG_LEVEL, logMessage);
    }

    public static void mineLogInfo(Logger log, Object logMessage) {
        log.log(TEMPO_MINE_INFO_LEVEL, logMessage);
    }

    public static void mineLog(Object logMessage) {
        logger.log(TEMPO_MINE_LEVEL, logMessage);
    }

    public static void mineLog(Logger log, Object logMessage) {
        log.log(TEMPO_MINE_LEVEL, logMessage);
    }
}

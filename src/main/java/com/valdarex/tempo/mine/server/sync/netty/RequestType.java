/*
 * Kinds of incoming bytes THttpProcess.verified tells apart; TNull means unrecognized.
 */
package com.valdarex.tempo.mine.server.sync.netty;

public enum RequestType {
    TNull,
    TJson,
    TBinary,
    THttp,
    TRest;
}

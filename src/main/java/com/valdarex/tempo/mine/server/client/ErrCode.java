/*
 * Integer status codes for results; MineClient.matchErrorCode returns 201, 203 or 204 from these.
 */
package com.valdarex.tempo.mine.server.client;

public class ErrCode {
	
	public static final int SYNC_201=201;
	public static final int SYNC_202=202;
	public static final int SYNC_203=203;
	public static final int SYNC_204=204;
	public static final int SYNC_205=205;
	public static final int SYNC_206=206;
	
	public static final int SYNC_300=300;
	public static final int SYNC_301=301;
}

package com.valdarex.tempo.mine.server.sync.model;

import java.util.concurrent.atomic.AtomicLong;

/**
 * One call of a sync service (or one window of a stream service) as the heartbeat reports it:
 * start and end time in milliseconds, the client code of the caller, and result 1 (success) or 0.
 */
public class SyncRuntime {
	private static final AtomicLong SEQUENCE = new AtomicLong();

	private final long id = SEQUENCE.incrementAndGet();
	private long start;
	private long end;
	private String code;
	private int result;

	public long getId() {
		return id;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public long getEnd() {
		return end;
	}

	public void setEnd(long end) {
		this.end = end;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}
}

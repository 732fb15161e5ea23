/*
 * Declares one check that may signal an abort by throwing ProcessAbortedException.
 */
package com.valdarex.tempo.mine.base.abordable;

public interface AbortCheckable {
	public void checkToAbort() throws ProcessAbortedException;
}

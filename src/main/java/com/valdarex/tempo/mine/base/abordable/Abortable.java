/*
 * Lets callers query or trigger an abort and read a deployment id.
 */
package com.valdarex.tempo.mine.base.abordable;

public interface Abortable {
	public boolean isAborted();
	public void abort();
	public String getDeploymentId();
}

package com.valdarex.tempo.mine.cloud.script.lang.r;

import org.apache.log4j.Logger;
import org.rosuda.JRI.RMainLoopCallbacks;
import org.rosuda.JRI.Rengine;

/**
 * JRI console of RlangScript: keeps what R prints (output and messages) since the last clear, so a
 * failed load or run can report R's own text.
 */
public class RTextConsole implements RMainLoopCallbacks {

	private static final Logger LOG = Logger.getLogger(RTextConsole.class);

	private final StringBuffer buffer = new StringBuffer();

	public void clear() {
		buffer.setLength(0);
	}

	public String output() {
		return buffer.toString();
	}

	@Override
	public void rWriteConsole(Rengine re, String text, int oType) {
		buffer.append(text);
		LOG.info(text);
	}

	@Override
	public void rBusy(Rengine re, int which) {
	}

	@Override
	public String rReadConsole(Rengine re, String prompt, int addToHistory) {
		// no interactive input: the engine runs scripts only
		return null;
	}

	@Override
	public void rShowMessage(Rengine re, String message) {
		buffer.append(message);
		LOG.info(message);
	}

	@Override
	public String rChooseFile(Rengine re, int newFile) {
		return null;
	}

	@Override
	public void rFlushConsole(Rengine re) {
	}

	@Override
	public void rSaveHistory(Rengine re, String filename) {
	}

	@Override
	public void rLoadHistory(Rengine re, String filename) {
	}
}

/*
 * Runs a user R snippet on an Rserve server reached over a socket. runScript wraps the source
 * lines in a function named after the node id, appends it to the shared common.R lines, saves the
 * file, connects to localhost, pushes each input port into R, sources the file and calls the
 * function. The connection it opens is the state that getOutMetas and quit rely on; quit clears
 * the R workspace and closes it, and runError simply calls quit.
 */
package com.valdarex.tempo.mine.cloud.script.lang.r;

import com.valdarex.tempo.exception.mine.rjava.IllegalGrammarScriptException;
import com.valdarex.tempo.exception.mine.rjava.UnexpectedFormatScriptException;
import com.valdarex.tempo.mine.base.config.Configuration;
import com.valdarex.tempo.mine.cloud.script.DialectScript;
import com.valdarex.tempo.mine.cloud.script.ScriptUtil;
import com.valdarex.tempo.mine.cloud.script.lang.r.util.REngineUtil;
import com.valdarex.tempo.mine.operator.datameta.Meta;
import com.valdarex.tempo.mine.operator.datameta.MineDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;
import org.rosuda.REngine.REXP;
import org.rosuda.REngine.REngineException;
import org.rosuda.REngine.Rserve.RConnection;
import org.rosuda.REngine.Rserve.RserveException;

public class RLangScriptServe extends DialectScript {

	/**
	 * Null until runScript connects; quit skips all cleanup while it is null.
	 */
	private RConnection conn = null;
	private Logger logger = Logger.getLogger(RLangScriptServe.class);

	public RLangScriptServe() {
		super();
	}

	public RLangScriptServe(String id) {
		super(id);
	}

	@Override
	public Map<String, Object> getOutValues(List<String> outPorts) {
		return null;
	}

	@Override
	public boolean quit() throws Exception {
		if (conn != null) {
			// The workspace is emptied before closing, and the finally block closes the connection
			// even if either eval throws.
			try {
				conn.eval("ls()");
				conn.eval("gc(rm(list=ls()))");
			} finally {
				conn.close();
			}
		}
		return false;
	}

	@Override
	public Map<String, Meta> getOutMetas() {
		REXP outList = null;
		// If reading outList fails, the error is only printed and null is handed to
		// REngineUtil.outMetas.
		try {
			outList = conn.eval("outList");
		} catch (RserveException e) {
			e.printStackTrace();
		}
		return REngineUtil.outMetas(outList);
	}

	@Override
	protected void runError() {
		try {
			this.quit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void afterRun() {
	}

	@Override
	protected void runScript() throws Exception {
		List<String> script = ScriptUtil.getLineResource("r/common.R");
		String funcName = "r_" + id;
		// For id 7 and a single source line x <- 1, this adds r_7  <- function() {, then a
		// tab-indented x <- 1, then a closing brace.
		script.add(funcName + "  <- function() {");
		for (String line : sources) {
			script.add("\t" + line);
		}
		script.add("}");
		String path = ScriptUtil.save(script);
		// Start at 6311, then take RSERVER_PORT from the environment, then from configuration, so
		// configuration wins: env 7000 with config 7100 gives 7100, and an unparseable value is
		// printed and leaves the earlier port.
		int port = 6311;
		String configPort = Configuration.getConfigValue("RSERVER_PORT");
		String evnPort = System.getenv("RSERVER_PORT");
		if (StringUtils.isNotBlank(evnPort)) {
			try {
				port = Integer.parseInt(evnPort);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		if (StringUtils.isNotBlank(configPort)) {
			try {
				port = Integer.parseInt(configPort);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		conn = new RConnection("localhost", port);
		// UTF-8 matches the encoding passed to source() below.
		conn.setStringEncoding("utf8");
		loadInValues(conn);

		// Backslashes become forward slashes so a Windows path such as C:\tmp\s.R is a valid R
		// string literal.
		String cmd = "source(\"" + path.replaceAll("\\\\", "/") + "\", encoding=\"utf-8\")";
		REXP r = conn.eval(cmd);
		// A null reply from source is reported as a format error; an Rserve failure inside eval
		// propagates instead.
		if (r == null) {
			throw new UnexpectedFormatScriptException();
		}

		REXP result = null;
		try {
			// A failed call is only logged, leaving result null so the check below turns it into
			// IllegalGrammarScriptException.
			result = conn.eval("result <- " + funcName + "()");
		} catch (RserveException e) {
			logger.error(e.getMessage());
		}
		if (result == null) {
			throw new IllegalGrammarScriptException();
		}
		System.out.println(result);
	}

	@Override
	protected void beforeRun() {
	}

	/**
	 * Creates one R variable p_<port> per input, filled by REngineUtil.datasetToR for MineDataSet
	 * inputs and nullToR otherwise, then binds them into inList named by inPorts. inValues,
	 * inDatas and inSchemas are read at the same index as inPorts; for inPorts [a, b] the command
	 * is inList <- list(p_a,p_b).
	 */
	private void loadInValues(RConnection rc) throws REngineException {
		rc.assign("inPorts", inPorts.toArray(new String[0]));
		List<String> ports = new ArrayList<String>();
		for (int i = 0; i < inPorts.size(); i++) {
			Object value = inValues.get(i);
			String port = "p_" + inPorts.get(i);
			if (value instanceof MineDataSet) {
				Object inData = inDatas.get(i);
				StructType schema = inSchemas.get(i);
				// At this point inDatas must already hold a Row array; any other type fails the
				// cast.
				Row[] rows = ((Row[]) inData);
				REngineUtil.datasetToR(schema, rows, rc, port);
			} else {
				REngineUtil.nullToR(rc, port);
			}
			ports.add(port);
		}
		System.out.println(StringUtils.join(ports, ","));
		rc.eval("inList <- list(" + StringUtils.join(ports, ",") + ")");
		rc.eval("names(inList) = inPorts");
		rc.eval("print(names(inList))");
	}

}

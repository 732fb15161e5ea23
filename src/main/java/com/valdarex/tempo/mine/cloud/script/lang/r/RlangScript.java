/*
 * Runs a user R snippet in an in-process JRI engine. runScript builds the same wrapper function
 * after common.R, obtains the engine, routes R output into an RTextConsole, loads inputs as
 * inPorts and inList, sources the file and calls the function, then keeps the R variable insight
 * if it is a string. getOutValues, getOutMetas and quit all use the engine and console set there,
 * so runScript must have run first; quit clears the workspace and ends the engine.
 */
package com.valdarex.tempo.mine.cloud.script.lang.r;

import com.valdarex.tempo.exception.mine.rjava.IllegalGrammarScriptException;
import com.valdarex.tempo.exception.mine.rjava.UnexpectedFormatScriptException;
import com.valdarex.tempo.mine.cloud.script.DialectScript;
import com.valdarex.tempo.mine.cloud.script.ScriptUtil;
import com.valdarex.tempo.mine.cloud.script.lang.r.util.JRIUtil;
import com.valdarex.tempo.mine.operator.datameta.Meta;
import com.valdarex.tempo.mine.operator.datameta.MineDataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.types.StructType;
import org.rosuda.JRI.REXP;
import org.rosuda.JRI.Rengine;

public class RlangScript extends DialectScript {

	private Logger logger = Logger.getLogger(RlangScript.class);
	private Rengine re;
	private RTextConsole console;

	public RlangScript() {
		super();
	}

	public RlangScript(String id) {
		super(id);
	}

	@Override
	public Map<String, Object> getOutValues(List<String> outPorts) {
		REXP outList = re.eval("outList");
		// Reads the outList left by the script and converts it for the requested output port
		// names.
		Map<String, Object> outMap = JRIUtil.rexpResult(outList, outPorts.toArray(new String[0]));
		return outMap;
	}

	@Override
	protected void runError() {
		logger.error("runError");
		try {
			quit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void afterRun() {
		logger.info("run end");
	}

	@Override
	protected void beforeRun() {
		logger.info("beforeRun");

	}

	@Override
	protected void runScript() throws Exception {
		List<String> script = ScriptUtil.getLineResource("r/common.R");
		String funcName = "r_" + id;
		script.add(funcName + "  <- function() {");
		for (String line : sources) {
			script.add("\t" + line);
		}
		script.add("}");

		String path = ScriptUtil.save(script);
		re = JRIUtil.getRengine();
		// The console collects R output so the exceptions below can carry it.
		console = new RTextConsole();
		re.addMainLoopCallbacks(console);
		re.eval("options(encoding='UTF-8')");
		loadInValues(re);
		// Cleared before loading and again before the call, so each exception message holds only
		// that step's output.
		console.clear();

		REXP r = JRIUtil.load(re, path);
		if (r == null) {
			throw new UnexpectedFormatScriptException(console.output());
		}

		console.clear();

		REXP result = re.eval("result <- " + funcName + "()");
		if (result == null) {
			throw new IllegalGrammarScriptException(console.output());
		}
		REXP rInsight = re.eval("insight");
		System.out.println(rInsight.getContent());
		// insight is copied only when R returns a character value; otherwise the field keeps
		// whatever it held.
		if (rInsight.getType() == REXP.XT_STR) {
			String ri = rInsight.asString();
			this.insight = ri;
		}
	}

	/**
	 * Same layout as the Rserve variant, but each value is passed as a JRI reference and
	 * JRIUtil.assignToR builds inList from them. An RDD input is collected to the driver first, so
	 * all of its rows must fit in memory.
	 */
	private void loadInValues(Rengine re) {
		long ip = re.rniPutStringArray(inPorts.toArray(new String[0]));
		re.rniAssign("inPorts", ip, 0);
		List<Long> variables = new ArrayList<>();
		for (int i = 0; i < inPorts.size(); i++) {
			Object value = inValues.get(i);
			long flag = -1;
			if (value instanceof MineDataSet) {
				Object inData = inDatas.get(i);
				StructType schema = inSchemas.get(i);
				Row[] rows = null;
				if (inData instanceof RDD) {
					RDD<?> rdd = (RDD<?>) inData;
					rows = (Row[]) rdd.collect();
				} else {
					rows = ((Row[]) inData);
				}
				flag = JRIUtil.datasetToR(schema, rows, re, null);
			} else {
				flag = JRIUtil.nullToR(re, null);
			}
			variables.add(flag);
		}
		JRIUtil.assignToR(re, "inList", ip, variables);

	}

	@Override
	public boolean quit() throws Exception {
		// Empties the R workspace and clears captured output before end() stops the engine.
		re.eval("ls()");
		re.eval("gc(rm(list=ls()))");
		console.clear();
		re.end();
		return true;
	}

	@Override
	public Map<String, Meta> getOutMetas() {
		REXP outList = re.eval("outList");
		return JRIUtil.outMetas(outList);
	}

}

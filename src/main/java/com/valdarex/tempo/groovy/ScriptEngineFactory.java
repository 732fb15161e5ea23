/*
 * Builds one Groovy script engine at class load and returns that shared instance to every caller.
 */
package com.valdarex.tempo.groovy;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

public class ScriptEngineFactory {

	private static ScriptEngine engine = null;
	
	static {
		ScriptEngineManager factory = new ScriptEngineManager();
		// Stays null when no engine named groovy is registered.
		engine = factory.getEngineByName("groovy");
	}

	public static ScriptEngine getScriptEngine() {
		return engine;
	}
	
	
}

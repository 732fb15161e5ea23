/*
 * A lazily created singleton registry that maps each ScriptType to an implementing class. build
 * looks up a type name and returns a new instance on every call, so no script state is shared
 * between the objects it builds. The singleton holds only the type-to-class map, filled once in
 * the constructor.
 */
package com.valdarex.tempo.mine.cloud.script;

import com.valdarex.tempo.mine.cloud.script.lang.attributegen.AttributeGenLangScript;
import com.valdarex.tempo.mine.cloud.script.lang.java.JavaLangCode;
import com.valdarex.tempo.mine.cloud.script.lang.java.JavaLangCodeCmd;
import com.valdarex.tempo.mine.cloud.script.lang.javacodeinteraction.JavacodeinteractionCmd;
import com.valdarex.tempo.mine.cloud.script.lang.python.PythonLangScript;
import com.valdarex.tempo.mine.cloud.script.lang.r.RLangScriptCmd;
import com.valdarex.tempo.mine.cloud.script.lang.r.RLangScriptServe;
import com.valdarex.tempo.mine.cloud.script.lang.r.RlangScript;
import com.valdarex.tempo.mine.cloud.script.lang.scala.ScalaLangScript;
import com.valdarex.tempo.mine.cloud.script.lang.scala.ScalaLangScriptCmd;
import com.valdarex.tempo.mine.cloud.script.lang.sparksql.SparkSqlLangScript;
import com.valdarex.tempo.mine.cloud.script.lang.tensorflow.TensorflowLangScript;
import com.valdarex.tempo.mine.cloud.script.types.ScriptType;

import java.util.HashMap;
import java.util.Map;

public class ScriptSession {
	
	/**
	 * volatile makes the double-checked locking in build publish a fully constructed session to
	 * other threads.
	 */
	private static volatile ScriptSession session;
	
	private Map<ScriptType, Class<?>> pool;
	
	private ScriptSession(){
		this.pool = new HashMap<>();
		this.register();
	}
	
	private void register(){
		pool.put(ScriptType.R, RLangScriptCmd.class);
		pool.put(ScriptType.R_SERVE, RLangScriptServe.class);
		pool.put(ScriptType.R_JNI, RlangScript.class);
		pool.put(ScriptType.SPARKSQL, SparkSqlLangScript.class);
		pool.put(ScriptType.ATTRIBUTE_GEN, AttributeGenLangScript.class);
		pool.put(ScriptType.JAVA, JavaLangCode.class);
		pool.put(ScriptType.JAVA_CMD, JavaLangCodeCmd.class);
		pool.put(ScriptType.JAVAINTERACTION, JavacodeinteractionCmd.class);//javacodeinteraction算子
		pool.put(ScriptType.SCALA, ScalaLangScript.class);
		pool.put(ScriptType.SCALA_CMD, ScalaLangScriptCmd.class);
		pool.put(ScriptType.PYTHON, PythonLangScript.class);
		// CPP and MATLAB reuse the same class as PYTHON.
		pool.put(ScriptType.CPP, PythonLangScript.class);
		pool.put(ScriptType.MATLAB, PythonLangScript.class);
		pool.put(ScriptType.TENSORFLOW, TensorflowLangScript.class);
	}
	
	public Class<?> get(String type) {
		// Upper-casing lets "python" match PYTHON. A name with no matching constant makes valueOf
		// throw IllegalArgumentException, so the null check in build catches only constants that
		// have no registered class.
		ScriptType stype = ScriptType.valueOf(type.toUpperCase());
		return pool.get(stype);
	}
	
	public static IBaseScript build(String type) {
		if(session == null){
			synchronized (ScriptSession.class) {
				if(session == null){
					session = new ScriptSession();
				}
			}
		}
		
		Class<?> clazz = session.get(type);
		
		if(clazz == null){
			throw new RuntimeException("Not supportted type : " + type);
		}
		
		IBaseScript instance = null;
		try {
			// This needs an accessible no-argument constructor. If instantiation fails, the stack
			// trace is printed and build returns null.
			instance = (IBaseScript)clazz.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			e.printStackTrace();
		}
		
		return instance;
	}
	
	
}

package com.valdarex.tempo.mine.cloud.script.types;

/**
 * Script languages of the script nodes; ScriptSession maps each to its runner, by the upper-cased
 * "type" of the node (e.g. "python", "r_serve", "java_cmd").
 */
public enum ScriptType {
	R, R_SERVE, R_JNI, SPARKSQL, ATTRIBUTE_GEN, JAVA, JAVA_CMD, JAVAINTERACTION, SCALA, SCALA_CMD, PYTHON, CPP, MATLAB, TENSORFLOW
}

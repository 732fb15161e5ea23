/*
 * Declares PythonScriptBehavior as a ScriptBehavior subtype that adds no members of its own.
 */
package com.valdarex.tempo.mine.cloud.control.pythonscript

import com.valdarex.tempo.mine.cloud.script.behavior.ScriptBehavior

class PythonScriptBehavior extends ScriptBehavior

/*
 * Defines a message-only ScriptLangException subtype, which the R command runner throws on
 * failure.
 */
package com.valdarex.tempo.mine.cloud.script.lang.python.ex

import com.valdarex.tempo.mine.cloud.script.exception.ScriptLangException

class PythonScriptException(message: String) extends ScriptLangException(message: String)

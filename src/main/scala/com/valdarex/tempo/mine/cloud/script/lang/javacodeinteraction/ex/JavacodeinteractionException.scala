/*
 * Defines a ScriptLangException subtype that carries only a text message.
 */
package com.valdarex.tempo.mine.cloud.script.lang.javacodeinteraction.ex

import com.valdarex.tempo.mine.cloud.script.exception.ScriptLangException

class JavacodeinteractionException (message: String) extends ScriptLangException(message: String)

/*
 * Script-language exception raised for R script failures, carrying only a message.
 */
package com.valdarex.tempo.mine.cloud.script.lang.r.ex

import com.valdarex.tempo.mine.cloud.script.exception.ScriptLangException

class RscriptException(message: String) extends ScriptLangException(message) {

}

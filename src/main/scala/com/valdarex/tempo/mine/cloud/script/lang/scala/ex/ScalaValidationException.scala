/*
 * Script-language exception that carries only a message and adds no behaviour.
 */
package com.valdarex.tempo.mine.cloud.script.lang.scala.ex

import com.valdarex.tempo.mine.cloud.script.exception.ScriptLangException

class ScalaValidationException(message :String) extends ScriptLangException(message) {

}

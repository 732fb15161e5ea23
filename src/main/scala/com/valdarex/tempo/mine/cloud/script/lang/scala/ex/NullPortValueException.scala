/*
 * Raised by script input-port lookups when a port's value is missing or has the wrong type.
 */
package com.valdarex.tempo.mine.cloud.script.lang.scala.ex

import com.valdarex.tempo.mine.cloud.script.exception.ScriptLangException

class NullPortValueException(message :String) extends ScriptLangException(message) {

}

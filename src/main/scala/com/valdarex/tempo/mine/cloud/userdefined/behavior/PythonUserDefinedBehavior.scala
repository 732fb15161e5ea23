/*
 * Loads the classpath script named by sourcePath and runs it as Python; subclasses must supply
 * sourcePath.
 */
package com.valdarex.tempo.mine.cloud.userdefined.behavior

import com.valdarex.tempo.mine.cloud.userdefined.UserDefinedBehavior
import com.valdarex.tempo.mine.operator.Execution

class PythonUserDefinedBehavior extends UserDefinedBehavior {

  override def execute(execution: Execution): Unit = {
    val source = loadSource()
    runInterpretedLanguage("python", source)
  }
}

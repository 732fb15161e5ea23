/*
 * Loads the classpath script named by sourcePath and runs it as R; subclasses must supply
 * sourcePath.
 */
package com.valdarex.tempo.mine.cloud.userdefined.behavior

import com.valdarex.tempo.mine.cloud.userdefined.UserDefinedBehavior
import com.valdarex.tempo.mine.operator.Execution

class RUserDefinedBehavior extends UserDefinedBehavior {

  override def execute(execution: Execution): Unit = {
    val source = loadSource()
    runInterpretedLanguage("r", source)
  }
}

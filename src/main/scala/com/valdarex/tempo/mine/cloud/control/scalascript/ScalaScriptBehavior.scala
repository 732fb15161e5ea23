/*
 * Declares a ScriptBehavior subtype that adds no members, so it inherits everything unchanged.
 */
package com.valdarex.tempo.mine.cloud.control.scalascript

import com.valdarex.tempo.mine.cloud.script.behavior.ScriptBehavior

class ScalaScriptBehavior  extends ScriptBehavior {

}

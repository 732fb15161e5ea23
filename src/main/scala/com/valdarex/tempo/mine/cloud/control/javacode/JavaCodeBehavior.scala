/*
 * Defines a ScriptBehavior subtype that adds no members of its own.
 */
package com.valdarex.tempo.mine.cloud.control.javacode

import com.valdarex.tempo.mine.cloud.script.behavior.ScriptBehavior

class JavaCodeBehavior extends ScriptBehavior

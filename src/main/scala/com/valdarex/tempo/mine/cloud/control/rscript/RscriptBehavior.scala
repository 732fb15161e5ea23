/*
 * Defines a ScriptBehavior subclass that adds, overrides and stores nothing of its own.
 */
package com.valdarex.tempo.mine.cloud.control.rscript

import com.valdarex.tempo.mine.cloud.script.behavior.ScriptBehavior

/**
 * Being its own class, it can still be told apart by type checks and pattern matches.
 */
class RscriptBehavior extends ScriptBehavior

/*
 * Adds nothing: its execute is the inherited one, which throws at run time.
 */
package com.valdarex.tempo.mine.cloud.userdefined.behavior

import com.valdarex.tempo.mine.cloud.userdefined.UserDefinedBehavior

class ScalaUserDefinedBehavior extends UserDefinedBehavior

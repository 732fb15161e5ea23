/*
 * Exception type that keeps its text in its own mutable messgage field.
 */
package com.valdarex.tempo.mine.server.yarncontrol

class YarnIdFileNotFound(var messgage: String) extends Exception {

}

/*
 * Counts how many entries of a string buffer equal a given value.
 */
package com.valdarex.tempo.mine.cloud.datafusion.subtract.behavior

import scala.collection.mutable.ArrayBuffer

object  SubtractUtils {

  def countArrayValueFun(arr:ArrayBuffer[String], value: String): Int ={
    var count =0
    for(x <- arr) {
      // Compares by content, not reference.
      if(x.equals(value)) count +=1
    }
    return  count
  }
}

/*
 * Turns option names into a separator string or a Spark DataType, and parses raw string fields
 * into typed values using the type name on their Attribute. findType and transferData match the
 * same type names, so a column's Spark type and its parsed value agree; any other name gives
 * StringType and the unchanged string.
 */
package com.valdarex.tempo.mine.cloud.io.readkafka.behavior

import java.sql.Timestamp

import com.valdarex.tempo.mine.operator.datameta.Attribute
import org.apache.spark.sql.types.{DataType, DoubleType, FloatType, IntegerType, LongType, StringType, TimestampType}

/**
  * 工具类
  */
object Utils {

  /**
    * 获取分隔符
    */
  def getSplitChar(t: String, customSplitChar: String) = {
    if (t == "comma") {
      ","
    } else if (t == "semicolon") {
      ";"
    } else if (t == "space") {
      " "
    } else if (t == "tab") {
      "\t"
    } else if (t == "custom") {
      customSplitChar
    } else {
      "unkown"
    }
  }

  /**
    * 匹配类型
    */
  def findType(t: String): DataType = {
    if (t == "DOUBLE") {
      DoubleType
    } else if (t == "FLOAT") {
      FloatType
    } else if (t == "INT") {
      IntegerType
    } else if (t == "LONG") {
      LongType
    } else if (t == "TIMESTAMP") {
      TimestampType
    } else {
      StringType
    }
  }

  def transferData(xcol: Tuple2[String, Attribute]): Any = {
    //获取value和属性
    val value = xcol._1
    val col = xcol._2
    //value空处理
    if (value == null) {
      null
    } else {
      //根据属性变换类型
      val tpe = col.getType
      if (tpe == "DOUBLE") {
        value.toDouble
      } else if (tpe == "FLOAT") {
        value.toFloat
      } else if (tpe == "INT") {
        // INT and LONG parse through Double, so "3.00" gives 3 and "3.9" is truncated to 3.
        value.toDouble.toInt
      } else if (tpe == "LONG") {
        value.toDouble.toLong
      } else if (tpe == "TIMESTAMP") {
        // A trimmed value of 10 or fewer characters is taken as date-only, so midnight is appended
        // before parsing.
        if (value.trim.length <= 10) {
          Timestamp.valueOf(value.trim + " 00:00:00")
        } else {
          Timestamp.valueOf(value)
        }
      } else {
        value
      }
    }
  }

  def main(args: Array[String]) {
    val a = "6.60\t3.00\t4.40\t1.40\tIris-versicolor"
    // The regex escapes the tab, so this splits on tab characters.
    val b = a.split("\\\t")
    b.foreach(println)
  }

}

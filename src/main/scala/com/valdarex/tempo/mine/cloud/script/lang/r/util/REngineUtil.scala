/*
 * Moves tabular data between Spark and an R session over Rserve. datasetToR transposes Spark rows
 * into per-column arrays, assigns each one to R under a col_ prefixed name, then builds and
 * renames a data.frame in R. outMetas reads an R list back into named Meta descriptions, typing
 * each attribute by its R vector class.
 */
package com.valdarex.tempo.mine.cloud.script.lang.r.util

import java.util

import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta}
import org.apache.spark.sql.Row
import org.apache.spark.sql.types._
import org.rosuda.REngine._
import org.rosuda.REngine.Rserve.RConnection

import scala.collection.JavaConversions._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

object REngineUtil {

  /**
   * Binds the R variable to an empty string.
   */
  def nullToR(re: REngine, variable: String = null): Unit = {
    re.assign(variable, "")
  }

  def datasetToR(schemas: StructType, data: Array[Row], re: RConnection, variable: String): Unit = {
    val schema = schemas.fields
    // One buffer per field; rows are transposed so that each column reaches R as one typed vector.
    val arrays = new Array[ArrayBuffer[Any]](schema.size)
    for (i <- 0 until (arrays.length)) {
      arrays(i) = ArrayBuffer[Any]()
    }
    val rowNames = ArrayBuffer[String]()
    var index = 0
    data.foreach(row => {
      for (i <- 0 until (schema.length)) {
        arrays(i).+=(row.get(i))
      }
      rowNames.+=(index.toString)
      index = index + 1
    })
    val vecs = new Array[Long](schemas.fields.length)
    // each column is assigned to R as "col_<name>" and later combined into a data.frame
    for (i <- 0 until (arrays.length)) {
      schemas.fields(i).dataType match {
        case DoubleType => {
          // Null doubles become NaN because a primitive double array cannot hold null.
          re.assign("col_" + schemas.fields(i).name, arrays(i).map(v => if (v == null) Double.NaN else v.asInstanceOf[Double]).toArray)
        }
        case IntegerType => {
          // Null ints become Int.MinValue, which R reads as integer NA.
          re.assign("col_" + schemas.fields(i).name, arrays(i).map(v => if (v == null) Int.MinValue else v.asInstanceOf[Int]).toArray)
        }
        case StringType => {
          re.assign("col_" + schemas.fields(i).name, arrays(i).map(_.asInstanceOf[String]).toArray)
        }
        case _ => {
          re.assign("col_" + schemas.fields(i).name, arrays(i).map(v => if (v == null) null else v.toString).toArray)
        }
      }
    }

    val colNames = schemas.fields.map(field => field.name)
    re.assign(variable+"_colsname", colNames)
    val cols = schemas.fields.map(field => "col_" + field.name)
    re.assign(variable + "_colsvar", cols)

    // mget over the name vector returns a list of the column vectors, which data.frame binds
    // together; for example, field age is fetched from col_age.
    val cmd = variable + " <- data.frame(mget(" + variable + "_colsvar))"

    println(cmd)
    val rp = re.eval(cmd)
    println("dataframe finished, " + rp.isVector)

    // Renames the columns back to the plain field names, for example col_age to age.
    println(re.eval(s"colnames($variable) = ${variable}_colsname"))
  }

  /**
   * A non-list or empty list yields an empty map, which is converted implicitly to java.util.Map.
   */
  def outMetas(xp:REXP): util.Map[String, Meta] = {
    var outs = mutable.HashMap[String, Meta]()

    if (xp.isList) {
      val out = xp.asList()
      if (out != null && out.size() > 0) {
        println("name", out.keys().mkString(":"))
        out.keys().foreach(x => {
          val v = out.get(x)
          println("v ->", v)
          // Elements that are not generic vectors get no Meta.
          if (v.isInstanceOf[REXPGenericVector]) {
            val rv = v.asInstanceOf[REXPGenericVector]
            val rl = rv.asList()
            val keys = rl.keys()
            var index = 0
            val meta = new Meta()
            keys.foreach(key => {
              val value = rl.at(key)
              println(">>>>>", key, value)
              // Factor is tested before integer because REXPFactor extends REXPInteger; any other
              // type falls back to STRING.
              val attribute = value match {
                case value if value.isInstanceOf[REXPFactor] => {
                  new Attribute(key, key, "STRING", "regular", index)
                }
                case value if value.isInstanceOf[REXPDouble] => {
                  new Attribute(key, key, "DOUBLE", "regular", index)
                }
                case value if value.isInstanceOf[REXPInteger] => {
                  new Attribute(key, key, "INT", "regular", index)
                }
                case _ => {
                  new Attribute(key, key, "STRING", "regular", index)
                }
              }
              // Attributes are numbered by position, starting from 0.
              index = index + 1
              meta.addAttribute(attribute)
            })

            outs += Tuple2(x, meta)
          }
        })
      }
    }
    outs
  }

}

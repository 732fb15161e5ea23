/*
 * Reads a dataset from the "exa" port, replaces chosen cell values per column, and writes the
 * result back to the same port. Parameters of the form "column_oldvalue" -> newvalue are grouped
 * into one map per column, then converted to that column's Spark type so numeric cells can match.
 * Each map is applied with na.replace, and the changed DataFrame is stored on the original dataset
 * object.
 */
package com.valdarex.tempo.mine.cloud.dp.replacevalue.behavior

import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.impl.AutoBehavior

import scala.collection.JavaConversions._
import scala.collection.mutable

class ReplaceValueBehavior extends AutoBehavior {
  override def execute(execution: Execution): Unit = {
    println("Run " + this.getClass.getName)

    val mDset = getPortValue("exa").asInstanceOf[MineDataSet]
    //get spark dataframe
    if (mDset == null) throw new Exception(s"""the value of exa port    is null""")
    val dataf: org.apache.spark.sql.DataFrame = mDset.getData
    var df = dataf
    val dtype=dataf.dtypes toMap

    // map[ colname,map[oldvalue,newvalue] ]
    val replacemap = mutable.Map[String,mutable.Map[Any,Any]]()

    //   deal with parameters {k : colname_oldvalue  v: newvalue}
    for ((k, v) <- getMap("replace_values")) {

      // Text before the first underscore is the column and the text after it is the old value;
      // e.g. "age_30" -> "31" yields replacemap("age") = Map("30" -> "31").
      val key = k.split("_")(0)
      if (replacemap.keySet.contains(key)) {
        val tmpmap: mutable.Map[Any, Any] = replacemap(key)
        tmpmap(k.split("_")(1)) = v
      }
      else {
        replacemap(key) = mutable.Map(k.split("_")(1) -> v)
      }
    }

    //  deal with numeric type
    replacemap.map { case  (k,v)=> {
      try {
        val map=dtype(k.split("_")(0)) match {
          case "StringType" =>v
          case "DoubleType" => for ((kk, vv) <- v) yield
            (kk.asInstanceOf[String].toDouble, vv.asInstanceOf[String].toDouble)
         case "IntegerType" => for ((kk, vv) <- v) yield
            (kk.asInstanceOf[String].toDouble.toInt, vv.asInstanceOf[String].toDouble.toInt)
          case "FloatType" => for ((kk, vv) <- v) yield
            (kk.asInstanceOf[String].toDouble.toFloat, vv.asInstanceOf[String].toDouble.toFloat)
          case "LongType" => for ((kk, vv) <- v) yield
            (kk.asInstanceOf[String].toDouble.toLong, vv.asInstanceOf[String].toDouble.toLong)
          case "ShortType" => for ((kk, vv) <- v) yield
            (kk.asInstanceOf[String].toDouble.toShort, vv.asInstanceOf[String].toDouble.toShort)
          case _ => v
        }
        val vTmp = map.asInstanceOf[mutable.Map[Any, Any]]
        replacemap.update(k, vTmp)

      }catch {
        // A missing column, an unparsable number or a failed cast all surface as this one
        // exception.
        case _:Throwable => throw new Exception(s"""Given replaced Values types dismatch...""")
      }
    }
    }

    //  do replace
    for ((k, v) <- replacemap) {
      // Only cells equal to a map key change; other values and other columns pass through
      // unchanged.
      df = df.na.replace(k, v.toMap)
    }

    //    show the result dataframe
     df.show()
    println(df.dtypes mkString(" "))
    //     get a mdataset for df
    mDset.setData(df)
    setPortValue("exa", mDset)

  }
}

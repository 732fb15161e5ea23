/*
 * Adds derived columns to the dataset on the "exa" port. It builds one Spark SQL SELECT that keeps
 * every input column and appends one aliased expression per configured entry, then puts the result
 * and the extended metadata back on the same port. Expressions come from the "operate_express"
 * map, or from the JSON array in "operate_express2" when that is set, and those containing certain
 * markers are rewritten by SqlUtil first. Analysis failures are turned into coded MineException
 * values. generateNodeInsight reads the output port and the snapshot held in inputData, so execute
 * must run before it.
 */
package com.valdarex.tempo.mine.cloud.dp.addattributes.behavior

import java.util

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.dp.addattributes.{AddAttributeInsightData, SqlUtil}
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.Execution
import net.sf.json.{JSONArray, JSONObject}
import org.apache.spark.SparkException
import org.apache.spark.ml.feature.SQLTransformer
import org.apache.spark.sql.AnalysisException
import org.apache.spark.sql.catalyst.parser.ParseException

import collection.JavaConversions._

class AddAttributesBehavior extends AutoBehavior {
  /**
   * Table snapshot of the input data taken by execute, shown by generateNodeInsight beside the
   * output; it stays empty until execute has run.
   */
  var inputData = new util.ArrayList[util.ArrayList[String]]

  def execute(execution: Execution): Unit = {
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) {
      throw new Exception("the value of exa port is null")
    }

    this.inputData = MineBaseUtil.convertDfToJavaList(mDset.getData(), 10, true)
    val attributes = mDset.getData().columns
    val operate_express = this.getMap("operate_express")
    val operate_express2 = this.getString("operate_express2")
    val outPutMeta = this.getMeta("outPutMeta")

    // The input's own metadata object is extended in place with every attribute from outPutMeta,
    // then set back on the dataset.
    var metadata = mDset.getMeta
    outPutMeta.getAttributes.foreach { f =>
      metadata.addAttribute(f._2)
    }
    var sql = "SELECT "

    // Starts with the input column names and gets each new alias appended in SELECT order; the
    // final select uses it to fix the output column order.
    var colNamesBuf = mDset.getData().columns.toBuffer
    // A non-null operate_express2 takes over entirely and the operate_express map is ignored for
    // the statement.
    if (operate_express2 == null) {
      attributes.foreach(i => {
        // Existing names are backtick-quoted so names with spaces or symbols still resolve; new
        // aliases are inserted unquoted.
        sql = sql + ("`" + i + "`" + ",")
      })
      operate_express.foreach(t => {
        // A plain substring test: any expression whose text contains "if_else" goes through
        // SqlUtil.parseIfElse.
        if (t._2.contains("if_else")) {
          val cond_express = SqlUtil.parseIfElse(t._2)
          sql = sql + cond_express + " as " + t._1 + ","
        } else {
          sql = sql + t._2 + " as " + t._1 + ","
        }
        colNamesBuf += t._1
      })
    } else {
      val expressArray: JSONArray = JSONArray.fromObject(operate_express2)
      attributes.foreach(i => {
        sql = sql + ("`" + i + "`" + ",")
      })
      // Each array element is an object whose keys are new column names, so one object can define
      // several columns.
      for (i <- 0 until expressArray.size) {
        val express: JSONObject = expressArray.get(i).asInstanceOf[JSONObject]
        val keys = express.keys

        while (keys.hasNext) {
          val k = keys.next.toString
          val v = express.get(k).toString
          // Checks run in this order, so an expression holding both "if_else" and "getMin" is
          // parsed only as if_else.
          if (v.contains("if_else")) {
            val cond_express = SqlUtil.parseIfElse(v)
            sql = sql + cond_express + " as " + k + ","
          } else if (v.contains("getMin")) {
            val cond_express = SqlUtil.parseGetMin(v, "getMin")
            sql = sql + cond_express + " as " + k + ","
          } else if (v.contains("getMax")) {
            val cond_express = SqlUtil.parseGetMin(v, "getMax")
            sql = sql + cond_express + " as " + k + ","
          } else {
            sql = sql + v + " as " + k + ","
          }
          colNamesBuf += k
        }
      }
    }

    // The functions SqlUtil defines are registered on the data's own session before the statement
    // is analysed.
    SqlUtil.registerUdf(mDset.getData().sparkSession)
    val colNames = colNamesBuf.toArray

    // drop the trailing comma
    sql = sql.substring(0, sql.length() - 1) + " FROM __THIS__"

    // For columns a, b and the map entry x -> a+b the statement is "SELECT `a`,`b`,a+b as x FROM
    // __THIS__", where __THIS__ is SQLTransformer's name for the input dataset.
    val sqlTrans = new SQLTransformer().setStatement(sql)

    var df = try {
      sqlTrans.transform(mDset.getData()).select(colNames.head, colNames.tail: _*)
    } catch {
      case ex: AnalysisException => {
        val messg: String = ex.getMessage
        if (messg.contains("function")) {
          // The function name is the text after the last "function" up to the next ";".
          val sarr: Array[String] = messg.split("function")
          val func: String = sarr.last.split(";").head
          val ex = new MineException
          ex.setCode("ALG-E151")
          ex.putCustomMessage("func", func);
          throw ex
        }
        else if (messg.contains("cannot resolve") && messg.contains("given input columns")) {
          // The third whitespace token is taken as the column, e.g. "cannot resolve '`foo`' given
          // input columns" yields "'`foo`'".
          val sarr = messg.split("\\s++")
          val colName = sarr(2)
          val ex = new MineException
          ex.setCode("ALG-E152")
          ex.putCustomMessage("colName", colName);
          throw ex
        }
        else if (messg.contains("cannot resolve") && messg.contains("data type mismatch")) {
          val sarr = messg.split("\\s++")
          val fuse = sarr(2)
          val ex = new MineException
          ex.setCode("ALG-E153")
          ex.putCustomMessage("fuse", fuse);
          throw ex
        }
        else if (ex.isInstanceOf[ParseException]) {
          val pex = ex.asInstanceOf[ParseException]
          val position = ex.startPosition.get
          val e1 = new MineException
          e1.setCode("ALG-E154")
          e1.putCustomMessage("sql", sql)
          e1.putCustomMessage("position", position.toString)
          throw e1
        }
        else {
          throw ex
        }
      }
      case ex: SparkException =>
        // Keeps the text after the last "Caused by:", or the whole message when that marker is
        // absent.
        val message = ex.getMessage.split("Caused by:")
        throw new Exception("algorithm exception: " + message.last)
      case e: Exception =>
        throw e;
    }

    // The same dataset object is updated and republished under the port name it was read from.
    mDset.setData(df)
    mDset.setMeta(metadata)
    this.setOutPortValue("exa", mDset)
  }

  override def generateNodeInsight(execution: Execution): InsightData = {
    val mDset = this.getOutPortValue("exa").asInstanceOf[MineDataSet]
    val data = mDset.getData()
    val tabledata = MineBaseUtil.convertDfToJavaList(mDset.getData(), 10, true)

    val insightdata = new AddAttributeInsightData("node_default")
    insightdata.createFactorTable(tabledata)
    insightdata.createInputFactorTable(this.inputData)

    // The insight lists only the operate_express map entries, each as its own single-entry map;
    // operate_express2 is not shown.
    val operate_express = this.getMap("operate_express")
    var columnAndExpression = new util.ArrayList[util.HashMap[String, String]]()
    operate_express.foreach { i =>
      var tempMap = new util.HashMap[String, String]()
      tempMap.put(i._1, i._2)
      columnAndExpression.add(tempMap)
    }

    insightdata.setColumnAndExpression(columnAndExpression)

    insightdata

  }
}

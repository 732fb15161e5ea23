/*
 * Normalizes chosen columns of the dataset on the "exa" port and keeps data for the node's insight
 * view. execute parses the pipe-separated filedNames, normalizedMethods and maxMinValues settings
 * into a per-field method map and a per-field range map. It fits a Normalized model with them,
 * puts the transformed frame back on the port and adds one DoubleType attribute per field. It also
 * stores row snapshots from before and after in the fields, which generateNodeInsight reads, so
 * execute must run first on the same instance.
 */
package com.valdarex.tempo.mine.cloud.dp.normalizeddata.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.dp.normalizeddata.NormalizeddataInsightData
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.tempo.process.cleaning.standardize.Normalized

import java.util

import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions._

class NormalizedBehavior extends AutoBehavior {

  /**
   * Maps each field name to its method and is filled by execute; for duplicate field names the
   * last method wins.
   */
  var filedName2Method = new util.HashMap[String, String]
  var oriDataSet = new util.ArrayList[util.ArrayList[String]]
  var normalizedDataSet = new util.ArrayList[util.ArrayList[String]]()
  /**
   * Each execute call appends to this buffer and never clears it.
   */
  var normalizedMethods = ArrayBuffer[String]()
  var filedNames: String = ""


  def execute(execution: Execution): Unit = {

    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) throw new MineException("the value of exa port    is null")
    val df = mDset.getData
    oriDataSet = MineBaseUtil.convertDfToJavaList(df, 10, true)

    val filedNameList = getString("filedNames").split("\\|")
    // Always ends with "...", even under 200 characters: fields "a|b" give "a,b...".
    filedNames = filedNameList.mkString(",").slice(0,200) + "..."
    val normalizedMethodList = getString("normalizedMethods").split("\\|")
    normalizedMethodList.foreach(normalizedMethods.append(_))
    // For example, "0,10||" yields three entries: the range 0,10 and two empty ones.
    val maxMinValues = getString("maxMinValues").split("\\|", -1)
    var maxMinValueList = new ArrayBuffer[Array[Double]]
    maxMinValues.foreach(x => {
      if (x.length > 0) {
        // Only the first two numbers of a range are used below, and a non-numeric entry throws
        // NumberFormatException.
        maxMinValueList.append(x.split(",").map(_.toDouble))
      } else {
        // The null placeholder keeps each range at its field's index for the zip below. The split
        // keeps trailing empty entries, so a field whose range is empty at the end still gets the
        // default range.
        maxMinValueList.append(null)
      }
    })

    // zip stops at the shorter list, so a field without a matching method is not normalized.
    val featureMethod = filedNameList.zip(normalizedMethodList).toMap
    featureMethod.foreach(f => filedName2Method.put(f._1, f._2))
    // fields without configured values fall back to the range (0.0, 1.0)
    val minMax = filedNameList.zip(maxMinValueList).map{case(k,v) => (k, if (v != null) (v(0), v(1)) else(0.0, 1.0))}.toMap

    val model = new Normalized(featureMethod, minMax).fit(df)
    val ddf = model.transform(df)
    println(">>>>>> 执行成功")

    featureMethod.map{case(fea, method) =>
      // The attribute name joins field and method, so field age with method minmax gives
      // age_minmax.
      mDset.getMeta.addAttribute(new Attribute(fea+"_"+method, fea+"_"+method, "DoubleType", "regular", 1))
    }
    this.getNode.getNodeType
    ddf.show(100)
    mDset.setData(ddf)

    normalizedDataSet = MineBaseUtil.convertDfToJavaList(ddf, 10, true)

    setOutPortValue("exa",mDset)

  }

  override def generateNodeInsight(execution: Execution): NormalizeddataInsightData = {
    val normalizeddataInsightData = new NormalizeddataInsightData("node_default")
    normalizeddataInsightData.putViewDesc("filedNames", filedNames)
    normalizeddataInsightData.putViewDesc("normalizedMethods", normalizedMethods
      .map(x => "normalizeddata." + x)
      .mkString(",")
      .slice(0,200) + "...")

    normalizedMethods.foreach(normalizeddataInsightData.addChildLocaleKey(_))
    var tmpfiledName2Method = new util.HashMap[String, String]
    // HashMap iteration order is unspecified, so these are up to 10 arbitrary entries.
    filedName2Method.slice(0,10).foreach{case(k,v) => tmpfiledName2Method.put(k,v)}

    normalizeddataInsightData.setFiledName2Method(tmpfiledName2Method)
    normalizeddataInsightData.setOriDataSet(oriDataSet)
    normalizeddataInsightData.setNormalizedDataSet(normalizedDataSet)
    normalizeddataInsightData
  }
}

/*
 * Passes an input data set through to a graph output and builds a variable-importance insight from
 * it. execute republishes the "exa" input and marks the execution running. generateGraphInsight
 * reads label and feature settings through extactParam, checks the row count, nulls and label
 * classes, then fits a single-stage pipeline with MeritVariableSection. It returns each feature's
 * weight, sorted high to low, along with the feature's type.
 */
package com.valdarex.tempo.mine.cloud.dp.variableselection.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.variableselection.VariableSelectionInsightData
import com.valdarex.tempo.exception.mine.algorithm.ValueException
import com.valdarex.tempo.exception.{MineException}
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.graph.util.GraphBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{AttributeUtil, MineDataSet, MineGraphDataSet}
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.tempo.process.column.variableselection.MeritVariableSection

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class VariableSelectionBehavior extends GraphBehavior {

  def execute(execution: Execution): Unit = {
    val mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    val graphDset = new MineGraphDataSet
    if (mDset == null) {
      throw new MineException("the value of exa port is null")
    }
    // The graph output carries the input's data, and the input itself is forwarded on the "exa"
    // output port.
    graphDset.setData(mDset.getData)
    setOutPortValue("graph", graphDset)
    setOutPortValue("exa", mDset)
    execution.status("RUNNING")
  }

  /**
    * 通过参数名称，拿到参数的值
    */
  def extactParam(mDset: MineDataSet): (String, Array[String], Map[String, String]) = {
    val schemaMap = mDset.getMeta.getAttributes
    // Only the first column chosen for the label setting is used.
    val labelAttr = extractColumnNamesById("variableselection_label").get(0)
    var features = Array.empty[String]
    var featuresTypeMap = Map.empty[String, String]
    val featuresMap = getMapList("variableselection_feature")
    var index: Int = 0
    for ((a, b) <- featuresMap) {
      val attribute = AttributeUtil.extactAttributeFromFormatString(index, b)
      index = index + 1
      features = features :+ attribute.getName
      // Duplicate feature names appear twice in features, but featuresTypeMap keeps only the last
      // type.
      featuresTypeMap += (attribute.getName -> attribute.getType)
    }
    (labelAttr, features, featuresTypeMap)
  }

  override def generateGraphInsight(execution: Execution, port: String): VariableSelectionInsightData = {
    val insight = new VariableSelectionInsightData(port)
    //输入数据
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val df = mDset.getData
    val (label, featuresTemp, featuresTypeMap) = extactParam(mDset)
    var cols = featuresTemp.clone()
    // The label is added so that the null check below also covers it.
    cols = cols :+ label

    val size = df.count()
    // Rows are checked against an upper bound of 100000 and a lower bound of 10.
    MineBaseUtil.checkMaxSize(size, 100000)
    MineBaseUtil.checkMinSize(size, 10)

    NullDetection.checkNull(df, cols)
    // only features that exist as columns in the input data are kept
    val features = new ArrayBuffer[String]()
    featuresTemp.map(x => {
      if (df.columns.contains(x)) {
        features.append(x)
      }
    })
    if (label == null) {
      val e = new MineException()
      e.setCode("ALG-E122")
      throw e
    }
    // Classes are counted as distinct string forms of the label values: 0,1,1 gives 2 and passes,
    // while all "yes" gives 1 and raises ALG-V005.
    var clsNum = df.select(label).rdd.map(row => {
      row.apply(0).toString
    }).distinct().count().toInt
    if (clsNum < 2) {
      val ex = new ValueException("", "ALG-V005")
      ex.putCustomMessage("colName", label)
      ex.putCustomMessage("expected", "labelNum>=2")
      ex.putCustomMessage("actual", "labelNum=" + clsNum)
      throw ex
    }

    val method = getString("selectionMethod")
    val RoughSet = new MeritVariableSection("MeritVariableSelection")
      .setFeatureCols(features.toArray)
      .setLabelCol(label)
      .asInstanceOf[MeritVariableSection]
    val pipline: Pipeline = new Pipeline().setStages(Array(RoughSet))
    val model = pipline.fit(df)
    val res = model.transform(df)
    val mod = model.stages(0).asInstanceOf[org.apache.spark.ml.tempo.process.column.variableselection.MeritVariableSectionModel]
    val attWeight = mod.attWeight
    val imp = new util.HashMap[String, Double]()
    // Weights are matched to features by position, so attWeight(i) belongs to the i-th name passed
    // to setFeatureCols.
    for (i <- 0 until features.length) {
      imp += (features(i) -> attWeight(i))
    }
    var colNames = Array.empty[String]
    var colImp = Array.empty[String]
    var colType = Array.empty[String]
    val minimp = imp.minBy(_._2)
    // Repeatedly taking and removing the maximum sorts by weight: {a:0.2, b:0.7, c:0.5} yields b,
    // c, a.
    while (imp.keySet().size() > 0) {
      val temp = imp.maxBy(_._2)
      colNames = colNames :+ temp._1
      colImp = colImp :+ temp._2.toString
      colType = colType :+ featuresTypeMap(temp._1)
      imp.remove(temp._1)
    }
    // The three lists are parallel, so the same index refers to the same feature.
    insight.setColImp(colImp.toList)
    insight.setColNames(colNames.toList)
    insight.setColType(colType.toList)
    insight
  }
}

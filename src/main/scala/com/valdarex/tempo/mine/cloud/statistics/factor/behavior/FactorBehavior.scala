/*
 * Runs factor analysis on the dataset at the exa port by fitting a two-stage Spark pipeline
 * (FactorAnalysis, then ModelPredictor), and publishes the fitted pipeline and the transformed
 * dataset. doExecute must run before either insight method, because it fills inputData and weight,
 * which generateNodeInsight and generateModelInsight read back.
 */
package com.valdarex.tempo.mine.cloud.statistics.factor.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.statistics.factor.FactorInsightData
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.commons.CommonsBehavior
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.insight.{InsightData}
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.tempo.model.apply.ModelPredictor
import org.apache.spark.ml.tempo.process.cleaning.factor.{FactorAnalysis, FactorAnalysisModel}
import org.apache.spark.sql.{DataFrame}

import scala.collection.JavaConverters._
import org.apache.spark.mllib.linalg.{DenseMatrix}

class FactorBehavior extends CommonsBehavior {

  /**
   * Holds up to ten rows of the incoming data, captured in doExecute; until then it is an empty
   * list.
   */
  var inputData = new util.ArrayList[util.ArrayList[String]]();

  /**
   * Loading table from getWeight; it stays empty until doExecute runs, so earlier model insight
   * carries no rows.
   */
  var weight: Array[Array[String]] = Array()

  /**
   * Builds a string table of loadings, one row per input column name, capped at 200 rows and 100
   * numeric cells. For example, columns a and b with two factors give [a, x, y] and [b, x, y].
   */
  def getWeight(arr: Array[String], factor: FactorAnalysisModel) = {

    val pc: DenseMatrix = factor.v.transpose
    val row = Math.min(arr.length, 200)
    val col = Math.min(pc.numCols, 100)
    val resArr = Array.fill(row, col)("")
    val resArray = Array.tabulate(row) {
      m =>
        var tmpArr = resArr(m)
        Array.tabulate(col) {
          // The cell is written into tmpArr as a side effect; the array that tabulate returns is
          // discarded.
          n => tmpArr(n) = pc(m, n).toString
        }
        // 列过长截取
        if (pc.numCols > 100) tmpArr = tmpArr :+ "..."
        // The input column name becomes the first cell, so a row is one cell longer than its
        // loadings.
        arr(m) +: tmpArr
    }
    // 行过长截取
    if (arr.length > 200) resArray :+ Array.fill(resArray(0).length)("...") else resArray
  }

  /**
    * 执行
    *
    * @param execution
    */
  def doExecute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet];
    if (mDset == null) {
      throw new Exception("the value of exa port    is null")
    }
    val dataDf: DataFrame = mDset.getData()
    // The same name serves as the FactorAnalysis output column and as the predictor's predict
    // column.
    val newFactorCol: String = MineBaseUtil.verifyCol("FactorAnalysis_Vector", dataDf)
    inputData = MineBaseUtil.convertDfToJavaList(mDset.getData(), 10, true)
    // The values of the cols map, not its keys, are the input column names.
    val cols = getMap("cols").asScala.toArray.map(_._2)
    val factor = new FactorAnalysis()
      .setMethod(getString("method"))
      .setEstimationMethod(getString("factorMethod"))
      .setIfDenfine(getBoolean("ifDenfine"))
      .setK(getInt("k"))
      .setInPutCol(cols)
      .setOutPutCol(newFactorCol)

    val predictor: ModelPredictor = new ModelPredictor("predictor")
    predictor.setOriginalCols(dataDf.columns)
    predictor.setPredictCol(newFactorCol)
    predictor.setModelType("regression")
    predictor.setisApplymodel(false)

    val pipeline = new Pipeline().setStages(Array(factor, predictor))
    val model = pipeline.fit(dataDf)
    val df = model.transform(dataDf)
    // Stage 0 is the fitted FactorAnalysis because it was first in setStages; its loadings feed
    // weight.
    val factorModel = model.stages(0).asInstanceOf[FactorAnalysisModel]
    // 因子分析，添加因子载荷矩阵
    weight = getWeight(cols, factorModel)
    val nodeTypeId = this.getNode().getNodeType();
    setOutPortValue("model", new Model(nodeTypeId, model))
    mDset.setData(df)
    // 构建因子向量列的属性信息
    val addAttribute = updateMeta(factor.getK, factor.getOutputCol)
    mDset.getMeta().addAttributeWithIndex(addAttribute)
    setOutPortValue("exa", mDset)
  }

  /**
    * 模型洞察
    *
    * @param execution
    * @param port
    * @return
    */
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new FactorInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    // Only a model-type port gets the loading table; other ports return the insight without it.
    if (portType == "model") {
      insightdata.setRelationTable(weight)
    }
    insightdata

  }

  /**
    * 结果洞察
    *
    * @param execution
    * @return
    */
  override def generateNodeInsight(execution: Execution): InsightData = {
    val mDset = getOutPortValue("exa").asInstanceOf[MineDataSet];
    val data = mDset.getData()
    val tabledata = MineBaseUtil.convertDfToJavaList(mDset.getData(), 10, true)
    val insightdata = new FactorInsightData("node_default")
    insightdata.createFactorTable(tabledata)
    insightdata.createInputFactorTable(inputData)
    var k: Int = 1
    // With ifDenfine false and four columns in cols, k is 4; otherwise the configured k is used.
    if (getBoolean("ifDenfine")) k = getInt("k") else k = getMap("cols").asScala.toArray.map(_._2).length
    insightdata.setK(k)
    insightdata.setIfDenfine(getString("ifDenfine"))
    insightdata.setMethod(getString("factorMethod"))
    insightdata.setCols(getMap("cols").asScala.toArray.map(_._2).mkString(","))
    insightdata
  }

  def updateMeta(k: Int, newColName: String): Attribute = {
    val meta = new Meta
    val addAttri = Array.tabulate(k) { ind =>
      (s"factor_${ind}", new Attribute(s"factor_${ind}", s"factor_${ind}", "double", "regular", ind))
    }
    val vecAttri = addAttri.toMap
    meta.setAttributes(vecAttri.asJava)
    // For k = 2 the meta holds factor_0 and factor_1 at indexes 0 and 1, and the vector attribute
    // gets index 3.
    new Attribute(newColName, newColName, "TEMPO_VECTOR", "regular", k + 1, meta)
  }

}

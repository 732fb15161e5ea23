/*
 * Scores evaluation objects with the entropy method and records the factor weights. execute takes
 * the dataset from port "exa" and reads the factor columns and evaluation-object column from the
 * node parameters. It checks the factor columns for nulls and the object ids for uniqueness, then
 * fits a one-stage Pipeline and appends the score column. It writes the data and rebuilt meta back
 * to "exa". generateModelInsight reads the factors, weights and score column name that execute
 * stored, so it needs execute to have run first.
 */
package com.valdarex.tempo.mine.cloud.comprehensiveevaluation.entropyevaluation.behavior

import java.util

import scala.collection.JavaConversions._
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.comprehensiveevaluation.entropyevaluation.EntropyEvaluationInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import org.apache.spark.ml.tempo.algorithm.estimation.comprehensiveevaluation.{EntropyEvaluation, EntropyEvaluationModel}
import org.apache.spark.ml.Pipeline
import org.apache.spark.sql.{DataFrame, functions}

/**
  * 熵值法综合评价算子的行为类，对应于节点（Node），在该类中实现算法过程。
  * 算法的输入是从上下文（Execution）中取出，算法的输出是放入上下文（Execution）中。
  */
class EntropyEvaluationBehavior extends AutoBehavior {
  /**
   * Filled by execute and read by generateModelInsight; null until execute runs.
   */
  var factors: Array[String] = _
  var factorWeight: Array[Double] = _
  var predictionName:String = _

  //执行方法
  override def execute(execution: Execution): Unit = {
    //定义节点运行逻辑
    val mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    val df = mDset.getData

    //获取参数值
    val (factorsMap, evalObj) = getParams()
    val isNormalized = getBoolean("isNormalized")
    // Without normalization, these defaults of 0.0 and 10.0 are still passed to the estimator.
    var normalMinValue = 0.0
    var normalMaxValue = 10.0
    if (isNormalized) {
      normalMinValue = getDouble("normalMinValue")
      normalMaxValue = getDouble("normalMaxValue")
    }

    // Column names are the map's keys, taken in the immutable Map's iteration order.
    factors = factorsMap.map(f=>f._1).toArray

    // 缺失值校验
    NullDetection.checkNull(df,factors)

    // 重复值校验
    MineBaseUtil.verifyIdIsUnique(df, evalObj)
    // The returned name is kept so the insight sorts and selects the same score column.
    predictionName = MineBaseUtil.verifyCol("prediction",df)

    val entropyevaluationParams = new EntropyEvaluation("EntropyEvaluation")
      .setFeatureCols(factors)
      .setEvalObj(evalObj)
      .setFactor(factorsMap)
      .setIsNormalized(isNormalized)
      .setNormalMinValue(normalMinValue)
      .setNormalMaxValue(normalMaxValue)
      .setPredictionCol(predictionName)

    val pipline = new Pipeline().setStages(Array(entropyevaluationParams))
    val pipModel = pipline.fit(df)

    //构建模型
    val model = new Model(this.getNode.getNodeType, pipModel)
    //模型训练
    val resultDf = pipModel.transform(df)

    //设置模型的输出值
    val mod = pipModel.stages(0).asInstanceOf[EntropyEvaluationModel]
    // Relies on stage 0 being the only stage, the fitted EntropyEvaluation.
    factorWeight = mod.weights
    this.setModelPortValue(model)

    mDset.setData(resultDf)
    val originMeta: Meta = mDset.getMeta
    // Rebuilding the meta gives the added score column an attribute.
    val newMeta: Meta = getNewDSMeta(resultDf, originMeta)
    mDset.setMeta(newMeta)

    //设置输出桩的值，在这里将输出桩的值放入执行上下文
    this.setOutPortValue("exa", mDset)

  }

  /**
    * 获取参数值
    *
    * @return
    */
  def getParams(): (Map[String, String], String) = {
    //自变量
    val factorsMap = scala.collection.mutable.Map[String, String]()
    val entropyevaluationParams = this.getMapList("entropyevaluation_cols")
    // In each list entry, element 0 is the column name and element 4 its factor value; a repeated
    // column name keeps the later entry.
    for ((_, b) <- entropyevaluationParams) {
      factorsMap += (b.get(0) -> b.get(4))
    }
    val evalObj = this.getString("evalObj")
    (factorsMap.toMap, evalObj)
  }

  /**
    * 获得模型洞察结果，根据端口号获取对应输出结果，输出端口可能有多个
    *
    * @param execution
    * @param port
    * @return
    */
  override def generateModelInsight(execution: Execution, port: String): EntropyEvaluationInsightData = {

    val insightData = new EntropyEvaluationInsightData(port)
    val mDset: MineDataSet = getOutPortValue("exa")
    var df = mDset.getData
    // One row per evaluation object, highest score first.
    df = df.dropDuplicates(getString("evalObj")).sort(functions.desc(predictionName))
    // Only model-type ports get factors, weights and scores; other ports return an empty insight.
    if (getOutPortObjByCode(port).getType == "model") {

      insightData.setFactors(factors.toList)
      insightData.setFactorWeight(convertArrayToJava(factorWeight))

      var col = Array[String]()
      col = col :+ getString("evalObj")
      col = col :+ predictionName
      // Keeps the first 10 rows, so the top ten objects by score.
      val score = MineBaseUtil.convertDfToJavaList(df.select(col.head,col.tail: _*),10, false)

      insightData.setScore(score)
    }
    insightData

  }

  def convertArrayToJava(source: Array[Double]): util.List[Double] = {
    var res = new util.ArrayList[java.lang.Double]()
    // Each weight is boxed through a toString round trip into a java.lang.Double list, then cast
    // to the declared type.
    source.map(x => {
      if (x == null) {
        res.add(null)
      } else {
        res.add(x.toString.toDouble)
      }
      x
    })
    res.asInstanceOf[util.List[Double]]
  }

  def getNewDSMeta(df: DataFrame, oriMeta: Meta): Meta = {
    var meta = new Meta()
    val keys = oriMeta.getAttributes.keySet()
    // 标识数据集meta中各个字段对应的序列号
    var index = 0
    for (field <- df.schema.fields) {
      val name = field.name
      var attribute: Attribute = null
      // Existing columns reuse their original attribute. A new double column such as "prediction"
      // gets type "DOUBLE" and role "regular".
      if (keys.contains(name)) { //老字段
        attribute = oriMeta.getAttribute(name)
      } else { // 新字段
        val label = name
        val attType = field.dataType.catalogString.toUpperCase()
        val role = "regular"
        attribute = new Attribute(name, label, attType, role, index)
      }
      // Indexes are renumbered from 0 in schema order, including those on reused attributes.
      attribute.setIndex(index)
      meta.addAttribute(attribute)
      index += 1
    }
    meta
  }

}

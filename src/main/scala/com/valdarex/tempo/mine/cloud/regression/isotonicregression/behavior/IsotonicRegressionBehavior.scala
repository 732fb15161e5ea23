/*
 * Fits an isotonic regression to the "exa" input dataset, then publishes the fitted pipeline model
 * and the transformed data. doExecute keeps the requested features in schema order, requires a
 * label, checks the row count, sorts the rows by the "isotonic" flag and passes them to
 * IsotonicRegressionOperator. The operator's third result is copied into infoToShow, which
 * generateModelInsight reads, so insight data is filled only after doExecute has run on the same
 * instance.
 */
package com.valdarex.tempo.mine.cloud.regression.isotonicregression.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.regression.behavior.RegressionBehavior
import com.valdarex.tempo.mine.cloud.regression.isotonicregression.IsotonicRegressionInsightData
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocessModel
import org.apache.spark.ml.tempo.algorithm.regression.isotonicregression.IsotonicRegressionOperator
import org.apache.spark.sql.{Column, DataFrame}
import scala.collection.JavaConversions._
import scala.collection.mutable

class IsotonicRegressionBehavior extends RegressionBehavior{

   /**
    * Holds one list of doubles per vector in the operator's third result.
    */
   var infoToShow = new java.util.ArrayList[java.util.ArrayList[Double]]

  def doExecute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = getNode.getId
    val df = mDset.getData
    val label = getLabel(mDset)
    var featuresTemp = getFeature(mDset)
    var features = new mutable.ArrayBuffer[String]()
    // Walking the schema instead of featuresTemp keeps features in DataFrame column order and
    // drops names the DataFrame lacks.
    df.schema.map(x => {
      if(featuresTemp.contains(x.name)){
        features.append(x.name)
      }
    })

    if (label == null) {
      var e = new MineException()
      e.setCode("ALG-E112")
      throw e
    }
    val size = df.count()
    MineBaseUtil.checkMaxSize(size, 1000000)
    val isotonic = getBoolean("isotonic")

    var sortMap = scala.collection.mutable.Map[String, String]()
    // Both sort keys take the same direction: ascending when isotonic is true, descending
    // otherwise.
    if (isotonic) {
      sortMap = mutable.Map(features.mkString(",") -> "ASC", label -> "ASC")
    }
    else {
      sortMap = mutable.Map(features.mkString(",") -> "DESC", label -> "DESC")
    }
    var df1 = order(df, sortMap)

    // The result's first element is the model, the second is the output data and the third is the
    // vectors shown as insight.
    var modelPip  = new IsotonicRegressionOperator().isotonicRegressionOperator(features.toArray[String], label,df1,isotonic)
    modelPip._3.foreach(y => {

      var arrx = new java.util.ArrayList[Double]
      y.toArray.foreach(z => {
        arrx.add(z)
      })
      infoToShow.add(arrx)
    })

    val nodeTypeId = getNode.getNodeConfigId
    setModelPortValue(new Model(nodeTypeId, id, modelPip._1))
    var middleColumns = new java.util.ArrayList[String]
    val middleCols = extactMiddleCols(modelPip._1.asInstanceOf[PipelineModel])
    // middleCols添加到middleColumns
    middleCols.foreach(x => {
      middleColumns.add(x)
    })
    mDset.setMiddleColumns(middleColumns)
    mDset.setData(modelPip._2)
    setOutPortValueBySCode("exa", mDset)
  }

  /**
   * Stage 0 must be a RegressionPreprocessModel or the cast fails; its feature vector column name
   * is returned as a one-element array.
   */
  def extactMiddleCols(pipelineModel: PipelineModel): Array[String] = {
    val pipeline = pipelineModel.stages
    val processModel:RegressionPreprocessModel = pipelineModel.stages.apply(0).asInstanceOf[RegressionPreprocessModel]
    val middleCols = Array(processModel.getFeatureVec)
    middleCols
  }

  def order(df: DataFrame, sortMap: scala.collection.mutable.Map[String, String]): DataFrame = {
    val sortArr = sortMap.toArray.map(tuple => {
      val k = tuple._1
      val v = tuple._2
      // Any direction other than "ASC" or "DESC" raises a MatchError.
      v match {
        case "DESC" => df(k).desc
        case "ASC" => df(k).asc
      }
    })
    df.orderBy(sortArr: _*)
  }
  /**
    * 返回算子数据Model insight 。为用户跟踪查看中间过程服务
    *
    * @param execution 执行
    * @param port      端口名称
    * @return
    */
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new IsotonicRegressionInsightData(port)
    // Show info is attached only for ports of type "model".
    if (getOutPortObjByCode(port).getType == "model") {
      insightdata.setShowInfo(this.infoToShow)
    }
    insightdata
  }
}

/*
 * Runs a fuzzy comprehensive evaluation on the dataset arriving at port "exa" and passes the
 * scored result on. `execute` takes factor names and weights from the "fce_factor" parameter rows
 * and checks the factor columns for nulls and for '#' or ','. It then fits MeritFCE and sorts the
 * transformed rows by descending prediction. It keeps that frame in `resdf` and emits the dataset
 * and the model. `generateModelInsight` reads the first two columns of `resdf`, so it only fills
 * insight data after `execute` has run on the same instance.
 */
package com.valdarex.tempo.mine.cloud.evaluation.fce.behavior

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.evaluation.fce.FceModelInsightData
import com.valdarex.tempo.exception.mine.algorithm.DataSetException
import com.valdarex.tempo.mine.base.utils.NullDetection
import com.valdarex.tempo.mine.cloud.evaluation.EvaluationBehavior
import com.valdarex.tempo.mine.operator._
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.algorithm.estimation.fce.MeritFCE
import org.apache.spark.sql.{DataFrame, functions}

import scala.collection.JavaConversions._

/**
  * FCE模糊模型评估算法behavior
  */
class FceBehavior extends EvaluationBehavior {
  var resdf: DataFrame = null
  /**
    * 执行
    *
    * @param execution 节点执行上下文
    */
  override def execute(execution: Execution): Unit = {
    //获取数据（dataSet）
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val df = mDset.getData.asInstanceOf[DataFrame]
    //模糊评价专家打分
    val remark = getList[String]("remark").toSeq.toArray
    val remarkValue = getList[String]("remarkValue").toSeq.toArray
    //获得评价因素及单因素评价所用权重
    val (factor, weight) = extactParam()
    // Every weighted factor gets level 1; keys come from the weight map, so a repeated factor name
    // appears once.
    val level:Map[String,Int] = weight.map(f=>(f._1,1))
    val evalObj = getString("evalObj")
    val operator = getString("operator")
    val M_method = getString("method")
    //检查是否存在空值
    NullDetection.checkNull(df,evalObj,factor)
    //字段名检查不能含有'#'或','
    factor.map(f=>{
      // The thrown DataSetException carries code ALG-C010 and the offending column name under
      // "colName".
      if(f.contains("#") || f.contains(",")){
        val ex = new DataSetException("","ALG-C010")
        ex.putCustomMessage("colName",f)
        throw ex
      }
    })
    // Keeps every column in its original order; for example, columns a,b,c stay a,b,c.
    val dataframe = df.select(df.columns(0),df.columns.tail:_*)
    val model = new MeritFCE()
      .setEvalObj(evalObj)
      .setFactor(factor)
      .setFeatureCols(factor)
      .setLevel(level)
      .setM_method(M_method)
      .setOperator(operator)
      .setWeight(weight)
      .setRemark(remark)
      .setRemarkValue(remarkValue)
      .fit(dataframe)
    // Sorted by descending prediction, so the highest-scored row comes first, and insight data
    // follows this order.
    resdf = model.transform(dataframe).sort(functions.desc("prediction"))
    mDset.setData(resdf)
    val meta = getMeta("metadata")
    mDset.setMeta(meta)
    setModelPortValue(new Model(getNode.getNodeType, model))
    setOutPortValue("exa", mDset)

  }

  /**
    *
    * 模型节点参数提取
    * @return 评价因素名及对应权重
    */
  def extactParam()={
    val factorData = getMapList("fce_factor")
    var factor = Array.empty[String]
    var weight:Map[String,Double] = Map.empty[String,Double]
    // In each parameter row, element 0 is the factor name and element 4, parsed as a Double, is
    // its weight. A repeated name appears twice in factor, but the later weight replaces the
    // earlier one.
    for((_,b) <- factorData){
      factor :+= b(0)
      weight += (b(0) -> b(4).toDouble)
    }
    (factor,weight)
  }

  /**
    * 生成模型洞察数据
    *
    * @param execution 执行
    * @param port      模型端口名称
    * @return 模型洞察数据
    */
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
   val factorData = getMapList("fce_factor")
    println("1"+factorData)
    val insightdata = new FceModelInsightData(port)
    if (resdf != null) {
      var factors = Array.empty[String]
      var factorScore = Array.empty[String]
      val evalObj = getString("evalObj")
      // Collects all result rows to the driver, taking column 0 as the factor label and column 1
      // as its score, both as strings.
      resdf.collect().map(x => {
        factors :+= x.get(0).toString
        factorScore :+= x.get(1).toString
      })
      insightdata.setFactors(factors.toList)
      insightdata.setFactorScore(factorScore.toList)
      insightdata.setEvalObj(evalObj)
      insightdata.setFactorData(factorData)
    }
    insightdata
  }
}

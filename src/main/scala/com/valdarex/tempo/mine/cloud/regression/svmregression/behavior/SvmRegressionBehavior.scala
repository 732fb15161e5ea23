/*
 * Trains an SVM regression pipeline on the dataset from port "exa". It publishes the fitted
 * pipeline as the node's model and sends the transformed data, tagged with its intermediate
 * feature columns, back out on "exa". doExecute stores the weights, intercept, sample, column
 * names, label and importance map in this behavior's mutable fields, and generateModelInsight
 * reads those fields later. Insight therefore reports only defaults until doExecute has run.
 * extactMiddleCols names the intermediate columns from the pipeline's preprocessing stage and its
 * optional scaler stage.
 */
package com.valdarex.tempo.mine.cloud.regression.svmregression.behavior

import java.util

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.regression.behavior.RegressionBehavior
import com.valdarex.tempo.mine.cloud.regression.svmregression.SvmRegressionInsightData
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.feature.{MinMaxScalerModel, StandardScalerModel}
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocessModel
import org.apache.spark.ml.tempo.algorithm.regression.svm.{SVMRegressionModel, SVMRegressionOperator}

import scala.collection.mutable
import scala.collection.JavaConversions._
/**
  * SvmRegression行为类
  *
  */
class SvmRegressionBehavior extends RegressionBehavior {

  var weightsArray =new util.ArrayList[Double]
  var intercept = 0.0
  var sample:Array[String] =Array()
  /**
   * Holds the kept feature names in input order. After training, each categorical feature is
   * swapped for one "[name=level]" entry per level. The list is appended to and not reset by
   * doExecute.
   */
  var columnNames = new util.ArrayList[String]()
  var dependentVariable=""
  var isShowVarImportance = false
  var var2Importance = mutable.Map[String,Double]()
  /**
    * 算子执行入口
    *
    * @param execution 上下文
    */
  def doExecute(execution: Execution): Unit = {
    val mDset=getInPortValue("exa").asInstanceOf[MineDataSet]
    val id=getNode.getId
    val df=mDset.getData

    val label=getLabel(mDset)
    val featuresTemp =getFeature(mDset)
    var features = mutable.ArrayBuffer[String]()
    // Keeps only requested features that exist in df, in their requested order; names missing from
    // df are dropped without error.
    featuresTemp.map{x=>
      if (df.columns.contains(x))
        {
          features.append(x)
          columnNames.add(x)
        }
    }
    val size = df.count()
    MineBaseUtil.checkMinSize(size,2)
    if (label == null) {
      val e = new MineException()
      e.setCode("ALG-E112")
      throw  e
    }
    dependentVariable = label
    val standardization=getString("standardization")
    val normalMinValue=getDouble("normalMinValue")
    val normalMaxValue=getDouble("normalMaxValue")
    val regParam=getDouble("regParam")
    val maxIter=getInt("maxIter")
    var kernelFunction=getString("kernelFunction")
    // Defaults are kernel "poly" and kernelParam 2.0. The numeric parameter is read only when its
    // string value is present.
    if(kernelFunction==null){kernelFunction="poly"}
    var kernelParam=2.0
    if(getString("kernelParam")!=null){
       kernelParam=getDouble("kernelParam")
    }
    isShowVarImportance=getBoolean("isShowVarImportance")
    // From its use below, the result holds: _1 the fitted pipeline, _2 the transformed DataFrame,
    // _3 the weights, _4 the intercept, _5 each expanded feature with entries keyed by level, and
    // _6 the importance map.
    val modelPip = new SVMRegressionOperator().SVMRegressionOperator(features.toArray,label,df,standardization,normalMinValue,normalMaxValue,regParam,maxIter,kernelFunction,
      kernelParam,isShowVarImportance)

    // Only an SVMRegressionModel stage sets sample. If there are several, the last one wins; if
    // there is none, sample keeps its previous value.
    modelPip._1.asInstanceOf[PipelineModel].stages.map(x=>
      x match {
        case mod:SVMRegressionModel => {
          sample = mod.sampled
        }
        case _ =>
      }
    )
    modelPip._3.toArray.foreach(weightsArray.add(_))
    intercept = modelPip._4
    modelPip._5.foreach(x=> {
      // Example: feature "color" with levels red and blue is removed and "[color=red]" and
      // "[color=blue]" are appended at the end, so expanded names follow all plain features.
      columnNames.remove(x._1)
      x._2.foreach(kv=>{
        columnNames.add("["+x._1+"="+kv._1+"]")
      })
    })
    var2Importance = modelPip._6
    val nodeTypeId = this.getNode.getNodeConfigId
    setModelPortValue(new Model(nodeTypeId, id, modelPip._1))
    //中间数据集
    var middleCols=extactMiddleCols(modelPip._1.asInstanceOf[PipelineModel],standardization)
    var middleColumns = new util.ArrayList[String]()
    middleCols.foreach { x => middleColumns.add(x) }
    mDset.setMiddleColumns(middleColumns)
    mDset.setData(modelPip._2)
    setOutPortValueBySCode("exa", mDset)
  }

  /**
    * 输出预处理中间数据集的特征
    *
    * @param pipelineModel 训练得到的管道模型
    * @param standardization 标准化方式
    * @return 中间数据集的特征列名
    */
  def extactMiddleCols(pipelineModel: PipelineModel,standardization:String): Array[String]={
    val stages=pipelineModel.stages
    // Stage 0 must be the preprocessing model, and for the two scaler modes stage 1 must be the
    // matching scaler. Any other standardization value, null included, returns only the
    // preprocessed vector column.
    val processModel=pipelineModel.stages(0).asInstanceOf[RegressionPreprocessModel]
    standardization match {
      case "StandardScaler"=>{
        val standardScalerModel=pipelineModel.stages(1).asInstanceOf[StandardScalerModel]
        Array(processModel.getFeatureVec,standardScalerModel.getOutputCol)
      }
      case "Normalizer"=>{
        val minMaxScalerModel =pipelineModel.stages(1).asInstanceOf[MinMaxScalerModel]
        Array(processModel.getFeatureVec,minMaxScalerModel.getOutputCol)
      }
      case _=>{
        Array(processModel.getFeatureVec)

      }
    }
  }
  //模型洞察
  override def generateModelInsight(execution: Execution, port: String): InsightData ={
    //实例化指定界面数据对象，key为端口输出别名
    val insightdata =new SvmRegressionInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    // Only a model-type port receives the trained values; any other port gets an empty insight
    // object.
    if (portType == "model") {
      insightdata.setWeightsArray(weightsArray)
      insightdata.setIntercept(intercept)
      insightdata.setColNames(columnNames)
      var sample_list = new util.ArrayList[String]()
      sample.foreach(x=> {sample_list.add(x)})
      insightdata.setSample(sample_list)
      insightdata.setDependentVariable(dependentVariable)
      // Importance is attached only if it was requested when the model was trained.
      if (isShowVarImportance)
      {
        insightdata.setVar2Importance(var2Importance)
      }
    }
    insightdata
  }
}

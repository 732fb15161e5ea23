/*
 * Trains an L1/L2 sparse-iteration classifier as a pipeline node and keeps its fitted parameters
 * for display. doExecute reads the "exa" dataset and node parameters, calls the operator, and
 * copies the class names, intercepts, sample rows, coefficient rows and variable importance into
 * fields. It then publishes the model and the transformed data. generateModelInsight reads those
 * fields, so it has content only after doExecute has run on the same instance.
 */
package com.valdarex.tempo.mine.cloud.classification.l1l2sparseiteration.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.classification.l1l2sparseiteration.L1l2ClassificationInsightData
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.algorithm.classification.l1l2sparseiteration.L1L2SparseIterationClassificationOperator
import org.apache.spark.sql.DataFrame

import scala.collection.mutable.ArrayBuffer

class L1L2SparseIterationBehavior extends ClassificationBehavior {
  /**
   * Filled by doExecute from the operator result and read by generateModelInsight.
   */
  var intercepts = new util.ArrayList[java.lang.Double]()
  var weights = new util.ArrayList[util.List[java.lang.Double]]()
  var samples = new util.ArrayList[util.List[java.lang.Double]]()
  //类标签集合
  var clsNameList = new util.ArrayList[String]()
  var kernelType = "poly"
  var isShowVarImportance = false
  var var2Importance =scala.collection.mutable.Map[String, Double]()
  def doExecute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = getNode.getId
    val df = mDset.getData.asInstanceOf[DataFrame]
    val featuresTemp = getFeature(mDset)
    val label = getLabel(mDset)
    val features = new ArrayBuffer[String]()
    import scala.collection.JavaConverters._
    // Keeps only listed features that are actual DataFrame columns, in getFeature order; e.g.
    // features a, b, z over columns a, b gives a, b.
    featuresTemp.asScala.map { x => if (df.columns.contains(x)) features.append(x) }
    val standardization = getString("standardization")
    val normalMinValue = getDouble("normalMinValue")
    val normalMaxValue = getDouble("normalMaxValue")
    isShowVarImportance=getBoolean("isShowVarImportance")
    val isLambdaSetted = getBoolean("isLambdaSetted")
    kernelType = getString("kernelType")
    val kernelParam = getDouble("kernelParam")
    val sparseK = getInt("sparseK")
    val regParam = getDouble("regParam")
    val maxIter = getInt("maxIter")
    // The step size is fixed here rather than read from node parameters.
    val stepSize = 0.1

    val modelPip=L1L2SparseIterationClassificationOperator.L1L2SparseIterationOperator(features.toArray,
      label,df,standardization,normalMinValue,normalMaxValue,isLambdaSetted,kernelType,kernelParam,sparseK,regParam,
      maxIter,stepSize,isShowVarImportance)
    // Tuple slots: _1 model, _2 output data, _3 sample rows, _4 class names, _5 coefficient rows,
    // _6 intercepts, _7 variable importance.
    val svc=modelPip._3
    val clsNames=modelPip._4//类别集合
    val coefs=modelPip._5
    val interps=modelPip._6
    clsNames.foreach{x=>
      clsNameList.add(x)
    }
    interps.foreach{interp=>{
      intercepts.add(interp)
    }}
    // The sample rows can be null; then samples stays empty.
    if(svc!=null){
      svc.foreach{row=>{
        val rowList = new util.ArrayList[java.lang.Double]()
        row.foreach{row=>{
          rowList.add(row)
        }}
        samples.add(rowList)
      }}
    }
    coefs.foreach(row=>{
      val rowList = new util.ArrayList[java.lang.Double]()
      row.foreach{row=>{
        rowList.add(row)
      }}
      weights.add(rowList)
    })
    var2Importance=modelPip._7
    val nodeTypeId = getNode.getNodeConfigId
    setModelPortValue(new Model(nodeTypeId, id, modelPip._1))
    // The same dataset object is reused, with its data replaced by the operator's output before it
    // is passed on through "exa".
    mDset.setData(modelPip._2)
    setOutPortValue("exa", mDset)
  }
  /**
    * 生成算子信息
    *
    * @param execution 任务执行实例
    * @param port      端口名
    * @return InsightData model端口的算子信息
    */
  override def generateModelInsight(execution: Execution,port: String): InsightData = {
    val insightdata = new L1l2ClassificationInsightData(port)
    val portType = this.getOutPortObjByCode(port).getType
    // Any other port type gets an insight carrying only the port code.
    if (portType == "model") {
      insightdata.setKernelType(kernelType)
      insightdata.setSamples(samples)
      insightdata.setClsNames(clsNameList)
      insightdata.setWeights(weights)
      insightdata.setIntercepts(intercepts)
      if(isShowVarImportance){
        import scala.collection.JavaConverters._
        insightdata.setVar2Importance(var2Importance.asJava)
      }
    }
    insightdata
  }
}

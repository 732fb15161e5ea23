/*
 * Runs an automatic regression search as a workflow node and publishes the winning model.
 * doExecute reads the "exa" dataset and the panel settings, turns each algorithm's parameter
 * settings into a tuple, and passes everything to AutoRegression, which returns all results plus
 * the index of the best one. The best result's insight values are copied into mutable fields,
 * chosen by the algorithm-name prefix. A Model and the transformed dataset are then written to the
 * output ports. generateModelInsight and createModelInsightData read those fields back, so they
 * reflect the most recent doExecute, or the initial field values if it has not run.
 */
package com.valdarex.tempo.mine.cloud.evaluation.autoreg.behavior

import com.alibaba.fastjson.JSON
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.cloud.evaluation.autoreg.AutoRegInsightData
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.feature.{MinMaxScalerModel, StandardScalerModel}
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocessModel
import org.apache.spark.ml.tempo.algorithm.regression.autoregression.AutoRegression
import org.apache.spark.ml.tempo.algorithm.regression.svm.SVMRegressionModel
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer
/**
 * Built by getBestAlgId: the full result name, the tuned parameters, and a producer id.
 */
case class BestModel(bestAlgName: String, bestParams: Map[String, String], bestAlgId: String)

/**
 * Every field below is instance state that doExecute fills for the latest run and that the two
 * insight builders read afterwards.
 */
class AutoRegBehavior extends ClassificationBehavior {
  /**
   * Holds the tree text, taken from the first insight entry; set only when the winner is
   * decisiontreereg, randomforestreg or gbtregression.
   */
  var treeString                                                          = ""
  /**
   * Set from the first insight entry when curveregression wins.
   */
  var coefficientList:Array[Double]                                       = Array();

  /**
   * The bpneuralnetwork fields stay null until a bpneuralnetwork result wins, and are converted to
   * Java collections for the insight object.
   */
  var lay: java.util.List[Integer]                                         = null
  var weight: java.util.List[java.lang.Double]                             = null
  var inputLabelArr: java.util.List[String]                                = null
  var outputLabelArr: java.util.List[String]                               = new java.util.ArrayList[String]()
  var weightMap: java.util.Map[String, java.util.List[java.util.List[java.lang.Double]]] = null
  var thetaMap: java.util.Map[String, java.util.List[java.lang.Double]]    = null

  /**
   * Set to the label column when the winner is linearregression or svmregression.
   */
  var dependentVariable                                                   = ""
  var infoToShow: java.util.ArrayList[java.lang.Double]                   = new java.util.ArrayList[java.lang.Double]()
  var columnNames: java.util.ArrayList[String]                            = new java.util.ArrayList[String]()
  var equationList: Array[Double]                                         = Array()
  /**
   * Maps a categorical column name to its per-value coefficients; used to replace that column in
   * columnNames with one "[column=value]" entry per value.
   */
  var coefsTable: scala.collection.mutable.Map[String, scala.collection.mutable.Map[String, Double]] = scala.collection.mutable.Map()

  var weightsArray: java.util.ArrayList[java.lang.Double]                 = new java.util.ArrayList[java.lang.Double]()
  var intercept: java.lang.Double                                         = 0.0
  /**
   * Filled from the SVMRegressionModel stage of the winning pipeline, if it has one.
   */
  var sample: Array[String]                                               = Array()
  /**
   * The part of the winning result name before the first underscore; every per-algorithm match
   * keys on it.
   */
  var bestModelName                                                       = ""
  var params: Map[String, String]                                         = Map[String, String]()

  var modelPorts: ArrayBuffer[String]                                     = _
  var dataPorts: ArrayBuffer[String]                                      = _

  var inputMeta                                                           : com.valdarex.tempo.mine.operator.datameta.Meta = _
  var inputCols                                                           : Array[String] = _
  var outputCols                                                          : Array[String] = _
  var outputDf                                                            : DataFrame = _
  var intputDf                                                            : DataFrame = _

  var isGetImportance                                                     = false
  /**
   * Taken from the sixth field of the winning result; copied into the insight only when
   * isGetImportance is true.
   */
  var var2Importance: collection.mutable.Map[String, java.lang.Double]    = scala.collection.mutable.Map[String, java.lang.Double]()

  /**
   * Throws MineException with code "ALG-E112" when no label is configured. The feature filter runs
   * before that check.
   */
  def doExecute(execution: Execution): Unit = {

    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = this.getNode.getId
    var df = mDset.getData.asInstanceOf[DataFrame]
    // 获取算子面板设置数据字段
    val label = getLabel(mDset)
    val featuresTemp = getFeature(mDset)
    // Keeps the panel order but drops any configured feature the DataFrame lacks. For example,
    // configured [a, b, c] with columns a and c gives [a, c].
    var features = new ArrayBuffer[String]()
    featuresTemp.asScala.map{ x=> if(df.columns.contains(x)) features.append(x)}
    if (label == null) {
      val e = new MineException
      e.setCode("ALG-E112")
      throw e
    }

    // Recreated on every run, so ports and insight lists from a previous run do not carry over.
    modelPorts = new ArrayBuffer[String]
    dataPorts = new ArrayBuffer[String]
    this.infoToShow = new java.util.ArrayList[java.lang.Double]()
    this.columnNames = new java.util.ArrayList[String]()
    this.weightsArray = new java.util.ArrayList[java.lang.Double]()
    this.outputLabelArr = new java.util.ArrayList[String]()
    // These lists are read by position, with one entry per candidate algorithm.
    val algIdList = this.getList("algIdList").asScala.toList.map(_.toInt)
    val algNameList = this.getList("algNameList").asScala.toList
    val isCrossValidList = this.getList("isCrossValidList").asScala.toList.map(_.toBoolean)
    val paramMethodList = this.getList("paramMethodList").asScala.toList
    val autoParamSetList = this.getMapList("autoParamSet")
    // The kNum and isGetImportance values are passed straight to the search.
    val kNum = this.getInt("kNum")
    this.isGetImportance = this.getBoolean("isGetImportance")
    // 解析json格式参数配置
    var autoParamSet = List[(Array[String], Array[Array[String]], Array[Double], Array[Double], Array[Double], Array[String])]()
    // Looks up each algorithm's settings under its index written as a string, e.g. "0". A method
    // name that is not recognised adds no tuple.
    for (i <- 0 until paramMethodList.length) {
      var istr = i.toString
      paramMethodList(i) match {
        case "default" => autoParamSet = autoParamSet :+ (null, null, null, null, null, null)
        case "grid" => {
          val v0 = JSON.parseArray(autoParamSetList.get(istr).asScala(0).asInstanceOf[String]).asScala.map(_.toString).toArray
          val v1 = JSON.parseArray(autoParamSetList.get(istr).asScala(1).asInstanceOf[String]).asScala.map(_.toString.toDouble).toArray
          val v2 = JSON.parseArray(autoParamSetList.get(istr).asScala(2).asInstanceOf[String]).asScala.map(_.toString.toDouble).toArray
          val v3 = JSON.parseArray(autoParamSetList.get(istr).asScala(3).asInstanceOf[String]).asScala.map(_.toString.toDouble).toArray
          val v4 = JSON.parseArray(autoParamSetList.get(istr).asScala(4).asInstanceOf[String]).asScala.map(_.toString).toArray
          autoParamSet = autoParamSet :+ (v0, null, v1, v2, v3, v4)
        }
        case "list" => {
          val v0 = JSON.parseArray(autoParamSetList.get(istr).asScala(0).asInstanceOf[String]).asScala.map(_.toString).toArray
          // Each JSON element is split on commas, so "0.1,0.5" becomes Array("0.1", "0.5").
          val v1 = JSON.parseArray(autoParamSetList.get(istr).asScala(1).asInstanceOf[String]).asScala.map(_.toString.split(",")).toArray
          autoParamSet = autoParamSet :+ (v0, v1, null, null, null, null)
        }
        case _ =>
      }
    }

    // Returns the array of result tuples together with the index of the best one. The tuple field
    // types are those listed in getBestAlgId's signature.
    val resDataAndModel = new AutoRegression()
      .autoRegressionProcess(df,
      features.toArray,
      label,
      algIdList,
      algNameList,
      isCrossValidList,
      paramMethodList,
      kNum,
      isGetImportance,
      autoParamSet)
    val bestInd = resDataAndModel._2
    val bestRes = resDataAndModel._1(bestInd)
    val bestModel = bestRes._3
    val bestData = bestRes._4
    val bestParameter = bestRes._2
    this.var2Importance = bestRes._6

    this.params = bestParameter
    // 构造模型节点输出数据结构
    val nodeTypeId = this.getNode.getNodeConfigId
    // For example, "linearregression_2" becomes "linearregression".
    this.bestModelName = bestRes._1.split("_")(0)
    val bestModelInsightList = bestRes._7
    // The layout of the insight list depends on the algorithm, so each case casts its entries by
    // position.
    this.bestModelName match {
      case "decisiontreereg" => {
        this.treeString = bestModelInsightList.head.toString
      }
      case "randomforestreg" => {
        this.treeString = bestModelInsightList.head.toString
      }
      case "gbtregression" =>{
        this.treeString = bestModelInsightList.head.toString
      }
      case "linearregression" =>{
        this.dependentVariable = label
        // The first insight entry holds the equation values and the last holds the categorical
        // coefficient table.
        this.equationList = bestModelInsightList.head.asInstanceOf[Array[Double]]
        this.coefsTable =
          bestModelInsightList.last.asInstanceOf[scala.collection.mutable.Map[String, scala.collection.mutable.Map[String, Double]]]
        // These are appends onto infoToShow and columnNames, which are recreated at the start of
        // each doExecute.
        this.equationList.foreach(x => this.infoToShow.add(x.doubleValue()))
        features.foreach(x => this.columnNames.add(x))
        // Expands categorical columns. If "color" has coefficients for red and blue, "color" is
        // removed and "[color=red]" and "[color=blue]" are appended at the end.
        this.coefsTable
          .foreach { item =>
            val label = item._1
            this.columnNames.remove(label)
            item._2.foreach { kv =>
              val columnName = "[" + label + "=" + kv._1 + "]"
              this.columnNames.add(columnName)
            }
          }
      }
      case "svmregression" =>{
        this.dependentVariable = label
        // Only a stage of type SVMRegressionModel supplies the sample; any other stage is ignored.
        bestModel.stages.foreach {
          case featureModel: SVMRegressionModel => this.sample = featureModel.sampled()
          case _ =>
        }
        // Entry 0 is the weight vector, entry 1 the intercept and entry 2 the categorical table,
        // which is expanded in the same way as for linear regression.
        bestModelInsightList(0).asInstanceOf[Vector]
          .toArray
          .foreach(x => this.weightsArray.add(x.doubleValue()))
        this.intercept = bestModelInsightList(1).asInstanceOf[Double]
        features.foreach(x => this.columnNames.add(x))
        bestModelInsightList(2)
          .asInstanceOf[scala.collection.mutable.Map[String, scala.collection.mutable.Map[String, Double]]]
          .foreach { item =>
            val label = item._1
            this.columnNames.remove(label)
            item._2.foreach { kv =>
              val columnName = "[" + label + "=" + kv._1 + "]"
              this.columnNames.add(columnName)
            }
          }
      }
      case "curveregression" =>{
        this.coefficientList = bestModelInsightList.head.asInstanceOf[Array[Double]]
      }
      case "bpneuralnetwork" =>{
        // Entry 0 holds the layer sizes, 1 the flat weights, 2 the weight matrices per layer, 3
        // the theta values and 4 the input labels. The integer map keys become strings.
        this.outputLabelArr.add(label)
        this.lay = bestModelInsightList(0).asInstanceOf[Array[Int]].toList.map(f => f.asInstanceOf[Integer]).asJava
        this.weight = bestModelInsightList(1).asInstanceOf[Vector].toArray.toList.map(x => x.asInstanceOf[java.lang.Double]).asJava
        this.inputLabelArr = bestModelInsightList(4).asInstanceOf[Array[String]].toList.asJava
        this.weightMap = bestModelInsightList(2).asInstanceOf[scala.collection.mutable.Map[Int,Array[Array[Double]]]].map(f => (f._1.toString,
          f._2.map(s => s.map(x => x.asInstanceOf[java.lang.Double]).toList.asJava).toList.asJava)).asJava
        this.thetaMap = bestModelInsightList(3).asInstanceOf[scala.collection.mutable.Map[Int, Array[Double]]].map(f => (f._1.toString, f._2.map(x => x.asInstanceOf[java.lang.Double]).toList.asJava)).asJava
      }
      case _ =>
    }

    // The published model wraps the winning pipeline and takes its producer id from getBestAlgId.
    val model = new Model(nodeTypeId, id, bestModel)
    model.setProducerNodeId(this.getBestAlgId(resDataAndModel).bestAlgId)
    model.setProducerNodeLabel(this.bestModelName)
    // The input MineDataSet object is updated in place and then re-emitted on the "exa" output
    // port.
    mDset.setData(bestData)
    mDset.setMiddleColumns(this.getDsMiddleCols(bestModel))

    // Must run after the match above, because createModelInsightData reads the fields it sets.
    model.setInsightData(this.createModelInsightData())

    this.setModelPortValue(model)
    this.setOutPortValueBySCode("exa", mDset)
  }

  /**
   * Lists intermediate column names from the pipeline's stages. With three or more stages, stage 0
   * is cast to RegressionPreprocessModel, and the cast throws if it is another type. With exactly
   * four stages, the output column of a standard or min-max scaler in stage 1 is added. For
   * example, four stages with a StandardScalerModel give [feature vector column, scaled column],
   * and two stages give an empty list.
   */
  def getDsMiddleCols(model:PipelineModel): java.util.ArrayList[String] = {
    val cols = new java.util.ArrayList[String]()
    val stages = model.stages
    if(stages.length >= 3){
      val procModel = stages(0).asInstanceOf[RegressionPreprocessModel]
      cols.add(procModel.getFeatureVec)
      if(stages.length == 4){
        stages(1) match {
          case stdModel: StandardScalerModel => cols.add(stdModel.getOutputCol)
          case minmaxModel: MinMaxScalerModel => cols.add(minmaxModel.getOutputCol)
          case _ =>
        }
      }
    }
    cols
  }

  /**
   * The id is "AutoClassification_" followed by the tuple's last Int field, so 3 gives
   * "AutoClassification_3". The name is kept whole, without splitting at the underscore.
   */
  def getBestAlgId(resDataAndModel: (Array[(String, Map[String, String], PipelineModel, Dataset[Row], Double, collection.mutable.Map[String, java.lang.Double], List[Any], Int)], Int)): BestModel = {
    val bestIndex = resDataAndModel._2
    val bestRes = resDataAndModel._1(bestIndex)
    val bestAlgName = bestRes._1
    val bestParams = bestRes._2
    val bestAlgId = "AutoClassification_"+bestRes._8
    BestModel(bestAlgName, bestParams, bestAlgId)
  }

  /**
   * Fills data only when the port's type is "model"; any other port gets an AutoRegInsightData
   * carrying just the port code. Unlike createModelInsightData, it does not set a producer node
   * type id.
   */
  override def generateModelInsight(execution: Execution, port: String): AutoRegInsightData = {
    val autoRegInsightData = new AutoRegInsightData(port)
    val portType: String = this.getOutPortObjByCode(port).getType
    portType match {
      case "model" => {
        autoRegInsightData.setParams(this.params.asJava)
        autoRegInsightData.setBestModelName(this.bestModelName)
        this.bestModelName match {
          case "decisiontreereg" =>{
            autoRegInsightData.setTreeString(this.treeString)
          }
          case "randomforestreg" =>{
            autoRegInsightData.setTreeString(this.treeString)
          }
          case "gbtregression" => {
            autoRegInsightData.setTreeString(this.treeString)
          }
          case "linearregression"=>{
            autoRegInsightData.setShowInfo(this.infoToShow)
            autoRegInsightData.setColNames(this.columnNames)
            autoRegInsightData.setDependentVariable(this.dependentVariable)
          }
          case "svmregression"=>{
            autoRegInsightData.setWeightsArray(this.weightsArray)
            autoRegInsightData.setIntercept(this.intercept)
            autoRegInsightData.setColNames(this.columnNames)
            var sampleList = new java.util.ArrayList[String]()
            // Copies each sample string into a Java list and also prints it to standard output.
            this.sample.foreach { x =>
              sampleList.add(x)
              println(x)
            }
            autoRegInsightData.setSample(sampleList)
            autoRegInsightData.setDependentVariable(this.dependentVariable)
          }
          // Curve regression adds nothing beyond the params and model name already set.
          case "curveregression" =>{

          }
          case "bpneuralnetwork" =>{
            autoRegInsightData.setLay(this.lay)
            autoRegInsightData.setInputLabelArr(this.inputLabelArr)
            autoRegInsightData.setOutputLabelArr(this.outputLabelArr)
            autoRegInsightData.setThetaMap(this.thetaMap)
            autoRegInsightData.setWeight(this.weight)
            autoRegInsightData.setWeightMap(this.weightMap)
          }
          case _ =>
        }

        // Importance is attached only when the flag from the last doExecute is true.
        if (this.isGetImportance) {
          autoRegInsightData.setVar2Importance(this.var2Importance.asJava)
        }
      }
      case _ =>
    }
    autoRegInsightData
  }

  /**
   * Builds the insight attached to the published model, with port "model" and producer type
   * "autoreg". Its per-algorithm branches match those of generateModelInsight.
   */
  def createModelInsightData(): AutoRegInsightData = {
    val autoRegInsightData = new AutoRegInsightData("model")
    autoRegInsightData.setProducerNodeTypeId("autoreg")
    autoRegInsightData.setParams(this.params.asJava)
    autoRegInsightData.setBestModelName(this.bestModelName)
    this.bestModelName match {
      case "decisiontreereg" =>{
        autoRegInsightData.setTreeString(this.treeString)
      }
      case "randomforestreg" =>{
        autoRegInsightData.setTreeString(this.treeString)
      }
      case "gbtregression" => {
        autoRegInsightData.setTreeString(this.treeString)
      }
      case "linearregression"=>{
        autoRegInsightData.setShowInfo(this.infoToShow)
        autoRegInsightData.setColNames(this.columnNames)
        autoRegInsightData.setDependentVariable(this.dependentVariable)
      }
      case "svmregression"=>{
        autoRegInsightData.setWeightsArray(this.weightsArray)
        autoRegInsightData.setIntercept(this.intercept)
        autoRegInsightData.setColNames(this.columnNames)
        // Copies the SVM sample into a Java list, printing each entry on the way.
        var sampleList = new java.util.ArrayList[String]()
        this.sample.foreach { x =>
          sampleList.add(x)
          println(x)
        }
        autoRegInsightData.setSample(sampleList)
        autoRegInsightData.setDependentVariable(this.dependentVariable)
      }
      case "curveregression" =>{

      }
      case "bpneuralnetwork" =>{
        autoRegInsightData.setLay(this.lay)
        autoRegInsightData.setInputLabelArr(this.inputLabelArr)
        autoRegInsightData.setOutputLabelArr(this.outputLabelArr)
        autoRegInsightData.setThetaMap(this.thetaMap)
        autoRegInsightData.setWeight(this.weight)
        autoRegInsightData.setWeightMap(this.weightMap)
      }
      case _ =>
    }

    // Importance is added only when requested in the panel settings.
    if (this.isGetImportance) {
      autoRegInsightData.setVar2Importance(this.var2Importance.asJava)
    }
    autoRegInsightData
  }

}

/*
 * Compares several time-series forecasting models inside one workflow node and picks the best of
 * them. execute pairs each incoming model port with a dataset port by their order and finds one
 * target column that all the models share. It collects each model's predictions, then passes the
 * models and their datasets to TsEvaluation. TsEvaluation returns per-model error metrics, the
 * best model, that model's output frame and the actual values. The results stay in the mutable
 * fields, so generateModelInsight reports them after execute has run, and getEvalMineDataSet reads
 * pid, pidName and sourceModelNodeNames set by execute.
 */
package com.valdarex.tempo.mine.cloud.evaluation.timeseries.behavior

import java.sql.Timestamp
import java.text.SimpleDateFormat
import java.util
import java.util.Date

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.evaluation.timeseries.TimeSeriesEvalInsightData
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.timeseries.vectorautoreg.VectorAutoRegModel
import org.apache.spark.ml.tempo.model.evaluation.timeseries.TsEvaluation
import com.valdarex.tempo.mine.operator._
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.{AutoBehavior, NodeImpl}
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType, TimestampType}
import org.apache.spark.sql.{DataFrame, Dataset, Row, SparkSession}

import scala.collection.mutable.ArrayBuffer

/**
  * 时间序列评估算子
  */
class TimeseriesEvaluationBehavior extends AutoBehavior{

  /**
   * Labels of the model-producing nodes, in input order, shown as the model list in the insight.
   */
  var modelNameList = new util.ArrayList[String]()
  /**
   * Maps each model label to its predicted values; after evaluation a "real" entry holds the
   * actual values.
   */
  var errorChartData = new util.HashMap[String, util.ArrayList[java.lang.Double]]()
  /**
   * One metric map per model, in the order TsEvaluation returns its results.
   */
  var errorTableData = new util.ArrayList[util.HashMap[String, java.lang.Double]]()
  var bestModelLabel = ""
  /**
   * Rebuilt on each execute; index i lines up with modelDataList(i) here and with data(i) in
   * getEvalMineDataSet.
   */
  var sourceModelNodeNames = new ArrayBuffer[String]()
  var pid = ""
  var pidName = ""

  def execute(execution: Execution): Unit = {
    pid = execution.getVariable("pId").toString
    pidName = execution.getVariable("appName").toString
    val pipelineModelcode2ModelNodeLabel = new util.HashMap[Int,String]()
    val pipelineModelcode2Model = new util.HashMap[Int,Model]()

    val modelData = ArrayBuffer[(PipelineModel, Dataset[Row])]()
    val incomingTransitions = getNode().getIncomingTransitions().toArray()
    var modelDataList = new ArrayBuffer[Object]
    var datasetDataList = new ArrayBuffer[Object]
    sourceModelNodeNames = new ArrayBuffer[String]
    // Only ports typed "model" or "dataset" are kept, so the i-th model is paired with the i-th
    // dataset in the order of the incoming transitions.
    for (x <- incomingTransitions) {
      val transition = x.asInstanceOf[Transition]
      val port = transition.getTargetPort
      val nodeId = node.getId
      val sourceNode = transition.getSource
      val source = sourceNode.asInstanceOf[NodeImpl]
      //目标端口名以节点ID加一个分隔符开头，截去后得到端口编码
      val portCode = port.substring(nodeId.length + 1)
      val portType = this.getInPortObjByCode(portCode).getType
      val portData = getInPortValue(portCode)
      if(portType == "model"){
        modelDataList.append(portData)
        val model = portData.asInstanceOf[Model]
        sourceModelNodeNames.append(model.getProducerNodeLabel)
      }else if(portType == "dataset"){
        datasetDataList.append(portData)
      }
    }
    // Pairing by index needs equal counts, otherwise ALG-E126 is raised.
    if(modelDataList.size != datasetDataList.size){
      val e = new MineException
      e.setCode("ALG-E126")
      throw e
    }
    // Each analyzeCols slot holds either an Array[String] of endogenous columns for a vector
    // autoregression model or a single prediction column name; varLens holds how many names that
    // slot has.
    var analyzeCols = new Array[Any](modelDataList.size)
    var varLens = new Array[Int](analyzeCols.length)
    var varModelFlags = new Array[Boolean](analyzeCols.length)

    for( i <- 0 until modelDataList.size){
      val obj = modelDataList.apply(i)
      if(obj.asInstanceOf[Model].getData.isInstanceOf[PipelineModel]){
        var curModel = obj.asInstanceOf[Model].getData.asInstanceOf[PipelineModel]
        var transformer = curModel.stages(0)
        // Only the first pipeline stage is inspected, and its uid prefix decides the model kind.
        if(transformer.uid.startsWith("VectorAutoRegression")){
          varModelFlags(i) = true
          val algModel = transformer.asInstanceOf[VectorAutoRegModel]
          val endoVars = algModel.endoCols
          analyzeCols(i) = endoVars
          varLens(i) = endoVars.length
        }else{
          varModelFlags(i) = false
          // For other models the column is the dataset attribute whose role is "prediction", or
          // null if there is none.
          analyzeCols(i) = extactParam(datasetDataList(i).asInstanceOf[MineDataSet])
          varLens(i) = 1
        }
      }else{
        val e = new MineException
        e.setCode("ALG-E181")
        throw e
      }
    }

    // checkInd is the pair (whether a common target column exists, that column).
    val checkInd = getAnalyzeCol(analyzeCols, varLens)

    if(checkInd._1){
      val predictionCol = checkInd._2
      // Reassigned on each pass, so after the loop it holds the last dataset, which later receives
      // the best frame.
      var mDset: MineDataSet = null
      for (i <- 0 until modelDataList.size) {
        mDset = datasetDataList.apply(i).asInstanceOf[MineDataSet]
        val modelMeta = modelDataList.apply(i).asInstanceOf[Model]
        val model = modelMeta.getData.asInstanceOf[PipelineModel]
        // The best model returned by TsEvaluation is mapped back to its label and Model through
        // this hash code.
        val modelHashCode = model.hashCode()
        pipelineModelcode2ModelNodeLabel.put(modelHashCode,sourceModelNodeNames.apply(i))
        pipelineModelcode2Model.put(modelHashCode,modelMeta)

        //modelName
        modelNameList.add(sourceModelNodeNames(i))
        //errorChartData
        val df = mDset.getData.asInstanceOf[Dataset[Row]]
        val predictData = new util.ArrayList[java.lang.Double]()
        df.select(predictionCol+"_prediction").collect().foreach(row =>{
          val predictVal=row.mkString("").toDouble
          predictData.add(predictVal)
        })
        errorChartData.put(sourceModelNodeNames(i), predictData)

        val resModel = modelMeta.getData.asInstanceOf[PipelineModel]
        modelData.append((resModel, df))
      }

      val models = modelData.toArray[(PipelineModel, DataFrame)]
      val timeSeriesAssess = new TsEvaluation().setmodeldata(models).setAnalyzeCol(predictionCol)
      val result = timeSeriesAssess.getEvaluation
      //errorTableData
      val errorTableArray = result._1
      // Tuple fields 1 to 9 map in order to the named metrics, one map per model.
      errorTableArray.foreach(f => {
        val rowMapData = new util.HashMap[String,java.lang.Double]()
        rowMapData.put("mae",f._1)
        rowMapData.put("mre",f._2)
        rowMapData.put("mse",f._3)
        rowMapData.put("maxAerror",f._4)
        rowMapData.put("minAerror",f._5)
        rowMapData.put("maxRerror",f._6)
        rowMapData.put("minRerror",f._7)
        rowMapData.put("errorVar",f._8)
        rowMapData.put("MSESqrt",f._9)
        errorTableData.add(rowMapData)
      })

      //bestModelLabel
      val bestModel = result._2
      // HashMap.get gives null when the best model's hash code matches none of the inputs.
      bestModelLabel = pipelineModelcode2ModelNodeLabel.get(bestModel.hashCode())

      //设置导出到下游数据集的内容
      val bestDataFrame = result._3
      //errorChartData实际值
      val realData = new util.ArrayList[java.lang.Double]()
      result._4.foreach(x => {
        realData.add(x)
      })
      errorChartData.put("real", realData)

      // The last input dataset keeps its meta but now carries the best model's output frame.
      mDset.setData(bestDataFrame)
      val sparkSession = bestDataFrame.sparkSession
      val evalMineDataSet = getEvalMineDataSet(result._1,sparkSession)

      //设置输出端口值
      setOutPortValue("model", pipelineModelcode2Model.get(bestModel.hashCode()))
      setOutPortValue("exa", mDset)
      setOutPortValue("out", evalMineDataSet)
    }else{
      val e = new MineException
      e.setCode("ALG-E127")
      throw e
    }
  }

  /**
   * Built only from fields filled by execute, so before execute it reports empty lists and an
   * empty best label.
   */
  override def generateModelInsight(execution: Execution, port: String): TimeSeriesEvalInsightData = {
    val insightDataModel = new TimeSeriesEvalInsightData(port)
    //评估结果数据封装
    insightDataModel.setEvalType("TIMESERIES_EVAL")
    insightDataModel.setErrorChartData(errorChartData)
    insightDataModel.setErrorTableData(errorTableData)
    insightDataModel.setModelNameList(modelNameList)
    insightDataModel.setBestModelLabel(bestModelLabel)
    insightDataModel
  }
  /**
   * Returns the key of the last attribute with role "prediction" in map iteration order, or null
   * when no attribute has that role; map is used here only for its side effect.
   */
  def extactParam(mDset: MineDataSet) : String = {
    val metas = scala.collection.JavaConversions.mapAsScalaMap(mDset.getMeta().getAttributes())
    var labelAttr:String = null
    metas.map(f => {
      val role = f._2.getRole();
      if("prediction".equals(role))
        labelAttr = f._1
    })
    labelAttr
  }
  /**
   * If every length is 1, all names must match, e.g. "y","y" gives (true,"y"). If every length is
   * above 1, the result is false. Otherwise the single names must agree and each longer list must
   * contain that name: "y" with ["y","x"] gives (true,"y"), but "y" with ["a","b"] gives
   * (false,""). With no inputs, lens.max throws.
   */
  def getAnalyzeCol(nameArr:Array[Any], lens: Array[Int]): Tuple2[Boolean, String] ={
    var tuple:Tuple2[Boolean, String] = null
    if(lens.max == 1){
      var newNames = nameArr.map(any =>{
        if(any.isInstanceOf[String]){
          any.asInstanceOf[String]
        }else{
          any.asInstanceOf[Array[String]].apply(0)
        }
      })
      tuple = new Tuple2[Boolean, String](checkUni(newNames), newNames.apply(0))
    }else if(lens.min > 1) {
      tuple = new Tuple2[Boolean, String](false, "")
    }else{
      val singleBuffer = new ArrayBuffer[String]
      val multiBuffer = new ArrayBuffer[Array[String]]
      nameArr.foreach(any => {
        if(any.isInstanceOf[String]){
          singleBuffer.append(any.asInstanceOf[String])
        }else if(any.asInstanceOf[Array[String]].length == 1){
          singleBuffer.append(any.asInstanceOf[Array[String]].apply(0))
        }else{
          multiBuffer.append(any.asInstanceOf[Array[String]])
        }
      })
      if(checkUni(singleBuffer.toArray)){
        val singleName = singleBuffer.apply(0)
        var index = true
        multiBuffer.foreach( arr => {
          if(!arr.contains(singleName))
            index = false
        })
        index match{
          case true => tuple = new Tuple2[Boolean, String](true, singleName)
          case false => tuple = new Tuple2[Boolean, String](false, "")
        }
      }else{
        tuple = new Tuple2[Boolean, String](false, "")
      }
    }
    tuple
  }
  /**
   * True when every name equals the first, e.g. ["y","y"] gives true and ["y","z"] gives false; an
   * empty array throws on apply(0).
   */
  def checkUni(nameArr: Array[String]): Boolean = {
    val len = nameArr.length
    var flag = true
    val uniName = nameArr.apply(0)
    for (i <- 1 until len) {
      if (!nameArr.apply(i).equals(uniName)) {
        flag = false
      }
    }
    flag
  }
  //输出评估结果数据集格式定义及转化
  def getEvalMineDataSet(data: Array[(Double, Double, Double, Double, Double, Double, Double, Double,Double)]
                         , sparkSession:SparkSession): MineDataSet = {
    val evalMeta: Meta = new Meta
    // The first three columns are strings, index 3 is a timestamp and the rest are doubles; both
    // the meta and the schema follow this order.
    val colNames = Array("pid", "pidName", "modelName", "createTime", "mse", "mae", "maxAerror", "mre", "maxRerror")
    var idx = 0
    var fields = Seq[StructField]()
    for (x <- colNames) {
      if (idx < 3) {
        evalMeta.addAttribute(new Attribute(x, x, "STRING", "regular", idx))
        fields = fields :+ StructField(x,StringType, nullable = true)
      }else if(idx == 3){
        evalMeta.addAttribute(new Attribute(x, x, "TIMESTAMP", "regular", idx))
        fields = fields :+ StructField(x,TimestampType, nullable = true)
      } else {
        evalMeta.addAttribute(new Attribute(x, x, "DOUBLE", "regular", idx))
        fields = fields :+ StructField(x, DoubleType, nullable = true)
      }
      idx = idx + 1
    }

    val curDate = new Date()
    val dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    // Formatting and parsing again drops milliseconds, e.g. 12:30:45.678 becomes 12:30:45.0.
    val curTime:Timestamp = Timestamp.valueOf(dateFormat.format(curDate))

    val sparkContext = sparkSession.sparkContext
    val rows = ArrayBuffer[Row]()
    // One row per model; data(i) must line up with sourceModelNodeNames(i), or indexing fails.
    for(i <- 0 until sourceModelNodeNames.size){
      var seq: Seq[Any] = Seq(pid, pidName,sourceModelNodeNames.apply(i),curTime)
      val dataItem = data(i)
      // Reorders the metric tuple to the schema: mse is _3, mae _1, maxAerror _4, mre _2,
      // maxRerror _6, matching the names used for errorTableData.
      val tempSeq: Seq[Any] = Seq(dataItem._3, dataItem._1, dataItem._4, dataItem._2, dataItem._6)
      // ++: prepends seq, so the four identifying values come before the five metrics, as in the
      // schema.
      seq = tempSeq.++:(seq)
      rows.append(Row.fromSeq(seq))
    }
    val df = sparkSession.createDataFrame(scala.collection.JavaConversions.seqAsJavaList(rows), StructType(fields))

    val evalMineDataset: MineDataSet = new MineDataSet
    evalMineDataset.setData(df)
    evalMineDataset.setMeta(evalMeta)
    evalMineDataset
  }
}

/*
 * Runs an automatic time-series model search as a workflow operator and turns the winning model
 * into a saved model plus report data. execute reads sequence settings and per-algorithm tuning
 * specs, hands them with the input data to AutoTimeseries.autoClusteringProcess, and picks the
 * result at the returned best index. It forwards that result's data on port exa, then copies
 * family-specific series, bands and statistics into the class's mutable fields.
 * createModelInsightData and generateModelInsight read those same fields by the winning family
 * name, so execute must run first on the same instance or they see empty lists and nulls.
 * extactParam supplies the target column names from the dataset metadata.
 */
package com.valdarex.tempo.mine.cloud.evaluation.autotimeseries.behavior

import java.util
import java.{util => ju}

import com.alibaba.fastjson.JSON
import com.valdarex.tempo.mine.cloud.evaluation.autotimeseries.AutoTimeSeriesInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.Meta
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.datameta.Model
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.algorithm.timeseries.arima.MeritArimaModel
import org.apache.spark.ml.tempo.algorithm.timeseries.autotimeseries.AutoTimeseries
import org.apache.spark.ml.tempo.algorithm.timeseries.esn4s.MeritESNModel
import org.apache.spark.ml.tempo.algorithm.timeseries.ewma.MeritEwmaModel
import org.apache.spark.ml.tempo.algorithm.timeseries.halfsparsear.HalfSparseARModel
import org.apache.spark.ml.tempo.algorithm.timeseries.halfsparsear.L12Model
import org.apache.spark.ml.tempo.algorithm.timeseries.ma.MeritMaModel
import org.apache.spark.ml.tempo.algorithm.timeseries.vectorautoreg.{VarInsightFeature, VectorAutoRegModel}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.Row

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

/**
 * The fields below are the state shared between execute and the two insight builders; each is
 * filled only on the branch that matches bestModelName.
 */
class AutoTimeSeriesBehavior extends AutoBehavior {

  /**
   * Codes for the trend-shape names accepted in the fifth grid entry; a name not in this map, such
   * as "cubic", makes the lookup throw NoSuchElementException.
   */
  val mapping = collection.mutable.Map("linear" -> 0, "square" -> 1, "log" -> 2)
  /**
   * Family prefix of the winning producer name, for example "sarima" from "sarima_2"; it stays
   * empty until execute runs, which sends both insight builders to their fallback case.
   */
  var bestModelName = "";
  /**
   * Parameters shown in reports: first the winner's own map, then replaced by readable names when
   * the winner is ewma or ma.
   */
  var params = Map[String, String]()
  var modelPorts: ArrayBuffer[String] = null;
  var dataPorts: ArrayBuffer[String] = null;
  var inputMeta: Meta = null
  var inputCols: Array[String] = null
  var outputCols: Array[String] = null;
  var outputDf: DataFrame = null
  var intputDf: DataFrame = null
  /**
   * Collects the four sequence settings that execute passes on unchanged to the model search.
   */
  var seqParam = collection.mutable.Map[String, String]()
  /**
   * Holds at most sampleNumber values of the target column, read from the input data rather than
   * from the winner's output.
   */
  var oriData  = new ju.ArrayList[java.lang.Double]()
  /**
   * Prediction and its upper and lower bands, one entry per sampled row, for the ewma, ma, sarima
   * and esn winners.
   */
  var predicts  = new ju.ArrayList[java.lang.Double]()
  var predictsUp  = new ju.ArrayList[java.lang.Double]()
  var predictsDown  = new ju.ArrayList[java.lang.Double]()
  /**
   * Time text per sampled row, in the same order as predicts.
   */
  var timesArray  = new ju.ArrayList[java.lang.String]()
  var featuresCol: String = ""
  /**
   * Smoothing weights, reported only when the ewma model fitted them itself.
   */
  val paramMap = new ju.HashMap[String, java.lang.Double]()
  /**
   * Set only by the halfsparsear branch; the insight builders check it for null before reading it.
   */
  var arModel: HalfSparseARModel = null
  var arimaModel: MeritArimaModel = null
  /**
   * Fitted orders p, q and d, filled only when the sarima model chose them automatically.
   */
  val autofitParamMap = new ju.HashMap[String, java.lang.Integer]()
  val indexMap = new ju.HashMap[String,java.lang.Double]()
  /**
   * Per endogenous variable name, lists of true values, predictions and bands, each capped at 1000
   * entries, for the vectorautoreg winner.
   */
  var endovar2Predicts  = new util.HashMap[String, java.util.ArrayList[java.lang.Double]]()
  var endovar2Trues  = new util.HashMap[String, java.util.ArrayList[java.lang.Double]]()
  var endovar2PredictsDown  = new util.HashMap[String, java.util.ArrayList[java.lang.Double]]()
  var endovar2PredictsUp  = new util.HashMap[String, java.util.ArrayList[java.lang.Double]]()
  /**
   * Report tables copied from the VAR insight features into Java lists that the insight object
   * accepts.
   */
  var equationStringList = new java.util.ArrayList[String]
  var coefStatNameList = new java.util.ArrayList[String]
  var endoVarList = new java.util.ArrayList[String]
  var coefStatList = new java.util.ArrayList[java.util.ArrayList[java.lang.Double]]
  var eqStatNameList = new java.util.ArrayList[String]
  var equationStatsList = new java.util.ArrayList[java.util.ArrayList[java.lang.Double]]
  var modelStatMap = new java.util.HashMap[String, java.lang.Double]
  var resCorrList = new java.util.ArrayList[java.util.ArrayList[java.lang.Double]]
  var timeList = new java.util.ArrayList[String]()
  var liquid_dimension=50
  /**
   * Cap on rows sampled into the report lists; the vectorautoreg branch uses the literal 1000
   * instead.
   */
  val sampleNumber = 1000;
  /**
   * Reads settings and inputs, runs the search, publishes the winner's data and model, and fills
   * the report fields. The match on bestModelName must finish before createModelInsightData is
   * called at the end, since that call only reads what the match stored.
   */
  def execute(execution: Execution): Unit = {
    //参数获取
    val seqType = getString("seqType");
    val seqDate = getString("seqDate");
    val seqStep = getString("seqStep");
    val forecastLag = getString("forecastLag");
    seqParam += ("seqType" -> seqType)
    seqParam += ("seqDate" -> seqDate)
    seqParam += ("seqStep" -> seqStep)
    seqParam += ("forecastLag" -> forecastLag)

    //数据获取
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = this.getNode().getId()
    val df = mDset.getData().asInstanceOf[Dataset[Row]];
    // Target column names; only the first is given to the search, so an input with no column of
    // role prediction fails at features(0).
    val features = extactParam(mDset)

    modelPorts = new ArrayBuffer[String]();
    dataPorts = new ArrayBuffer[String]();
    // Each id string must parse as an Int, or toInt throws NumberFormatException.
    val algIdList = asScalaBuffer(this.getList[String]("algIdList")).toList.map(a => a.toInt)
    println("algIdList===>" + algIdList)
    val algNameList = asScalaBuffer(this.getList[String]("algNameList")).toList.map(b => b.toString)
    val paramMethodList = asScalaBuffer(this.getList[String]("paramMethodList")).toList.map(d => d.toString)
    // Tuning specs keyed by algorithm position as text ("0", "1", ...), each a list of JSON array
    // strings.
    val autoParamSetList = this.getMapList[String]("autoParamSet")

    // One six-slot tuple per algorithm, in paramMethodList order: names, listed value sets, three
    // numeric arrays and the mapped shape codes.
    var autoParamSet = List[(Array[String], Array[Array[String]], Array[Double], Array[Double], Array[Double], Array[Int])]()

    // A method other than default, grid or list appends nothing, so later tuples would sit at a
    // smaller index than their algorithm.
    for (i <- 0 until paramMethodList.length) {

      val istr = i.toString
      val methodStr = paramMethodList(i)
      if (methodStr.equals("default")) {
        // An all-null tuple still takes a position, so the list stays aligned with algIdList.
        autoParamSet = autoParamSet :+ (null, null, null, null, null, null)
      } else {
        if (methodStr.equals("grid")) {
          // Grid specs: position 0 holds names, positions 1 to 3 hold numbers and position 4 holds
          // shape names; non-numeric text in positions 1 to 3 throws NumberFormatException.
          val v0 = JSON.parseArray(asScalaBuffer(autoParamSetList.get(istr))(0)).toArray().map(_.toString)
          val v1 = JSON.parseArray(asScalaBuffer(autoParamSetList.get(istr))(1)).toArray().map(_.toString.toDouble)
          val v2 = JSON.parseArray(asScalaBuffer(autoParamSetList.get(istr))(2)).toArray().map(_.toString.toDouble)
          val v3 = JSON.parseArray(asScalaBuffer(autoParamSetList.get(istr))(3)).toArray().map(_.toString.toDouble)
          // names are translated to their codes in mapping
          val v4 = JSON.parseArray(asScalaBuffer(autoParamSetList.get(istr))(4)).toArray().map(x => mapping(x.toString))
          // Slot two stays null for grid, while the list branch leaves slots three to six null.
          autoParamSet = autoParamSet :+ (v0, null, v1, v2, v3, v4)
        } else if (methodStr.equals("list")) {
          val v0 = JSON.parseArray(asScalaBuffer(autoParamSetList.get(istr))(0)).toArray().map(_.toString)
          // Each element is split on commas, so "0.1,1.1,0.2" becomes one inner array of three
          // strings.
          val v1 = JSON.parseArray(asScalaBuffer(autoParamSetList.get(istr))(1)).toArray().map(_.toString.split(",").map(y => y.toString)) //[["0.1","1.1","0.2"],["1","1.1","0.2"],["0.1","1.1","0.2"]]
          autoParamSet = autoParamSet :+ (v0, v1, null, null, null, null)
        }
      }
    }

    // Returns the candidate results and the index of the chosen one; each result holds the
    // producer name, parameter map, fitted pipeline, output data and, in slot six, the algorithm
    // id.
    val resDataAndModel = new AutoTimeseries().autoClusteringProcess(df, features(0), algIdList, algNameList,
      paramMethodList,false, autoParamSet, seqParam)
    val bestInd = resDataAndModel._2
    println("bestInd==>" + bestInd)
    val bestRes = resDataAndModel._1(bestInd)
    val (bestModel, bestData) = (bestRes._3, bestRes._4)

    //模型保存
    val nodeTypeId = this.getNode().getNodeConfigId()
    val producerName = bestRes._1
    // Cuts at the last underscore, so "halfsparsear_0" gives "halfsparsear"; a name without an
    // underscore makes substring(0, -1) throw StringIndexOutOfBoundsException.
    bestModelName = producerName.substring(0, producerName.lastIndexOf('_'))
    println("bestModelName==>" + bestModelName)
    params = bestRes._2.toMap
    val bestAlgId = bestRes._6

    // The model is built here but gets its insight data only after the match below.
    val model = new Model(nodeTypeId, id, bestModel);
    model.setProducerNodeId(producerName);
    model.setProducerNodeLabel(bestModelName);
    // The incoming dataset object is reused: its data is swapped for the winner's output before it
    // goes out on port exa.
    mDset.setData(bestData);
    this.setOutPortValueBySCode("exa", mDset)
    // Each branch casts the first pipeline stage to its family's model type and copies values into
    // the report fields; the case names must match the prefixes the search produces.
    bestModelName match {
      case "ewma" =>

        // Turns a parameter position into its report name: 0 is alpha, 1 is beta and any other
        // position is gamma.
        val udf1 = (args1: String) => if (args1.equals("0")) "alpha" else {
          if ((args1.equals("1"))) "beta" else "gamma"
        }
        val maModel = bestModel.stages(0).asInstanceOf[MeritEwmaModel]
        val MSE = maModel.mse
        val timeColIndex = bestData.columns.indexOf("time")
        // Pairs each fitted value with its name and appends the smoothing type, so three values
        // give four entries: alpha, beta, gamma and ewType.
        var ewmaParams: Array[(String, String)] = maModel.getParamS().zipWithIndex.map(x => (udf1(x._2.toString).toString, x._1.toString)) ++
          Array(("ewType", maModel.getEwmaType().toString))
        // More than three entries means a third value was present, so the seasonal period is
        // added; single smoothing with one value gives two entries and no period.
        if (ewmaParams.length > 3) {
          ewmaParams :+= ("period", maModel.getPeriod().toString)
        }
        params = ewmaParams.toMap
        // Brings at most sampleNumber rows of the winner's output to the driver.
        val sampleDf = bestData.head(sampleNumber)
        // The prediction column is the feature name plus _prediction, for example
        // sales_prediction; if it is absent, indexOf gives -1 and the row read throws.
        val predictionColName = maModel.getFeaturesCol() + "_" + "prediction"
        val predictionColNameIndex = bestData.columns.indexOf(predictionColName)
        sampleDf.foreach { x => {
          val predictValue = x.get(predictionColNameIndex).asInstanceOf[Double];
          // Bands are the prediction plus or minus 1.96 times mse: a prediction of 10.0 with mse
          // 0.5 gives 10.98 and 9.02.
          predictsUp.add(predictValue + 1.96 * MSE)
          predictsDown.add(predictValue - 1.96 * MSE)
          predicts.add(predictValue)
          val timeStr = x.get(timeColIndex).toString
          timesArray.add(timeStr)
        }
        }
        featuresCol = features.mkString(",")
        val a1 = bestData.select(maModel.getFeaturesCol()).collect()
        println("+++++++++++++++++++"+a1)
        // Collects the whole target column from the input data, then keeps its first sampleNumber
        // values; a null cell makes toString throw.
        val originfeaDf = df.select(maModel.getFeaturesCol()).collect().map(_.get(0).toString.toDouble)
        originfeaDf.slice(0, Math.min(originfeaDf.length, sampleNumber)).foreach(x => oriData.add(x))

        // Only auto-fitted weights are stored; how many are kept follows the smoothing type, and
        // an unknown type stores none.
        if(maModel.getIsauto()){
          maModel.getEwmaType() match {
            case "single" => paramMap.put("alpha", maModel.getParamS()(0))
            case "double" => paramMap.put("alpha", maModel.getParamS()(0))
              paramMap.put("beta", maModel.getParamS()(1))
            case "triangle" => paramMap.put("alpha", maModel.getParamS()(0))
              paramMap.put("beta", maModel.getParamS()(1))
              paramMap.put("gamma", maModel.getParamS()(2))
            case _ =>
          }

        }
      case "halfsparsear" =>
        // Only times and original values are stored here; the insight builders later read
        // predictions and bands from the model itself.
        featuresCol = features.mkString(",")
        val sampleDf = bestData.head(sampleNumber)
        sampleDf.foreach { x => {
          // Time is taken from the first column by position, not from a column named time.
          val timeStr = x.get(0).toString
          timesArray.add(timeStr)
        }
        }
        // Kept on the instance because the insight builders need its inner model.
        this.arModel = bestModel.stages(0).asInstanceOf[HalfSparseARModel]
        val originfeaDf = df.select(arModel.getFeaturesCol()).collect().map(_.get(0).toString.toDouble)
        originfeaDf.slice(0, Math.min(originfeaDf.length, sampleNumber)).foreach(x => oriData.add(x))

      case "ma" =>
        featuresCol = features.mkString(",")
        val maModel = bestModel.stages(0).asInstanceOf[MeritMaModel]
        val originfeaDf = df.select(maModel.getFeaturesCol()).collect().map(_.get(0).toString.toDouble)
        originfeaDf.slice(0, Math.min(originfeaDf.length, sampleNumber)).foreach(x => oriData.add(x))
        val sampleDf = bestData.head(sampleNumber)
        val predictionColName = maModel.getFeaturesCol() + "_" + "prediction"
        val predictionColNameIndex = bestData.columns.indexOf(predictionColName)
        val timeColIndex = bestData.columns.indexOf("time")
        val MSE = maModel.mse
        // Weights are numbered from 1, so three weights give weight_1 to weight_3, and n is added
        // last, for four entries in all.
        val ewmaParams: Array[(String, String)] = maModel.getWeight().zipWithIndex.map(x => ("weight_" + (x._2 + 1).toString, x._1.toString)) :+
          (("n", maModel.getN().toString))
        params = ewmaParams.toMap
        sampleDf.foreach { x => {
          val predictValue = x.get(predictionColNameIndex).asInstanceOf[Double];
          predictsUp.add(predictValue + 1.96 * MSE)
          predictsDown.add(predictValue - 1.96 * MSE)
          predicts.add(predictValue)
          val timeStr = x.get(timeColIndex).toString
          timesArray.add(timeStr)
        }
        }

      // Besides the shared sampling, records the fitted orders when autofit is on and always
      // records four fit measures.
      case "sarima" =>
        featuresCol = features.mkString(",")
        arimaModel = bestModel.stages(0).asInstanceOf[MeritArimaModel]
        val originfeaDf = df.select(arimaModel.getFeaturesCol()).collect().map(_.get(0).toString.toDouble)
        originfeaDf.slice(0, Math.min(originfeaDf.length, sampleNumber)).foreach(x => oriData.add(x))
        val MSE = arimaModel.mse
        val sampleDf = bestData.head(sampleNumber)
        val predictionColName = arimaModel.getFeaturesCol() + "_" + "prediction"
        val predictionColNameIndex = bestData.columns.indexOf(predictionColName)
        val timeColIndex = bestData.columns.indexOf("time")
        sampleDf.foreach { x => {
          val predictValue = x.get(predictionColNameIndex).asInstanceOf[Double];
          predictsUp.add(predictValue + 1.96 * MSE)
          predictsDown.add(predictValue - 1.96 * MSE)
          predicts.add(predictValue)
          val timeStr = x.get(timeColIndex).toString
          timesArray.add(timeStr)
        }
        }
        if (arimaModel.getAutofit) {
          autofitParamMap.put("fitP", arimaModel.getP)
          autofitParamMap.put("fitQ", arimaModel.getQ)
          autofitParamMap.put("fitD", arimaModel.getD)
        }

        indexMap.put("aic", arimaModel.aic)
        indexMap.put("lb", arimaModel.lb)
        indexMap.put("dw", arimaModel.dw)
        indexMap.put("adf", arimaModel.adf)


      case "vectorautoreg" =>
        // Wraps the VAR model; get() supplies its equations, coefficient and equation statistics,
        // residual correlations and model statistics.
        val vif = new VarInsightFeature(bestModel.stages(0).asInstanceOf[VectorAutoRegModel])
        val insightData = vif.get()
        insightData.equationStrings.foreach(x => equationStringList.add(x))
        insightData.coefStatNames.foreach(x => coefStatNameList.add(x))
        insightData.endoVars.foreach(x => endoVarList.add(x))
        // Each coefficient row becomes its own Java list, in row order.
        insightData.coefStats.foreach(x => {
          var coefstat = new java.util.ArrayList[java.lang.Double]()
          x.foreach(x => coefstat.add(x))
          this.coefStatList.add(coefstat)
        })
        insightData.eqStatNames.foreach(x => eqStatNameList.add(x))
        // Transposed before copying, so each list in equationStatsList holds one column of
        // equationStats.
        insightData.equationStats.transpose.foreach(x => {
          val equationStat = new util.ArrayList[java.lang.Double]()
          x.foreach(y => equationStat.add(y))
          equationStatsList.add(equationStat)
        })
        val resCorrMat = insightData.resCorrMat
        // The residual correlation matrix is copied row by row into nested Java lists.
        resCorrMat.rowIter.foreach(x => {
          val corrRow = new util.ArrayList[java.lang.Double]()
          x.toArray.foreach(y => {
            corrRow.add(y)
          })
          resCorrList.add(corrRow)
        })
        insightData.modelStatMap.foreach(x => {
          this.modelStatMap.put(x._1, x._2)
        })
        // Only the first value of each row is kept, for example "2020-01", and that plain text is
        // what reaches timeList.
        val timeDf = bestData.select("TimeSequence").collect().map(r => String.valueOf(r.get(0)))
        // Keeps at most 1000 time values, the same cap used for each series below.
        timeDf.slice(0, Math.min(timeDf.length, 1000)).foreach(x => timeList.add(x))
        val vecAr = bestModel.stages(0).asInstanceOf[VectorAutoRegModel]
        // For each endogenous variable x, reads columns x, x_prediction, x_lowBound and x_upBound
        // from the winner's output.
        vecAr.getEndoVars.foreach(x => {
          // Only the true values drop null rows; the other three keep every row, so when nulls are
          // present the lists can differ in length and position.
          val truesDf = bestData.select(x).na.drop().collect().map(_.get(0).toString.toDouble)
          val trueVals = new util.ArrayList[java.lang.Double]()
          truesDf.slice(0, Math.min(truesDf.length, 1000)).foreach(x => trueVals.add(x))
          endovar2Trues.put(x, trueVals);

          val predictsDf = bestData.select(x + "_prediction" ).collect().map(_.getDouble(0))
          val predictVals = new util.ArrayList[java.lang.Double]()
          predictsDf.slice(0, Math.min(predictsDf.length, 1000)).foreach(x => predictVals.add(x))
          endovar2Predicts.put(x, predictVals);
          val predictsDownDf = bestData.select(x + "_lowBound" ).collect().map(_.getDouble(0))
          val predictDownVals = new util.ArrayList[java.lang.Double]()
          predictsDownDf.slice(0, Math.min(predictsDownDf.length, 1000)).foreach(x => predictDownVals.add(x))
          endovar2PredictsDown.put(x, predictDownVals);
          val predictsUpDf = bestData.select(x + "_upBound").collect().map(_.getDouble(0))
          val predictUpVals = new util.ArrayList[java.lang.Double]()
          predictsUpDf.slice(0, Math.min(predictsUpDf.length, 1000)).foreach(x => predictUpVals.add(x))
          endovar2PredictsUp.put(x, predictUpVals);
        })


      // Same sampling as the ma branch, but keeps the winner's own parameter map.
      case "esn" =>
        featuresCol = features.mkString(",")
        val grayModel = bestModel.stages(0).asInstanceOf[MeritESNModel]
        val MSE = grayModel.mse
        val originfeaDf = df.select(grayModel.getFeaturesCol()).collect().map(_.get(0).toString.toDouble)
        originfeaDf.slice(0, Math.min(originfeaDf.length, sampleNumber)).foreach(x => oriData.add(x))
        val sampleDf = bestData.head(sampleNumber)
        val predictionColName = grayModel.getFeaturesCol() + "_" + "prediction"
        val predictionColNameIndex = bestData.columns.indexOf(predictionColName)
        val timeColIndex = bestData.columns.indexOf("time")
        sampleDf.foreach { x => {
          val predictValue = x.get(predictionColNameIndex).asInstanceOf[Double];
          predictsUp.add(predictValue + 1.96 * MSE)
          predictsDown.add(predictValue - 1.96 * MSE)
          predicts.add(predictValue)
          val timeStr = x.get(timeColIndex).toString
          timesArray.add(timeStr)
        }
        }
      // An unknown family only prints a marker; the insight then carries just params and
      // bestModelName.
      case _ => println("??")
    }
    // Must follow the match, because the insight is built from the fields the match filled.
    model.setInsightData(createModelInsightData)
    this.setModelPortValue(model)
  }

  /**
   * Builds report data for an output port on request. Non-model ports get an insight that holds
   * only the port code. Model ports get the same fields as createModelInsightData, except the
   * producer node type id.
   */
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new AutoTimeSeriesInsightData(port)
    val portType = this.getOutPortObjByCode(port).getType();
    if (portType == "model") {

      insightdata.setParams(params);
      insightdata.setBestModelName(bestModelName);
      //设置实验报告具体内容
     bestModelName match {
        case "ewma" =>

          insightdata.setOriData(oriData)
          insightdata.setPredicts(predicts)
          insightdata.setPredictsUp(predictsUp)
          insightdata.setPredictsDown(predictsDown)
          insightdata.setTimesArray(timesArray)
          insightdata.setFeaturesCol(featuresCol)
          insightdata.setParamMap(paramMap)

        case "halfsparsear" =>
          // Null when execute has not run or the winner was another family, leaving only params
          // and the name.
          if (arModel != null) {
            val arimaModel: L12Model = this.arModel.model
            var acf = new util.ArrayList[java.lang.Double]()
            // Keeps at most 24 lags of acf and pacf.
            arimaModel.getAcf.slice(0, Math.min(24, arimaModel.getAcf.length)).foreach(x => acf.add(x))
            insightdata.setAcf(acf)
            var pacf = new util.ArrayList[java.lang.Double]()
            arimaModel.getPacf.slice(0, Math.min(24, arimaModel.getPacf.length)).foreach(x => pacf.add(x))
            insightdata.setPacf(pacf)
            // These locals shadow the fields: predictions and bands come from the inner model,
            // capped at sampleNumber.
            val predicts = new java.util.ArrayList[java.lang.Double]()
            val getPredicts = arimaModel.getPredicts
            getPredicts.slice(0, Math.min(sampleNumber, getPredicts.length)).foreach(x => predicts.add(x))
            insightdata.setPredicts(predicts)
            val predictsDown = new java.util.ArrayList[java.lang.Double]()
            val getPredictsDown = arimaModel.getPredictsDown
            getPredictsDown.slice(0, Math.min(sampleNumber, getPredictsDown.length)).foreach(x => predictsDown.add(x))
            insightdata.setPredictsDown(predictsDown)
            val predictsUp = new java.util.ArrayList[java.lang.Double]()
            val getPredictsUp = arimaModel.getPredictsUp
            getPredictsUp.slice(0, Math.min(sampleNumber, getPredictsUp.length)).foreach(x => predictsUp.add(x))
            insightdata.setPredictsUp(predictsUp)
            insightdata.setOriData(oriData)
            insightdata.setTimesArray(timesArray)
            insightdata.setFeaturesCol(featuresCol)
          }

        case "ma" =>

          insightdata.setOriData(oriData)
          insightdata.setPredicts(predicts)
          insightdata.setPredictsUp(predictsUp)
          insightdata.setPredictsDown(predictsDown)
          insightdata.setTimesArray(timesArray)
          insightdata.setFeaturesCol(featuresCol)
        case "sarima" =>
          // Unlike the halfsparsear case, acf and pacf are not capped here, and each goes with its
          // lower and upper hat bands.
          if (arimaModel != null) {
            var acf = new util.ArrayList[java.lang.Double]()
            arimaModel.acf().foreach(x => acf.add(x))
            insightdata.setAcf(acf)
            insightdata.setAcfDownHat(arimaModel.acfDownHat())
            insightdata.setAcfUpHat(arimaModel.acfUpHat())
            var pacf = new util.ArrayList[java.lang.Double]()
            arimaModel.pacf().foreach(x => pacf.add(x))
            insightdata.setPacf(pacf)
            insightdata.setPacfDownHat(arimaModel.pacfDownHat())
            insightdata.setPacfUpHat(arimaModel.pacfUpHat())
            insightdata.setOriData(oriData)
            insightdata.setPredicts(predicts)
            insightdata.setPredictsUp(predictsUp)
            insightdata.setPredictsDown(predictsDown)
            insightdata.setTimesArray(timesArray)
            insightdata.setFeaturesCol(featuresCol)
            insightdata.setAutofitParamMap(autofitParamMap)
            insightdata.setIndexMap(indexMap)
          }
        case "vectorautoreg" =>
          insightdata.setEndovar2Trues(endovar2Trues)
          insightdata.setEndovar2Predicts(endovar2Predicts)
          insightdata.setEndovar2PredictsUp(endovar2PredictsUp)
          insightdata.setEndovar2PredictsDown(endovar2PredictsDown)
          insightdata.setEquationStringList(equationStringList)
          insightdata.setCoefStatNameList(coefStatNameList)
          insightdata.setCoefStatList(coefStatList);
          insightdata.setEndoVarList(endoVarList);
          insightdata.setEqStatNameList(eqStatNameList);
          insightdata.setEquationStatsList(equationStatsList);
          insightdata.setModelStatMap(modelStatMap);
          insightdata.setResCorrList(resCorrList)
          insightdata.setTimeList(timeList)
        case "esn" =>

          insightdata.setOriData(oriData)
          insightdata.setPredicts(predicts)
          insightdata.setPredictsUp(predictsUp)
          insightdata.setPredictsDown(predictsDown)
          insightdata.setTimesArray(timesArray)
          insightdata.setFeaturesCol(featuresCol)
        case _ => println("??")
      }

    }
    insightdata
  }

  /**
   * Returns the names of attributes whose role is prediction with spaces removed, so "unit sales"
   * becomes "unitsales", in the map's iteration order; no match gives an empty array.
   */
  def extactParam(mDset: MineDataSet): Array[String] = {
    val metas = mDset.getMeta().getAttributes()
    val features = new ArrayBuffer[String]();
    // map is used only for its side effect on features; the Java attribute map is walked through
    // the JavaConversions import.
    metas.map(f => {
      val (k, v) = f;
      val role = v.getRole;
      if (role == "prediction") features += k.replace(" ","")
    })
    features.toArray
  }

  /**
   * Builds the insight attached to the saved model, tagged with producer node type autotimeseries.
   * It reads the fields execute filled, choosing them by bestModelName, with the same cases as
   * generateModelInsight.
   */
  def createModelInsightData(): AutoTimeSeriesInsightData = {

    val insightdata = new AutoTimeSeriesInsightData("model")
    insightdata.setProducerNodeTypeId("autotimeseries")
    insightdata.setParams(params);
    insightdata.setBestModelName(bestModelName);
    //设置实验报告具体内容
    bestModelName match {
      case "ewma" =>

        insightdata.setOriData(oriData)
        insightdata.setPredicts(predicts)
        insightdata.setPredictsUp(predictsUp)
        insightdata.setPredictsDown(predictsDown)
        insightdata.setTimesArray(timesArray)
        insightdata.setFeaturesCol(featuresCol)
        insightdata.setParamMap(paramMap)

      // Same 24-lag cap and model-sourced predictions as in generateModelInsight.
      case "halfsparsear" =>
        if (arModel != null) {
          val arimaModel: L12Model = this.arModel.model
          var acf = new util.ArrayList[java.lang.Double]()
          arimaModel.getAcf.slice(0, Math.min(24, arimaModel.getAcf.length)).foreach(x => acf.add(x))
          insightdata.setAcf(acf)
          var pacf = new util.ArrayList[java.lang.Double]()
          arimaModel.getPacf.slice(0, Math.min(24, arimaModel.getPacf.length)).foreach(x => pacf.add(x))
          insightdata.setPacf(pacf)
          val predicts = new java.util.ArrayList[java.lang.Double]()
          val getPredicts = arimaModel.getPredicts
          getPredicts.slice(0, Math.min(sampleNumber, getPredicts.length)).foreach(x => predicts.add(x))
          insightdata.setPredicts(predicts)
          val predictsDown = new java.util.ArrayList[java.lang.Double]()
          val getPredictsDown = arimaModel.getPredictsDown
          getPredictsDown.slice(0, Math.min(sampleNumber, getPredictsDown.length)).foreach(x => predictsDown.add(x))
          insightdata.setPredictsDown(predictsDown)
          val predictsUp = new java.util.ArrayList[java.lang.Double]()
          val getPredictsUp = arimaModel.getPredictsUp
          getPredictsUp.slice(0, Math.min(sampleNumber, getPredictsUp.length)).foreach(x => predictsUp.add(x))
          insightdata.setPredictsUp(predictsUp)
          insightdata.setOriData(oriData)
          insightdata.setTimesArray(timesArray)
          insightdata.setFeaturesCol(featuresCol)
        }

      case "ma" =>

        insightdata.setOriData(oriData)
        insightdata.setPredicts(predicts)
        insightdata.setPredictsUp(predictsUp)
        insightdata.setPredictsDown(predictsDown)
        insightdata.setTimesArray(timesArray)
        insightdata.setFeaturesCol(featuresCol)
      case "sarima" =>
        if (arimaModel != null) {
          var acf = new util.ArrayList[java.lang.Double]()
          arimaModel.acf().foreach(x => acf.add(x))
          insightdata.setAcf(acf)
          insightdata.setAcfDownHat(arimaModel.acfDownHat())
          insightdata.setAcfUpHat(arimaModel.acfUpHat())
          var pacf = new util.ArrayList[java.lang.Double]()
          arimaModel.pacf().foreach(x => pacf.add(x))
          insightdata.setPacf(pacf)
          insightdata.setPacfDownHat(arimaModel.pacfDownHat())
          insightdata.setPacfUpHat(arimaModel.pacfUpHat())
          insightdata.setOriData(oriData)
          insightdata.setPredicts(predicts)
          insightdata.setPredictsUp(predictsUp)
          insightdata.setPredictsDown(predictsDown)
          insightdata.setTimesArray(timesArray)
          insightdata.setFeaturesCol(featuresCol)
          insightdata.setAutofitParamMap(autofitParamMap)
          insightdata.setIndexMap(indexMap)
        }
      case "vectorautoreg" =>
        insightdata.setEndovar2Trues(endovar2Trues)
        insightdata.setEndovar2Predicts(endovar2Predicts)
        insightdata.setEndovar2PredictsUp(endovar2PredictsUp)
        insightdata.setEndovar2PredictsDown(endovar2PredictsDown)
        insightdata.setEquationStringList(equationStringList)
        insightdata.setCoefStatNameList(coefStatNameList)
        insightdata.setCoefStatList(coefStatList);
        insightdata.setEndoVarList(endoVarList);
        insightdata.setEqStatNameList(eqStatNameList);
        insightdata.setEquationStatsList(equationStatsList);
        insightdata.setModelStatMap(modelStatMap);
        insightdata.setResCorrList(resCorrList)
        insightdata.setTimeList(timeList)
      case "esn" =>

        insightdata.setOriData(oriData)
        insightdata.setPredicts(predicts)
        insightdata.setPredictsUp(predictsUp)
        insightdata.setPredictsDown(predictsDown)
        insightdata.setTimesArray(timesArray)
        insightdata.setFeaturesCol(featuresCol)
      // The fallback leaves only params and bestModelName on the insight.
      case _ => println("??")
    }
    insightdata
  }


}

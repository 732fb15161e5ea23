/*
 * Fits a vector autoregression over the columns named in endoVars and publishes the fitted model,
 * an augmented dataset and chart data. execute reads the input dataset, passes it to
 * VAROperator.varOperate, and copies the returned VarFeature statistics and capped result series
 * into the mutable Java collections held as fields. generateModelInsight later hands those same
 * collections to a VectorautoregInsightData, so it only has content after execute has run on the
 * same instance. The output metadata is rebuilt from scratch so its column positions match the
 * result DataFrame's layout.
 */
package com.valdarex.tempo.mine.cloud.timeseries.vectorautoreg.behavior

import java.lang.Double
import java.util

import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.timeseries.vectorautoreg.VectorautoregInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta._
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.algorithm.timeseries.vectorautoreg.{VAROperator, VarFeature}
import org.apache.spark.sql.DataFrame

class VectorAutoRegBehavior extends AutoBehavior {
  /**
   * Per-series chart data keyed by endogenous column name: predictions, observed values, and lower
   * and upper bounds, each holding at most 1000 points.
   */
  var endovar2Predicts = new util.HashMap[String,util.ArrayList[Double]]()
  var endovar2Trues = new util.HashMap[String,util.ArrayList[Double]]()
  var endovar2PredictsDown = new util.HashMap[String,util.ArrayList[Double]]()
  var endovar2PredictsUp = new util.HashMap[String,util.ArrayList[Double]]()
  var equationStringList = new util.ArrayList[String]()
  var coefStatNameList = new util.ArrayList[String]()
  var endoVarList = new util.ArrayList[String]()
  /**
   * One inner list per entry of VarFeature.coefStats, element order kept as returned.
   */
  var coefStatList = new util.ArrayList[util.ArrayList[Double]]()
  var eqStatNameList = new util.ArrayList[String]()
  /**
   * Filled from the transpose of VarFeature.equationStats, so each inner list is one column of the
   * original matrix.
   */
  var equationStatsList = new util.ArrayList[util.ArrayList[Double]]()
  var modelStatMap = new util.HashMap[String,Double]()
  var resCorrList = new util.ArrayList[util.ArrayList[Double]]()
  var timeList = new util.ArrayList[String]()

  def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) {
      throw new Exception("The value of exa port is null!")
    }
    val orientMeta = mDset.getMeta
    val id = getNode().getId
    val df = mDset.getData.asInstanceOf[DataFrame]
    // Endogenous column names arrive as a single pipe-separated string; the bar is escaped because
    // split takes a regex, so "a|b" yields "a" and "b".
    val endoVars = getString("endoVars").split("\\|")
    val predictStep = getInt("predictStep")
    NullDetection.checkNull(df, endoVars)
    // Rejects inputs above 1,000,000 rows before the model is fitted.
    MineBaseUtil.checkMaxSize(df.count(), 1000000)
    MineBaseUtil.checkMinSize(0, 10, df)

    val maxLag = getInt("maxLag")
    val SequanceType = ""
    val seqType = getString("seqType")
    val startTime = getString("seqDate")
    val seqStep = getInt("seqStep")
    // Returns a triple of fitted model, result DataFrame with TimeSequence plus prediction and
    // bound columns, and fit statistics.
    val operateResult = VAROperator.varOperate(df, endoVars, maxLag, seqStep,seqType, startTime, predictStep)

    //设置模型输出桩数据
    val pipModel = operateResult._1
    //设置应用输出桩数据
    var resDf: org.apache.spark.sql.DataFrame = operateResult._2

    // 拟合度数据
    val insightData: VarFeature = operateResult._3

    //方程参数信息
    insightData.equationStrings.foreach(x => equationStringList.add(x))
    insightData.coefStatNames.foreach(x => coefStatNameList.add(x))
    insightData.endoVars.foreach(x => endoVarList.add(x))
    insightData.coefStats.foreach(x => {
      val coefstat = new util.ArrayList[Double]()
      x.foreach(coefstat.add(_))
      coefStatList.add(coefstat)
    })

    //方程统计信息
    insightData.eqStatNames.foreach(x => eqStatNameList.add(x))
    // Transposing swaps the outer and inner dimensions, so a matrix returned as 3 rows of 2 values
    // is stored as 2 lists of 3 values.
    insightData.equationStats.transpose.foreach(x => {
      val equationStat = new util.ArrayList[Double]()
      x.foreach(equationStat.add(_))
      equationStatsList.add(equationStat)
    })

    //残差相关系数
    val resCorrMat = insightData.resCorrMat
    // Each matrix row becomes one inner list, keeping row order.
    resCorrMat.rowIter.foreach(x => {
      val corrRow = new util.ArrayList[Double]()
      x.toArray.foreach(corrRow.add(_))
      resCorrList.add(corrRow)
    })

    //模型统计信息
    insightData.modelStatMap.foreach(x => modelStatMap.put(x._1, x._2))

    val nodeTypeId = getNode().getNodeConfigId

    // The model is tagged with both the node's config id and its node id before being placed on
    // the model port.
    val generalModel = new Model(nodeTypeId, id, pipModel)

    setModelPortValue(generalModel)

    // 设置导出桩
    mDset.setData(resDf)
    // Positions are assigned in order: TimeSequence at 0, then the input columns in DataFrame
    // order, then three columns per endogenous variable. With 3 input columns and endoVars a and
    // b, a_prediction, a_lowBound and a_upBound take 4 to 6, the b columns take 7 to 9, and there
    // are 10 attributes in all.
    var meta: Meta = new Meta()
    var position = 0
    //TimeSequence
    meta.addAttribute(new Attribute("TimeSequence", "TimeSequence", "STRING", "regular", position))
    position = position + 1
    // 设置原始列
    val orientAttrs = orientMeta.getAttributes
    val orientCols = df.columns
    orientCols.foreach(col => {
      // Each input column's name, type and role are taken from the original metadata by column
      // name.
      val attr = orientAttrs.get(col)
      meta.addAttribute(new Attribute(attr.getName, attr.getName, attr.getType, attr.getRole, position))
      position = position + 1
    })

    // 设置预测列
    endoVars.foreach(endoCol => {
      meta.addAttribute(new Attribute(endoCol+"_prediction", endoCol+"_prediction", "DOUBLE", "regular", position))
      position = position + 1

      meta.addAttribute(new Attribute(endoCol+"_lowBound", endoCol+"_lowBound", "DOUBLE", "regular", position))
      position = position + 1

      meta.addAttribute(new Attribute(endoCol+"_upBound", endoCol+"_upBound", "DOUBLE", "regular", position))
      position = position + 1
    })
    mDset.setMeta(meta)

    // 设置拟合数据
    val timeDf = resDf.select("TimeSequence").collect().map(_.mkString)
    // Each series sent to the insight is capped at its first 1000 points. Each time entry is the
    // cell value's string form.
    timeDf.slice(0,Math.min(timeDf.length,1000)).foreach(timeList.add)
    endoVars.foreach(x => {
      // Observed values have nulls dropped before the 1000-point cap, while the prediction and
      // bound lists below keep every row. A series with missing values can therefore be shorter
      // than timeList, and its indices can be offset from it.
      val truesDf = resDf.select(x).na.drop().collect().map(_.get(0).toString.toDouble)
      val trueVals = new util.ArrayList[Double]()
      truesDf.slice(0,Math.min(truesDf.length,1000)).foreach(v => trueVals.add(v.toDouble))
      endovar2Trues.put(x,trueVals)
      val predictsDf = resDf.select(x+"_prediction").collect().map(_.getDouble(0))
      val predictVals = new util.ArrayList[Double]()
      predictsDf.slice(0,Math.min(predictsDf.length,1000)).foreach(v => predictVals.add(v.toDouble))
      endovar2Predicts.put(x, predictVals)

      val predictsDownDf = resDf.select(x + "_lowBound").collect().map(_.getDouble(0))
      val predictDownVals = new util.ArrayList[Double]()
      predictsDownDf.slice(0,Math.min(predictsDownDf.length,1000)).foreach(v => predictDownVals.add(v))
      endovar2PredictsDown.put(x,predictDownVals)

      val predictsUpDf = resDf.select(x + "_upBound").collect().map(_.getDouble(0))
      val predictUpVals = new util.ArrayList[Double]()
      predictsUpDf.slice(0,Math.min(predictsUpDf.length,1000)).foreach(v => predictUpVals.add(v))
      endovar2PredictsUp.put(x,predictUpVals)
    }
    )

    // 处理导出桩数据
    setOutPortValueBySCode("exa", mDset)
    // Prints up to 150 rows of the result to standard output.
    resDf.show(150)
  }

  override def generateModelInsight(execution: Execution, port: String): InsightData ={
    val insightdata = new VectorautoregInsightData(port)
    val portType = getOutPortObjByCode(port).getType
    // Only a port whose type is "model" receives the collected data; for any other port type an
    // empty insight object is returned.
    portType match {
      case "model" =>
        insightdata.setEndovar2Trues(endovar2Trues)
        insightdata.setEndovar2Predicts(endovar2Predicts)
        insightdata.setEndovar2PredictsUp(endovar2PredictsUp)
        insightdata.setEndovar2PredictsDown(endovar2PredictsDown)

        insightdata.setEquationStringList(equationStringList)
        insightdata.setCoefStatNameList(coefStatNameList)
        insightdata.setCoefStatList(coefStatList)
        insightdata.setEndoVarList(endoVarList)

        insightdata.setEqStatNameList(eqStatNameList)
        insightdata.setEquationStatsList(equationStatsList)
        insightdata.setModelStatMap(modelStatMap)
        insightdata.setResCorrList(resCorrList)

        insightdata.setTimeList(timeList)
      case _ =>
    }
    insightdata
  }
}

/*
 * Runs a TOPSIS evaluation step on the dataset from input port "exa". It reads factor, weight and
 * evaluation-object parameters from either the UI property or the UDF XML settings, rejects nulls
 * and bad factor names, fits a one-stage Spark pipeline around MeritTopsis, and sends the model
 * and scored data to the output ports. execute stores the factors, evaluation object, prediction
 * column and result frame in fields that generateModelInsight reads later, so insight has to be
 * built after execute.
 */
package com.valdarex.tempo.mine.cloud.evaluation.topsis.behavior

import java.util.{List => jList}

import com.valdarex.tempo.exception.mine.algorithm.DataSetException
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.evaluation.topsis.TopsisModelInsightData
import com.valdarex.tempo.mine.cloud.evaluation.topsis.TopsisModelInsightData.ModelStructTree
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{AttributeUtil, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.{InsightData, PreprocessInsightData}
import org.apache.spark.ml.{Pipeline, PipelineStage}
import org.apache.spark.ml.tempo.algorithm.estimation.topsis.MeritTopsis
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions.{mapAsScalaMap, seqAsJavaList}

//UI参数需要 字段 指标 权重 因变量的代码

class TopsisBehavior extends AutoBehavior {

  /** UI-传参key **/
  val uIchoosedEvaItemMeta = "choosedEvaItemMeta"
  /**
   * These fields stay null until execute assigns them; generateModelInsight reads all four.
   */
  var factors_c: scala.collection.Map[String, String] = null
  var evalObj_c: String = null
  var resultDf_c: DataFrame = null
  var pridictCol_c: String = null

  /**
    * 算子具体执行方法
    */
  override def execute(execution: Execution): Unit = {
    val mDset: MineDataSet = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    this.getNode().getId
    val df: DataFrame = mDset.getData
    //提取参数并验证参数的合法性
    val (factors,weights,evalObj): (scala.collection.Map[String, String],
      scala.collection.Map[String, Double], String) = this.getFacWeiEObj()
    /*out desc*/
    factors_c = factors
    evalObj_c = evalObj
    val imuFacs = scala.collection.immutable.Map.empty[String,String] ++ factors
    val imuWei = scala.collection.immutable.Map.empty[String,Double] ++ weights
    //把标签放在第一列
    val data= df.select( df.columns(0) ,df.columns.tail: _*)
    //空值判断
    val featuresCols = factors.map(_._1)
    // The feature columns are the factor keys, and null checks run against the input frame df.
    NullDetection.checkNull(df,featuresCols.toArray)

    //当字段中包含#或者,时报错
    factors.map(f =>if(f._1.contains("#")||f._1.contains(","))  {
      // The map is used only for this check, so the first key containing '#' or ',' stops
      // execution.
      val ex = new DataSetException("", "ALG-C010")
      ex.putCustomMessage("colName", f._1)
      throw ex
    })
    //build Topsis getFactor(),getWeight(),
    val topsis = new MeritTopsis("MeritTopsis")
      .setFeatureCols(df.columns)
      .setEvalObj(evalObj)
      .setFactor(imuFacs)
      .setWeight(imuWei)
      .setPredictionCol(MineBaseUtil.verifyCol("prediction",df))
    /*out desc*/
    pridictCol_c = topsis.getPredictionCol

    val pipline = new Pipeline().setStages(Array(topsis.asInstanceOf[PipelineStage]))
    val pipModel = pipline.fit(df)
    // The Model wraps its own second fit of the pipeline, while transform below uses pipModel from
    // the first fit.
    val model = new Model(this.getNode().getNodeType,pipline.fit(df))
    val resultDf = pipModel.transform(df)
    this.getNode.getNodeType
    //第一个输出桩
    this.setModelPortValue(model)
    // The input dataset object gets the scored frame in place and is then reused as the "exa"
    // output.
    mDset.setData(resultDf)
    /*out desc*/
    resultDf_c = resultDf
    //第二个输出桩
    this.setOutPortValue("exa", mDset)

  }

  /**
   * A null UI property selects the UDF XML keys evalFactor, weight and evalObj; any other value
   * selects the UI map list.
   */
  def getFacWeiEObj():(scala.collection.Map[String, String], scala.collection.Map[String, Double],String)={

    //UI传参
    if(node.getProperty(uIchoosedEvaItemMeta)==null){
      getParamsFromUDFXML()

    }else{
      getParamsFromUI()
    }
  }

  /**从UI获取评估算子参数*/
  def getParamsFromUI():(scala.collection.mutable.Map[String,String],scala.collection.mutable.Map[String,Double],String)={

    val evalItemMeta = getMapList(uIchoosedEvaItemMeta)
    // A missing map list makes this return a triple of nulls.
    if(evalItemMeta==null) (null, null,null)
    else {
      //return (特征，指标）
      val factors =mapAsScalaMap[String,jList[String]](evalItemMeta).map(f=>(getFiledName(f),f._2.get(4).toString ) )
      //return （特征，权重）
      val weights =mapAsScalaMap[String,jList[String]](evalItemMeta).map(f=>(getFiledName(f),f._2.get(5).trim.toDouble ))
      //return 因变量
      val evalObj= getFiledName(("0",this.getMapList("choosedEvaTarMeta").get("0")))

      (factors,weights,evalObj)
    }
  }

  /** 生成模型洞察结果**/
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val portType = this.getOutPortObjByCode(port).getType
    val insightdata = new TopsisModelInsightData(port)
    val modelStructTree = new ModelStructTree(evalObj_c)
    val scoreTable = new PreprocessInsightData().createTitleTable()
    //模型
    if("model".equals(portType)){
      // The structure tree gets factor names only when the port type is "model".
      val inHtml = factors_c.map(f=>modelStructTree.addFactor(f._1))
      insightdata.setModelStructTree(modelStructTree)
    }
      insightdata.setScoreColumnName(pridictCol_c)
      // The column order is the evaluation object, then the factors, then the score, e.g. y, a, b,
      // prediction.
      val columnsToShow = factors_c.map(_._1).toBuffer
      columnsToShow.insert(0,evalObj_c)
      columnsToShow+=pridictCol_c
      //头10行的模型评估结果
      val insightDataScorceList = MineBaseUtil.convertDfToJavaListDColumns(this.resultDf_c,10,false,columnsToShow.toArray)
      scoreTable.setBody(insightDataScorceList)
      scoreTable.setHead(seqAsJavaList(columnsToShow.toSeq))
      scoreTable.setTitle("")
      scoreTable.setDescrib("")
      insightdata.setScoreTable(scoreTable)
    insightdata
  }

  /**从UDFXML获取评估算子参数*/
  def getParamsFromUDFXML():(Map[String, String], Map[String, Double],String) ={
    val factors = this.getMap[String, String]("evalFactor").toMap
    val weights = this.getMap[String, String]("weight").toMap.map(f=>(f._1,f._2.toDouble))
    val evalObj = this.getString("evalObj")
    (factors,weights, evalObj)
  }

  /**取得tuple2的第一个字段的名字 tuple2第一个字段为字段顺序id*/
  def getFiledName(fParam:(String,jList[String]))={
    // The tuple key must parse as an Int index, or parseInt throws.
    val fileName = AttributeUtil.extractAttributeFormArray(Integer.parseInt(fParam._1),fParam._2).getName
    fileName
  }
}

/*
 * Runs a seasonal decomposition step in a mining workflow. execute reads the dataset from port
 * "exa", takes a table snapshot of it into inputData, resolves the target column from the
 * "colName" parameter, and fits a one-stage Spark Pipeline around MeritSeasonResolve. It then
 * publishes the fitted model on port "model" and the transformed data, with rebuilt metadata, back
 * on "exa". generateNodeInsight must run after execute, because it reads that output port and the
 * inputData snapshot kept on the instance.
 */
package com.valdarex.tempo.mine.cloud.timeseries.seasonresolve.behavior

import java.util

import com.valdarex.tempo.exception.mine.algorithm.ValueException
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.timeseries.seasonresolve.SeasonResolveInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.tempo.algorithm.timeseries.seasonresolve._
import org.apache.spark.sql.{DataFrame, Dataset}
import org.apache.spark.ml.{Pipeline, PipelineModel}

class MeritSeasonResolveBehavior extends AutoBehavior{

  val FEATURES: String = "features"
  val FEATURESSTD: String = "featuresstd"
  val PREDICTION: String = "prediction"
  val PREDICTIONLABLE: String = "predictedLabel"

  /**
   * Filled by execute and read later by generateNodeInsight; until execute runs it stays empty, so
   * the insight's input table would be empty.
   */
  var inputData: util.ArrayList[util.ArrayList[String]] = new util.ArrayList[util.ArrayList[String]]()

  def execute(execution: Execution): Unit = {

    val mDset = getPortValue[MineDataSet]("exa")
    //节点ID
    val id = this.getNode().getId();
    val df = mDset.getData

    // Taken before the data is replaced with the decomposition output, so this snapshot holds the
    // input columns only.
    inputData= MineBaseUtil.convertDfToJavaList(mDset.getData,10,true)

    //抽取参数
    val features= extactParam(mDset)

    //获得参数值
    val param=getParam()
    val (startDate,period,resolveType)=param

    //模型训练
    val modelPip =meritSeasonResolveOperator(df,features(0),startDate, period, resolveType)

    //模型保存;
    val nodeType=this.getNode().getNodeType();
    setPortValue("model", new Model("MeritSeasonResolve", id, modelPip._1));

    //元数据处理
    val originMeta = mDset.getMeta().clone()
    // Built from the transformed frame's schema so the new output columns also get attributes.
    val newMeta = getNewDSMeta(modelPip._2, originMeta)
    mDset.setMeta(newMeta)
    mDset.setData(modelPip._2)

    // 设置输出端口value值
    setPortValue("exa", mDset)
  }

  //组装视图数据
  override def generateNodeInsight(execution: Execution): InsightData = {

    val mDset = getOutPortValue[MineDataSet]("exa")
    val outDf =mDset.getData()

    val tabledata= MineBaseUtil.convertDfToJavaList(mDset.getData(),10,true)
    val insightdata=new SeasonResolveInsightData("node_default")
    insightdata.createFactorTable(tabledata)
    insightdata.createInputFactorTable(inputData)

    insightdata.setStartDate(this.getString("startDate"))
    insightdata.setPeriod(this.getString("period"))
    insightdata.setResolveType(this.getString("resolveType"))
    insightdata.setColName(this.getString("colName"))

    return insightdata
  }

  /**
   * Each parameter falls back to a default when it is unset or is the literal string "null":
   * period "4", startDate "2005.01", resolveType "add". The returned tuple order is (startDate,
   * period, resolveType), which is not the order they are computed in.
   */
  def getParam(): (String,String, String)={
    var period="4"
    if(this.getString("period")!=null&&this.getString("period")!="null"){
      period=this.getString("period")
    }

    var startDate="2005.01"
    if(this.getString("startDate")!=null&&this.getString("startDate")!="null"){
      startDate=this.getString("startDate")
    }

    var resolveType="add"
    if(this.getString("resolveType")!=null&&this.getString("resolveType")!="null"){
      resolveType=this.getString("resolveType")
    }

    (startDate,period,resolveType)
  }

  //对目标列和元数据的label进行匹配，并获得label对应的字段值
  def extactParam(mDset: MineDataSet): Array[String] = {
    //获得元数据
    import scala.collection.JavaConversions._
    val metas = mDset.getMeta.getAttributes

    //用于存储属性（参数）对应的字段
    val features = scala.collection.mutable.ArrayBuffer[String]()
    val colName=this.getString("colName")
    // Compares each attribute's getName with colName and collects the map key with spaces removed;
    // e.g. the key "sales amt" yields "salesamt".
    metas.map(f => {
      if(f._2.getName==colName){
        features += f._1.replace(" ","")
      }
    })
    features.toArray
  }

  //元数据重构
  def getNewDSMeta(df: DataFrame, oriMeta: Meta): Meta = {
    val meta = new Meta
    val keys = oriMeta.getAttributes.keySet
    var index: Int = 0
    // Attributes follow the transformed frame's column order. A known column reuses its original
    // attribute, and a new one gets a fresh attribute whose type is the Spark catalog string in
    // upper case, e.g. DoubleType gives "DOUBLE", with role "regular". In both cases index is
    // reset to the column's position.
    for (field <- df.schema.fields) {
      val name = field.name
      var attribute: Attribute = null
      if (keys.contains(name))
        attribute = oriMeta.getAttribute(name)
      else {
        val label = name
        val attType = field.dataType.catalogString.toUpperCase()
        val role = "regular"
        attribute = new Attribute(name, label, attType, role, index)
      }
      attribute.setIndex(index)
      meta.addAttribute(attribute)
      index = index + 1
    }
    meta
  }

  // 校验输入并训练季节分解模型，返回模型及其转换结果
  def  meritSeasonResolveOperator(dataf: Dataset[_],feature:String,startDate: String, period:String,
                                  resolveType:String): (PipelineModel,DataFrame) ={
    NullDetection.checkNull(dataf, feature);
    // Checks the column names the decomposition output uses ("time" and the feature-suffixed ones)
    // against the existing columns.
    MineBaseUtil.verifyKeywords("time",dataf.columns)
    MineBaseUtil.verifyKeywords((feature+"_season"),dataf.columns)
    MineBaseUtil.verifyKeywords((feature+"_trend"),dataf.columns)
    MineBaseUtil.verifyKeywords((feature+"_irregular"),dataf.columns)
    MineBaseUtil.verifyKeywords((feature+"_prediction"),dataf.columns)

    // More than 100000 rows fails with ALG-C001. The minimum is 36 rows when period is 12 and 12
    // rows otherwise, failing with ALG-C002; e.g. 20 rows passes with period "4" but fails with
    // "12". A non-numeric period makes toInt throw.
    var dfCounts=dataf.count()
    if(dfCounts>100000){
      var ex = new ValueException("","ALG-C001")
      ex.putCustomMessage("rowNum",dfCounts.toString)
      ex.putCustomMessage("maxRowNum","100000")
      throw  ex
    }
    if(period.toInt==12){
      if(dfCounts<36){
        var ex = new ValueException("","ALG-C002")
        ex.putCustomMessage("rowNum",dfCounts.toString)
        ex.putCustomMessage("minRowNum","36")
        throw  ex
      }
    }
    else{
      if(dfCounts<12){
        var ex = new ValueException("","ALG-C002")
        ex.putCustomMessage("rowNum",dfCounts.toString)
        ex.putCustomMessage("minRowNum","12")
        throw  ex
      }
    }
    val meirtSeasonResolve = new MeritSeasonResolve("MeritSeasonResolve")
      .setFeaturesCol(feature)
      .setPeriod(period)
      .setResolveType(resolveType)
      .setStartDate(startDate)

    val pipeline = new Pipeline()
      .setStages(Array(meirtSeasonResolve))
    // The pipeline is fitted and then applied to the same dataset, so the returned frame is the
    // training data plus the model's output columns.
    val model = pipeline.fit(dataf)
    val modelDf = model.transform(dataf)
    (model,modelDf)
  }
}

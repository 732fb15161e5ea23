/*
 * Runs an AHP multi-criteria evaluation as a Spark pipeline step. execute reads the "exa" input
 * dataset and gathers factor settings through getParams. It then validates the data, fits a
 * one-stage MeritAhp pipeline, and writes the scored dataset, model and extended metadata to the
 * output ports. factors, factorWeight and predictionName are kept on the instance for
 * generateModelInsight, so execute must run first on the same object.
 */
package com.valdarex.tempo.mine.cloud.evalutation.ahp.behavior

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.evalutation.ahp.AhpModelInsightData
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.evaluation.EvaluationBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{AttributeUtil, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.tempo.algorithm.estimation.ahp.{MeritAhp, MeritAhpModel}
import org.apache.spark.sql.{Dataset, Row}
import org.apache.spark.sql.functions._

import scala.collection.JavaConverters._

/**
 * AHP 多准则评估Behavior
 */
class AHPBehavior extends EvaluationBehavior{

  //参与多指标评估列名
   var factors:Array[String] = null
  // 因子权重,建模后从模型中获取
   var factorWeight: Array[Double] = null
  //评估结果列
   var predictionName:String = _

   override def execute(execution: Execution): Unit = {
    //1.获取输入端口数据
    val mDset:MineDataSet = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val df = mDset.getData.asInstanceOf[Dataset[Row]]
    //2、获取参数值
    val(factorsMap,weights,direction,evalObj) = getParams()
    //3.建模
    val isNormalized = this.getBoolean("isNormalized")
    // These 0 to 10 bounds apply unless isNormalized is set; only then are they read from
    // parameters.
    var normalMinValue = 0.0
    var normalMaxValue = 10.0
    if(isNormalized){
      normalMinValue = this.getDouble("normalMinValue")
      normalMaxValue = this.getDouble("normalMaxValue")
    }
    this.factors = factorsMap.map(t =>t._1).toArray
    //3.1数据校验
    NullDetection.checkNull(df,factors)
    //数据大小
    val size = df.count()
    // The row count is checked against limits of 5,000,000 and 2 before any fitting.
    MineBaseUtil.checkMaxSize(size,5000000)
    MineBaseUtil.checkMinSize(size,2)
    //校验评估对象是否具有唯一性
    MineBaseUtil.verifyIdIsUnique(df,evalObj)
    //校验预测列是否合法
    this.predictionName = MineBaseUtil.verifyCol("prediction",df)

    val ahp = new MeritAhp("MeritAhp").setFeatureCols(df.columns).setEvalObj(evalObj)
      .setFactor(factors).setWeight(weights)
      .setDirection(direction).setIsNormalized(isNormalized)
      .setNormalMinValue(normalMinValue).setNormalMaxValue(normalMaxValue)
      .setPredictionCol(this.predictionName)
    val pipline = new Pipeline().setStages(Array(ahp))
    val pipModel = pipline.fit(df)

    val model = new Model(this.getNode.getNodeType,pipModel)
    val resultDf = pipModel.transform(df)

    //3.3其他
    val mod = pipModel.stages(0).asInstanceOf[MeritAhpModel]
    // The weights come from the fitted model, not from the weights passed to setWeight.
    this.factorWeight = mod.weights
    //4设置返回值
    this.setModelPortValue(model)
    mDset.setData(resultDf)
    //元数据操作
    val newMeta = mDset.getMeta
    // The current attribute count is passed as the index, so with 7 attributes the tag attribute
    // gets index 7, after the existing ones.
    val tagAttri = AttributeUtil
        .extactAttributeFromFormatString(newMeta.getAttributes.size,this.getList("tagColumnMeta"))
    newMeta.addAttributeWithIndex(tagAttri)
    mDset.setMeta(newMeta)
    this.setOutPortValue("exa",mDset)
  }

  /**
   * 获取评估参数
   */
  def getParams():(Map[String,String],Map[String,Double],Map[String,Int],String)={
    //2、获取参数值
    var factors = Map[String,String]()
    var weights = Map[String,Double]()
    var direction = Map[String,Int]()
    var ahpParams = this.getMapList("ahp_eval")
    // Each list is keyed by its element 0. Element 5 is stored as text in factors and parsed as
    // Double for weights, and element 4 is parsed as Int for direction. A repeated name overwrites
    // the earlier entry, and non-numeric text throws NumberFormatException.
    ahpParams.asScala.foreach{case(a,b)=>
      val l = b.asScala
      factors += (l(0) ->l(5))
      weights += (l(0)->l(5).toDouble)
      direction += (l(0) ->l(4).toInt)
    }
    val evalObj = this.getString("evalObj")
    (factors,weights,direction,evalObj)
  }

  /**
   * 功能描述：生成模型洞察信息
   */
  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    this.getOutPortObjByCode(port).getType
    //1.获取结果DF
    val mDset:MineDataSet = this.getOutPortValue("exa")
    var df = mDset.getData.asInstanceOf[Dataset[Row]]
    val evalObj = this.getString("evalObj")
    // One row is kept per evaluation object, and rows are ordered from the highest prediction
    // score down.
    df = df.dropDuplicates(evalObj).sort(desc(this.predictionName))

    val insightdata = new AhpModelInsightData(port)
    insightdata.setFactors(factors.toList.asJava)
    insightdata.setFactorWeight(factorWeight.map(_.toString).toList.asJava)
    //以列表形式
    var col = new Array[String](0)
    col = col :+(evalObj)
    col = col :+(this.predictionName)
    // Only the evaluation-object and prediction columns go into the score list.
    val score = MineBaseUtil
          .convertDfToJavaList(df.select(col.head,col.tail: _*),10,false)
    insightdata.setScore(score)
    // 评估对象列
    insightdata.setEvalObj(evalObj)
    insightdata
  }

}

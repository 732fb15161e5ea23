package com.valdarex.tempo.mine.cloud.textmining.lda.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.textmining.lda.TextMiningLdaInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.algorithm.ValueException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.textmining.TextMiningBehavior
import com.valdarex.tempo.mine.operator._
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet, Model}
import org.apache.spark.ml.Pipeline
import org.apache.spark.ml.tempo.algorithm.textmining.lda.{LDA, LDAModel}
import org.apache.spark.sql.DataFrame

/**
  * Is responsible for implementing the TextMiningBehavior class for LDA
  */
class LDABehavior extends TextMiningBehavior{
  /**
   * Stays null until execute succeeds, so the insight methods pass null before any successful run.
   */
  var topicDfTable: util.ArrayList[util.ArrayList[String]]=null
  /**
    * Implement the logical behavior of the Operator
    *
    * @param execution The incoming execution contains functionalities of an operator execution,
    *                  like for example writing log information or set the execution status.
    */
  override def execute(execution: Execution): Unit = {
    try{
      val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
      if (mDset == null) throw new MineException("the value of exa port    is null")

      //The original input dataset
      var dataDf: DataFrame = mDset.getData().cache()
      var originName=""
      var newName=""
      // LDA writes a column named topicDistribution, so an input column matching that name in any
      // case is first copied under the name from MineBaseUtil.verifyCol. If several match, the
      // last one wins.
      dataDf.columns.map { x => if (x.toLowerCase == "topicdistribution") {
        originName = x
        newName = MineBaseUtil.verifyCol("topicDistribution", dataDf)
        dataDf = dataDf.withColumn(newName, dataDf(originName))
      }}
      //Build the LDA algorithm and training model dataset
      val lda =new LDA("LDA").setMaxIter(getInt("maxIter"))
                    .setTopicNum(getInt("topicNum"))
                    .setWordSegCol(getString("wordSegCol"))
                    .setTermsNum(getInt("termsNum"))
      val pipeline = new Pipeline().setStages(Array(lda))
      val pipeModel = pipeline.fit(dataDf)
      var df = pipeModel.transform(dataDf)
      // Only after such a match: the input values are parked in a temporary column, the LDA output
      // is moved to newName, and the input column is restored under originName.
      if (originName!="") {
        df = df.withColumn(originName + "_com_meritit", df(newName))
        df = df.withColumn(newName, df("topicDistribution"))
        df = df.withColumn(originName, df(originName + "_com_meritit"))
          .drop(originName + "_com_meritit")
      }

      // The pipeline has one stage, so head is always the fitted LDA model.
      val topicDf = pipeModel.stages.head.asInstanceOf[LDAModel].getTopics(getInt("termsNum"))
      // Kept for both insight methods and capped at 10000 rows.
      topicDfTable=MineBaseUtil.convertDfToJavaList(topicDf,10000,true)
      mDset.getData().unpersist()

      // Set up output model port values
      setModelPortValue(new Model(getNode.getNodeConfigId, getNode.getId, pipeModel))

      //Output the transformed dataset together with the new topic attribute
      mDset.setData(df)
      mDset.getMeta().addAttribute(new Attribute("topicTerm", "topicTerm", "string", "regular", 1))
      // Set up output port values
      setOutPortValue("exa",mDset)
      execution.status("RUNNING")

    }catch {
      // A Throwable whose message starts with "Storage array" becomes a ValueException ALG-V007.
      // Every other error, including one with a null message, is rethrown unchanged.
      case t:Throwable => {
        // Storage array errors are reported as a value error
        if(t.getMessage != null && t.getMessage.startsWith("Storage array")) {
          val ex=new ValueException("","ALG-V007")
          throw  ex
        }
        throw t
      }
    }
  }

  /**
    * overWrite in order to insight dataSet
    * @param execution The current execution
    * @param port The code of the port to insight
    * @return
    */
  override def generateDatasetInsight(execution: Execution, port: String)= {
    val mineDataSet =this.getOutPortValue("exa").asInstanceOf[MineDataSet]
    val df=mineDataSet.getData
    val selectDf=df
    val insightData= new TextMiningLdaInsightData(port)
    // The preview is capped at 10 rows.
    insightData.setResultDataset(MineBaseUtil.convertDfToJavaList(selectDf,10,true))
    insightData.setTopicDfTable(topicDfTable)
    insightData
  }

  /**
    * overWrite in order to insight model
    * @param execution The current execution
    * @param port The code of the port to insight
    * @return
    */
  override def generateModelInsight(execution: Execution, port: String)={
    val insightdata=new TextMiningLdaInsightData(port)
    // The topic table is attached only when the port's type is "model".
    if(this.getOutPortObjByCode(port).getType=="model"){
      insightdata.setTopicDfTable(topicDfTable)
    }
    insightdata
  }


}

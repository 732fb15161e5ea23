/*
 * Runs sentiment analysis over a text column of the dataset on the "exa" port and writes the
 * result back to the same port. execute sets up a Sentiment model with three output column names
 * and may load positive, negative or forced-rule word lists from the resource service. It then
 * sets the polarity type and thresholds, transforms the data, and records the new columns in the
 * dataset metadata. generateDatasetInsight reads the output port, so it only works after execute
 * has stored a dataset there.
 */
package com.valdarex.tempo.mine.cloud.textmining.sentiment.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, MineResourceUtils}
import com.valdarex.tempo.mine.cloud.textmining.TextMiningBehavior
import com.valdarex.tempo.mine.cloud.textmining.sentiment.SentimentInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import org.apache.spark.ml.tempo.algorithm.textmining.sentiment.Sentiment
import org.apache.spark.sql.DataFrame

class SentimentBehavior extends TextMiningBehavior {
  override def execute(execution: Execution): Unit = {
    //获取输入参数及参数值
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    // A missing input dataset stops the run before any columns or models are set up.
    if (mDset == null) {
      throw new MineException("the value of exa port    is null")
    }
    val dataDf = mDset.getData().asInstanceOf[DataFrame]
    val textCol = getTextColumnName("sentiment_columnparam")

    val sentiment = new Sentiment()
    // These three verified names go to the model setters and are reused below as the metadata
    // attribute names.
    val sentimentCol = MineBaseUtil.verifyCol("sentimentCol", dataDf)
    val posProb = MineBaseUtil.verifyCol("posProb", dataDf)
    val negProb = MineBaseUtil.verifyCol("negProb", dataDf)

    lazy val model = sentiment
      .setWordSegCol(textCol) //输入列
      .setSentimentCol(sentimentCol)
      .setPosProbCol(posProb)
      .setNegProbCol(negProb)

    // Only the exact string "true" turns on custom dictionaries, and each dictionary loads only
    // when its file id is non-null and non-empty.
    if (getString("customSentiment") != null) {
      if (getString("customSentiment") == "true") { //选定用户自定义词典的形式，进行自定义词典结果的更改
        if (getString("posDictFileId") != null) {
          if (getString("posDictFileId") != "") {
            val posDic = getDataByResourceId(execution, getString("posDictFileId"))
            model.updatePosDic(posDic)
          }
        }
        if (getString("negDictFileId") != null) {
          if (getString("negDictFileId") != "") {
            val negDic = getDataByResourceId(execution, getString("negDictFileId"))
            model.updateNegDic(negDic)
          }
        }
      }

    }
    if (getString("regulationTemplate") != null) {
      if (getString("regulationTemplate") == "true") { //选定规则模板的形式，进行规则模板结果的更改
        val forceRule = getDataByResourceId(execution, getString("forceRuleFileId"))
        model.updateForceRule(forceRule)
      }
    }

    // By default upThreshold is 0.3 and lowThreshold is 0.7, and only "sentimentThreePolar"
    // replaces them with the user's neutral interval bounds.
    var upThreshold = 0.3
    var lowThreshold = 0.7
    val sentimentResult = getString("sentimentResult")
    sentiment.setPreType(sentimentResult)
    if (sentimentResult == "sentimentThreePolar") {
      upThreshold = getDouble("neutralIntervalMax")
      lowThreshold = getDouble("neutralIntervalMin")
    }
    sentiment.setLowThreshold(lowThreshold)
    sentiment.setUpThreshold(upThreshold)

    //执行文本情感分析
    val df = model.transform(dataDf)

    //更新元数据
    mDset.getMeta.addAttribute(new Attribute(posProb, "for text_structure", "DOUBLE", "regular", df.columns.indexOf(posProb)))
    // Each index is read from the transformed frame's columns, and indexOf returns -1 if a name is
    // absent.
    mDset.getMeta.addAttribute(new Attribute(negProb, "for text_structure", "DOUBLE", "regular", df.columns.indexOf(negProb)))
    mDset.getMeta.addAttribute(new Attribute(sentimentCol, "for text_structure", "STRING", "regular", df.columns.indexOf(sentimentCol)))
    mDset.setData(df)
    // The enriched dataset replaces the input on the same "exa" port, where generateDatasetInsight
    // later reads it.
    setOutPortValue("exa", mDset)
    execution.status("RUNNING")
  }

  override def generateDatasetInsight(execution: Execution, port: String): SentimentInsightData = {
    val mineDataSet = getOutPortValue("exa").asInstanceOf[MineDataSet]
    val df = mineDataSet.getData().asInstanceOf[DataFrame]
    val insightData = new SentimentInsightData(port)
    // MineBaseUtil converts the output frame to a Java list with the arguments 10 and true.
    insightData.setResultDataset(MineBaseUtil.convertDfToJavaList(df, 10, true))
    insightData
  }

  //数据接入到情感分析里面
  def getDataByResourceId(execution: Execution, resourceid: String): Array[String] = {
    // If resourceid is null the method returns null and no request is made.
    var res: Array[String] = null

    if (resourceid != null) {
      val resourceUrl = execution.getVariable("resource_service_url")
      val resObj = MineResourceUtils.getResourceContent(resourceUrl + "/" + resourceid)
      // Each element becomes a String through toString, and null elements stay null.
      res = resObj.toArray().map(x => if (x != null) x.toString else null)
    }
    res
  }
}

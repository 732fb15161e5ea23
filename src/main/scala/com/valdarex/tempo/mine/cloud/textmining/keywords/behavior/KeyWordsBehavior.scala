/*
 * Adds a keyword column to a text dataset. execute reads the "exa" input port and runs a KeyWords
 * transformer over the text column chosen in the grid. It then registers the new column in the
 * dataset metadata and sends the result back out on the same port. The transformed frame is kept
 * in insightDf, which generateDatasetInsight reads later, so execute must run before the insight
 * view is built.
 */
package com.valdarex.tempo.mine.cloud.textmining.keywords.behavior

import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.textmining.{TextMiningBehavior, TextMiningInsightData}
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import org.apache.spark.ml.tempo.algorithm.textmining.keywords.KeyWords
import org.apache.spark.sql.DataFrame

/**
  * 关键词提取行为类
  */
class KeyWordsBehavior extends TextMiningBehavior {

  var insightDf: DataFrame = _

  override def execute(execution: Execution): Unit = {

    //1.获取输入数据
    val mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    // Cached while the column name is checked and the transformer runs, then released after show
    // has computed the result.
    val dataDf = mDset.getData.cache()

    //2.相关参数
    val keywordsfilter = getString("keywordsfilter")

    //3.表头及列名获取
    val textCol = getTextColumnName("featureTextColGrid")
    val keyWordCol = MineBaseUtil.verifyCol("keyWords", dataDf)

    //4.关键词提取
    val model = new KeyWords()
      .setWordSegCol(textCol)
      .setKeyWordCol(keyWordCol)
      .setBigram(getBoolean("bigram"))
      .setTopN(getInt("topn"))
      .setTrigram(getBoolean("trigram"))
      .setMethod(keywordsfilter)

    insightDf =model.transform(dataDf)
    mDset.getMeta.addAttributeWithIndex(new Attribute(keyWordCol,keyWordCol,"String","regular",0))
    insightDf.show()
    dataDf.unpersist()


    //5.数据输出
    mDset.setData(insightDf)
    setOutPortValue("exa", mDset)
  }

  /**
    * 生成数据集洞察视图
    */
  override def generateDatasetInsight(execution: Execution, port: String): TextMiningInsightData = {
    val insightData = new TextMiningInsightData(port)
    val data = MineBaseUtil.convertDfToJavaList(insightDf,insightDf.count.toInt,true)
    insightData.setResultDataset(data)
    insightData
  }

}

/*
 * Runs an RFM scoring step on a single dataset from the "exa" port and records its columns before
 * and after scoring as title tables. Recency is negated before the RFM transformer runs and
 * negated back afterwards, so smaller recency values score higher. Bins and weights come from
 * pipe-separated settings. Four DOUBLE attributes are added to a cloned meta, and data and meta
 * are written back to the same port. execute fills the three fields that generateNodeInsight
 * reads, so insight must follow execute.
 */
package com.valdarex.tempo.mine.cloud.dp.rfm.behavior

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.rfm.RFMInsightData
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.tempo.algorithm.estimation.rfm.RFM
import org.apache.spark.sql.functions._

import scala.collection.JavaConversions._

class RFMBehavior extends PreprocessBehavior {

  var filedNameList=Array[String]()
  var binList= new java.util.ArrayList[String]()
  var weightList= new java.util.ArrayList[String]()

  def execute(execution: Execution): Unit = {

    //    数据准备（单表）
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (null == mDset) {
      throw new Exception("the value of exa port    is null")
    }
    val dataDf = mDset.getData.cache
    //    初始数据
    addInsightTitleTable(extractTitleTable(dataDf.schema.map(_.name).toList, dataDf))
    //    逻辑处理过程 包装运行模型算法

    val bins = getString("bins").split("\\|")
    bins.foreach(x=>binList.add(x))

    val weights = getString("weights").split("\\|")
    weights.foreach(x=>weightList.add(x))


    val recent = getString("recent")
    val frequency = getString("frequency")
    val currency = getString("currency")

    filedNameList=Array(recent,frequency,currency)

    //   RFM分析时，最近一次消费的R越小代表RFM总分越高，因此先对recent取相反数，算完后再取回
    val ff = udf((v: Any) => (-v.toString.toDouble))
    val df = dataDf.withColumn(recent, ff(col(recent)))

    val resDf = new RFM()
      .setRecent(recent)
      .setFrequency(frequency)
      .setCurrency(currency)
      .setBins(bins.map(_.toInt))
      .setWeight(weights.map(_.toDouble))
      .transform(df)
      .withColumn(recent, ff(col(recent))) //取相反数

    addInsightTitleTable(extractTitleTable(resDf.schema.map(_.name).toList, resDf))

    //保存元数据的更新和标注
    val meta = mDset.getMeta.clone
    // New attribute positions start at the input column count; with 4 input columns the four
    // scores sit at positions 4 to 7.
    meta.addAttribute(new Attribute(recent + "_score", recent + "_score", "DOUBLE", "regular", dataDf.columns.length))
    meta.addAttribute(new Attribute(frequency + "_score", frequency + "_score", "DOUBLE", "regular", dataDf.columns.length + 1))
    meta.addAttribute(new Attribute(currency + "_score", currency + "_score", "DOUBLE", "regular", dataDf.columns.length + 2))
    meta.addAttribute(new Attribute(MineBaseUtil.verifyCol("RFM", dataDf), MineBaseUtil.verifyCol("RFM", dataDf), "DOUBLE", "regular", dataDf.columns.length + 3))

    // The incoming dataset object itself is updated and forwarded, not a copy.
    mDset.setData(resDf)
    mDset.setMeta(meta)
    setOutPortValue("exa", mDset)

  }

  override def generateNodeInsight(execution: Execution): RFMInsightData = {
    val insightData = new RFMInsightData("node_default")
    insightData.setTitleTables(getInsightTitleTables)
    val dataDf = this.getInPortValue("exa").asInstanceOf[MineDataSet].getData
    // Column names are joined as recent, frequency, currency.
    insightData.putViewDesc("filedNames", filedNameList.mkString(","))

    insightData.setBinList(binList)
    insightData.setWeightList(weightList)

    insightData
  }
}

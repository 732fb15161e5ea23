/*
 * Computes pairwise text similarity for a dataset using a DocSim transform and exposes the result
 * on the "out" port, while passing the input through unchanged on "exa". execute picks the
 * similarity rule and the word2vec model path, runs the transform, and stores table data in
 * fields. generateDatasetInsight reads those fields later, so it shows real results only after
 * execute has run on the same instance.
 */
package com.valdarex.tempo.mine.cloud.textmining.textsimilarity.behavior

import java.io.File
import java.util

import com.valdarex.tempo.base.util.PluginsEnvUtils
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.textmining.TextMiningBehavior
import com.valdarex.tempo.mine.cloud.textmining.textsimilarity.TextSimilarityInsightData
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet, Meta}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.{Execution, MineSystem}
import org.apache.spark.ml.tempo.algorithm.textmining.similarity.DocSim
import org.apache.spark.sql.Dataset
import org.apache.spark.sql.functions.desc

/**
  * 文本相似度算子行为类
  */
class TextSimilarityBehavior extends TextMiningBehavior{

  /**
   * Rows of the result sorted by descending sim; empty until execute runs.
   */
  var rsTableData = new util.ArrayList[util.ArrayList[String]]()
  /**
   * Defaults to 100 but execute overwrites it with the full result row count.
   */
  var resultLength = 100
  var dataPortInsight = new util.ArrayList[util.ArrayList[String]]()

  /**
    * execute
    *
    * @param execution 算子定义
    */
  override def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val df = mDset.getData.asInstanceOf[Dataset[_]]
    var rule: Int = 1
    // Maps the method name to a rule code from 1 to 4; any other value throws a MatchError.
    getString("simmethod") match {
      case "editdistance" => rule = 1
      case "cosdistance" => rule = 2
      case "simhash" => rule = 3
      case "worddistance" => rule = 4
    }
    var path = ""
    if (MineSystem.isLocal) {
      path = PluginsEnvUtils.getTempoHome+ File.separator +"appdata"+File.separator+"textminingdata"+File.separator+"word2vecModel"

    } else {
      // On a cluster the HDFS path variable has a trailing "*" stripped and "word2vecModel"
      // appended with no separator, so the variable must end in a separator.
      path = execution.getVariable("tempo_mine_hdfs_path").toString
      if (path.endsWith("*")) {
        path = path.substring(0, path.length - 1)
      }
      path += "word2vecModel"
    }
    println("!!! " + path)
    val docSim = new DocSim()
      .setIdCol(getString("idCol"))
      .setRule(rule.toString)
      .setTextCol(getString("textCol"))
      .setWord2vecModelPath(path)
    val rs = docSim.transform(df)
    setOutPortValue("exa",mDset)
    val fDset=new MineDataSet()
    val attributes = new util.HashMap[String, Attribute]
    // The output schema declares sim as DOUBLE at index 0, with col1 and col2 both typed from the
    // colType parameter.
    attributes.put("sim",new Attribute("sim","sim","DOUBLE","regular",0))
    attributes.put("col1",new Attribute("col1","col1",getString("colType").toUpperCase,"regular",1))
    attributes.put("col2",new Attribute("col2","col2",getString("colType").toUpperCase(),"regular",2))
    val meta=new Meta()
    meta.setAttributes(attributes)
    fDset.setMeta(meta)
    fDset.setData(rs)
    // count runs a Spark job, and passing this full count below means every result row is
    // collected into memory.
    resultLength = rs.count().toInt
    rsTableData = MineBaseUtil.convertDfToJavaList(rs.sort(desc("sim")), resultLength, true)
    dataPortInsight = MineBaseUtil.convertDfToJavaList(rs, 100, true)
    setOutPortValue("out",fDset)
  }

  override def generateDatasetInsight(execution: Execution, port: String): InsightData = {
    println(port)
    port match {
      case "exa" =>
        //数据集洞察页,字段统计信息
        super.generateDatasetInsight(execution, port)
      // Every port other than "exa" gets the sorted similarity table built by execute.
      case other =>
        val insightData=new TextSimilarityInsightData(port)
        insightData.setRsTableData(rsTableData)
        insightData.setResultLength(resultLength)
        insightData
    }
  }
}

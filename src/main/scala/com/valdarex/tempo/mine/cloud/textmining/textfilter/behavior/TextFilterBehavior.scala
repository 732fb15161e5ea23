/*
 * Takes a dataset from the "exa" input port and checks the word-length and word-frequency
 * settings. It then builds a TextFilter from this component's parameters, with stop words fetched
 * from a resource service and part-of-speech tags parsed from JSON. It transforms the data and
 * puts the result back into the same MineDataSet on the "exa" output port.
 */
package com.valdarex.tempo.mine.cloud.textmining.textfilter.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, MineResourceUtils}
import com.valdarex.tempo.mine.cloud.textmining.{TextMiningBehavior, TextMiningInsightData}
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import net.sf.json.JSONArray
import org.apache.spark.ml.tempo.algorithm.textmining.textfilter.TextFilter

import scala.collection.mutable.ArrayBuffer

class TextFilterBehavior extends TextMiningBehavior{
  override def execute(execution: Execution): Unit = {
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    val dataDf = mDset.getData.cache()
    //check parameters
    extactParam(mDset)
    // Stays empty unless byStopWord is set and the fetch returns non-null content; null entries in
    // the resource are kept as null.
    var stopWordDic:Array[String] = Array[String]()
    val remainPOS = new ArrayBuffer[String]()
    //expression inupt
    val textCol = this.getTextColumnName("featureTextColGrid")
    //get params
    if (this.getBoolean("byStopWord")) {
      val resourceUrl = execution.getVariable("resource_service_url")
      val resourceid = this.getString("stopId")
      // The resource address is the "resource_service_url" variable, a slash, then stopId; for
      // service value S and id 42 it requests S/42.
      val resource = MineResourceUtils.getResourceContent(resourceUrl + "/" + resourceid)
      if (resource != null) {
        stopWordDic = resource.toArray().map(x => if (x == null) null else x.toString)
      }
    }

    val byPos = this.getBoolean("byPOS")
    if(byPos) {
      val remainPosStr = this.getString("remainPOS")
      // 保留的词性 转化为 arraybuffer
      val remainPosJSONArr = JSONArray.fromObject(remainPosStr)
      // Each element of the JSON array is appended via toString, so ["n","v"] keeps the tags n and
      // v.
      if (remainPosJSONArr.size() > 0) {
        val remainPosIter = remainPosJSONArr.iterator()
        while (remainPosIter.hasNext()) {
          remainPOS.append(remainPosIter.next().toString)
        }
      }
    }

    // Every switch and bound is passed whether or not its filter is enabled, so disabled filters
    // still receive their configured values.
    val txtfilter = new TextFilter("TextFilter")
      .setStopWords(stopWordDic)
      .setWordSegCol(textCol)
      .setFilterByLength(this.getBoolean("byWordLength"))
      .setFilterByStopWord(this.getBoolean("byStopWord"))
      .setFitlerByFreq(this.getBoolean("byWordFreq"))
      .setFitlerByDF(this.getBoolean("byDocFreq"))
      .setFilterByPOS(byPos)
      .setLengthUp(this.getInt("wordLengthUp"))
      .setLengthDown(this.getInt("wordLengthLow"))
      .setMinFreq(this.getInt("minWordFreq"))
      .setMaxFreq(this.getInt("maxWordFreq"))
      .setMinDF(this.getInt("minDocFreq"))
      .setMaxDF(this.getInt("maxDocFreq"))
      .setRemainPOS(remainPOS.toArray)
      .setFilterCol(this.getString("filterCol"))

    val resDf = txtfilter.transform(dataDf)
    resDf.printSchema()
    dataDf.unpersist()
    // The transformed frame replaces the data inside the input dataset object, which is then
    // published as the output.
    mDset.setData(resDf)
    this.setOutPortValue("exa",mDset)
  }

  /**
    * 参数检验
    */
  def extactParam(mDset: MineDataSet): Unit = {
    if (this.getBoolean("byWordLength")) {
      // Requires low strictly below up, so low 3 and up 3 throws ALG-E132.
      if (this.getInt("wordLengthLow") >= this.getInt("wordLengthUp")) {
        val e = new MineException()
        e.setCode("ALG-E132")
        throw e
      }
    }

    if (this.getBoolean("byWordFreq")) {
      if (this.getInt("minWordFreq") < 0) {
        val e = new MineException()
        e.setCode("ALG-E132")
        throw e
      }
    }
  }

  override def generateDatasetInsight(execution: Execution, port: String): TextMiningInsightData = {
    // Reads the output port, so execute must have run first.
    val mineDataSet = this.getOutPortValue("exa").asInstanceOf[MineDataSet]
    val df = mineDataSet.getData
    val insightData = new TextMiningInsightData(port)
    insightData.setResultDataset(MineBaseUtil.convertDfToJavaList(df,50, true))
    insightData
  }
}

/*
 * Runs an information-extraction step over the text column of the dataset on port "exa". It first
 * fetches three string arrays from a resource service: the slot dictionary, the rule templates and
 * the ignore list. It then builds an InformationExtract transformer from them, registers each
 * extracted feature as a metadata attribute and writes the dataset back to the same port.
 * generateDatasetInsight reads that output port, so it needs execute to have run first.
 */
package com.valdarex.tempo.mine.cloud.textmining.informationextract.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, MineResourceUtils}
import com.valdarex.tempo.mine.cloud.textmining.TextMiningBehavior
import com.valdarex.tempo.mine.cloud.textmining.informationextract.InformationExtractnsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import org.apache.spark.ml.tempo.algorithm.textmining.infoextraction.InformationExtract
import org.apache.spark.sql.Dataset

class InformationExtractBehavior extends TextMiningBehavior {
  var infoExtract: InformationExtract = _

  override def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]

    // All three resources must be present and non-empty; a null id makes getDataByResourceId
    // return null, which also fails here.
    val slotDict = getDataByResourceId(execution, getString("slotDictFileId"))
    if (slotDict == null || slotDict.length == 0) {
      throw new MineException("the slotDict is null")
    }
    val pattern = getDataByResourceId(execution, getString("ruleTemplateFileId"))
    if (pattern == null || pattern.length == 0) {
      throw new MineException("the pattern is null")
    }
    val ignoreDict = getDataByResourceId(execution, getString("negligibleFileId"))
    if (ignoreDict == null || ignoreDict.length == 0) {
      throw new MineException("the ignoreDict is null")
    }

    //新建model
    val textCol = getTextColumnName("informationextract_columnparam")
    if (textCol == null) throw new MineException("the textCol is null")
    infoExtract = new InformationExtract("InformationExtract", slotDict, pattern, ignoreDict)
        .setTextCols(textCol)
    val dataDf = mDset.getData.asInstanceOf[Dataset[_]]
    val resDf = try {
      infoExtract.transform(dataDf)
    } catch {
      // Only a MatchError from the transform is rewrapped, with code ALG-E157; any other exception
      // propagates unchanged.
      case t: MatchError =>
        val e = new MineException("", t)
        e.setCode("ALG-E157")
        throw e
    }
    val featType = infoExtract.getFeatType
    // Each (k, v) pair becomes an attribute named k with type v; the map's result is discarded, so
    // only the side effect counts.
    featType.map{case (k,v) =>
      mDset.getMeta.addAttribute(new Attribute(k, "for text_structure", v, "regular", 1))
    }

    infoExtract.getTextCols
    // mDset is the object taken from the input port, so both its metadata and its data are changed
    // in place.
    mDset.setData(resDf)
    setOutPortValue("exa", mDset)
  }

  override def generateDatasetInsight(execution: Execution,
                                      port: String): InformationExtractnsightData = {
    val mineDataSet = getOutPortValue("exa").asInstanceOf[MineDataSet]
    val df = mineDataSet.getData.asInstanceOf[Dataset[_]]
    val insightData = new InformationExtractnsightData(port)
    // Only ten rows of the result are sampled for the insight.
    insightData.setResultDataset(MineBaseUtil.convertDfToJavaList(df, 10, true))
    insightData
  }

  /**
    * 从资源服务获取字符串数组
    */
  def getDataByResourceId(execution: Execution, resourceid: String): Array[String] ={
    var res: Array[String] = null
    if (resourceid == null) return res

    val resourceUrl = execution.getVariable("resource_service_url")

    //从资源服务拿到资源内容
    val resObj = MineResourceUtils.getResourceContent(resourceUrl + "/"
      + resourceid)

    if (resObj == null) {
      val e = new MineException()
      e.setCode("ALG-E148")
      throw e
    }

    // Elements are turned into strings with toString, and null elements stay null.
    res = resObj.toArray.map(ele => {
      if (ele != null) ele.toString else null
    })
    res
  }

}

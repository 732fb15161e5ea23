/*
 * Applies a local polynomial regression fit to the dataset on the "exa" port, with the predictor
 * columns taken from a role map and the response taken from "colY". execute checks the port and
 * the chosen columns, then counts rows against a size limit. It records a title table before and
 * after the transform and appends a tag attribute to the metadata. It then writes the dataset back
 * to "exa". generateNodeInsight reads the same parameters again to build a localized profile
 * string.
 */
package com.valdarex.tempo.mine.cloud.dp.localpolyregfitting.behavior

import java.util.Map

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.{MineBaseUtil, NullDetection}
import com.valdarex.tempo.mine.cloud.dp.loacalpolyregfitting.LocalPolyRegFittingData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, AttributeUtil, Meta, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior

import org.apache.spark.ml.tempo.process.cleaning.localpolyregfitting.LocalPolyRegFitting
import org.apache.spark.sql.{Dataset, Row}

import scala.collection.JavaConversions._

/**
  * 局部多项式回归拟合的预处理行为
  *
  */
class LocalPolyRegFittingBehavior extends PreprocessBehavior {

  def execute(execution: Execution): Unit = {
    println("Run" + this.getClass.getName)

    // read data
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) {
      throw new MineException("the value of exa port    is null")
    }
    val colXArr = getColX
    val colY = getString("colY")
    val fit = new LocalPolyRegFitting("LocalPolyRegFitting")
      .setColX(colXArr)
      .setColY(colY)
      .setWeightFunc(getString("weight"))
      .setNumSample(getString("numSample"))
    val dataDf = mDset.getData.asInstanceOf[Dataset[Row]]
    // Yields the predictor names followed by the response name, e.g. ["a","b"] and "y" become "a
    // --> b --> y", then [a, b, y].
    val allCols = (colXArr.mkString(" --> ") + " --> " + colY).split(" --> ")
    NullDetection.checkNull(dataDf, allCols)
    val size: Long = dataDf.count()
    // Row count and the limit 100000 are checked here, so an oversized dataset is rejected before
    // the transform runs.
    MineBaseUtil.checkMaxSize(size, 100000)

    // Input columns are recorded first and result columns second, so the insight keeps both tables
    // in that order.
    addInsightTitleTable(extractTitleTable(dataDf.schema.map(_.name.toString).toList, dataDf))
    val resDf = fit.transform(dataDf)
    addInsightTitleTable(extractTitleTable(resDf.schema.map(_.name.toString).toList, resDf))
    mDset.setData(resDf)
    val newMeta: Meta = mDset.getMeta
    // The current attribute count is used as the index, so the tag attribute is placed after every
    // existing attribute.
    val tagAttri = AttributeUtil.extactAttributeFromFormatString(newMeta.getAttributes.size(), getList("tagColumnMeta"))
    newMeta.addAttributeWithIndex(tagAttri)
    mDset.setMeta(newMeta)
    setOutPortValue("exa", mDset)
    execution.status("RUNNING")
  }

  /**
   * Column names come out in the map's iteration order; the counter only numbers entries for
   * parsing and is rebuilt on each call.
   */
  def getColX() = {
    val colXMap = getMapList("localpolyregfitting_roleprediction").asInstanceOf[Map[String, java.util.List[String]]]
    var colXArr = Array.empty[String]
    var index: Int = 0
    // Map keys are ignored; only each value's format list is parsed.
    for ((_, attributeFormat) <- colXMap) {
      val attribute: Attribute = AttributeUtil.extactAttributeFromFormatString(index, attributeFormat);
      index = index + 1
      colXArr = colXArr :+ attribute.getName
    }
    colXArr
  }

  //封装数据
  override def generateNodeInsight(execution: Execution) = {
    val insight = new LocalPolyRegFittingData("node_default")
    insight.setTitleTables(getInsightTitleTables)
    val dataDf = getInPortValue("exa").asInstanceOf[MineDataSet].getData.asInstanceOf[Dataset[Row]]
    insight.putViewDesc("mineDataNum", dataDf.count().toString)
    insight.putViewDesc("mineInputPro", getColX.mkString(","))
    insight.putViewDesc("mineOutPro", getString("colY"))
    var proFile: String = ""
    // Each part is a locale key, a value and a separator key, e.g. numSample "50" gives
    // "localpolyregfitting.numSample mine.split_char_colon 50mine.split_char_comma".
    proFile = proFile +
      "localpolyregfitting.numSample mine.split_char_colon " + getString("numSample") + "mine.split_char_comma"

    proFile = proFile +
      "localpolyregfitting.weights mine.split_char_colon " + "localpolyregfitting.weight" + getString("weight") + "mine.split_char_comma"

    proFile = proFile +
      "mine.roleprediction mine.split_char_colon " + getColX.mkString(",") + "mine.split_char_comma"

    proFile = proFile +
      "mine.rolelabel mine.split_char_colon " + getString("colY") + "mine.split_char_full_stop"

    insight.setProfile(proFile)

    // Every key used in the profile is registered, including the weight key built from the current
    // "weight" value.
    insight.addProfileLocaleKeyLabel("localpolyregfitting.numSample")
    insight.addProfileLocaleKeyLabel("mine.split_char_colon")
    insight.addProfileLocaleKeyLabel("mine.split_char_comma")
    insight.addProfileLocaleKeyLabel("mine.split_char_full_stop")
    insight.addProfileLocaleKeyLabel("localpolyregfitting.weights")
    insight.addProfileLocaleKeyLabel("localpolyregfitting.weight" + getString("weight"))
    insight.addProfileLocaleKeyLabel("mine.roleprediction")
    insight.addProfileLocaleKeyLabel("mine.rolelabel")
    insight
  }

}

/*
 * Bins chosen columns of the dataset on the "exa" port and appends the binned columns after all
 * the original ones. It then writes the dataset back to the same port. execute reads the
 * parameters and records a title table before and after binning. It also extends the metadata with
 * attributes parsed from "addMeta" and replaces the data. generateNodeInsight reads binningMethod,
 * binFields and colNameArr as execute left them, so it describes a run only once execute has
 * happened.
 */
package com.valdarex.tempo.mine.cloud.dp.binning.behavior

import java.util

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.dp.binning.BinningInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{AttributeUtil, Meta, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import org.apache.spark.ml.tempo.process.cleaning.bin.BinUtil
import org.apache.spark.sql.functions.col

import scala.collection.mutable
import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class BinBehavior extends PreprocessBehavior {

  var binningMethod: String = ""
  /**
   * Maps each column to bin to its parameter list. Only the first element is passed on, both to
   * BinUtil and to the profile text.
   */
  var binFields: mutable.Map[String, util.List[String]] = mutable.Map.empty[String, util.List[String]]
  /**
   * Column names in the order binFields was iterated, joined later into the insight's field list.
   */
  var colNameArr = ArrayBuffer.empty[String]

  def execute(execution: Execution): Unit = {

    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    // Stops at once when the port is empty, before any parameter is read.
    if (mDset == null) throw new MineException("the value of exa port is null")

    //得到分箱方法的参数
    binningMethod = getString("binningMethod")
    binFields = getMapList("binFields")
    val addMeta = getMapList("addMeta")

    //得到数据
    var dataDf = mDset.getData

    var fieldLables = dataDf.columns.toList

    // 1.add origin data titleTable info.
    addInsightTitleTable(extractTitleTable(fieldLables, dataDf))

    //分箱后的列和原数据列的拼接
    val originCol = fieldLables.map(c => col("`" + c.replace("`", "``") + "`"))
    val newCol = ArrayBuffer.empty[org.apache.spark.sql.Column]

    // 是否显示分箱的边界值
    var isShowBinInfo = false
    // isShowBinInfo stays false when the parameter is absent, since getBoolean is reached only for
    // a non-null string.
    if (getString("isShowBinInfo") != null) {
      isShowBinInfo = getBoolean("isShowBinInfo")
    }

    // 对各列进行分箱操作
    binFields.foreach { case (colName, binParams) =>
      // Each binned column is built with the "_BIN" suffix and queued, so the select below keeps
      // the original columns first.
      val col = BinUtil.bin(dataDf, colName, binningMethod, binParams(0), "_BIN", isShowBinInfo)
      colNameArr.append(colName)
      newCol.append(col)
    }
    val allCols = originCol ++ newCol
    dataDf = dataDf.select(allCols: _*)
    fieldLables = dataDf.columns.toList

    // 2.add new data titleTable info
    addInsightTitleTable(extractTitleTable(fieldLables, dataDf))

    //添加属性
    val newMeta = mDset.getMeta
    mDset.setMeta(getAddedMeta(newMeta, addMeta))
    mDset.setData(dataDf)

    setOutPortValue("exa", mDset)
  }

  override def generateNodeInsight(execution: Execution): BinningInsightData = {
    val insightData = new BinningInsightData("node_default")

    insightData.setTitleTables(getInsightTitleTables)
    insightData.putViewDesc("selectmethod", "binning." + binningMethod)

    // 国际化标签
    insightData.addChildLocaleKey("Width")
    insightData.addChildLocaleKey("Number")
    insightData.addChildLocaleKey("Quantile")
    insightData.addChildLocaleKey("MeanStd")

    //置profile
    var profile: String = "binning.profile1" + "binning." + binningMethod + "binning.profile3"
    binFields.foreach { case (colName, binParams) =>
      // Width and Number show their parameter as is, such as "10". Quantile and MeanStd get a
      // "binning." prefix, turning "4" into the locale key "binning.4" registered below.
      if (binningMethod != "Quantile" && binningMethod != "MeanStd") {
        profile += "binning.profile4" + colName + "，" + "binning.profile2" + binParams(0) + "；"
      } else {
        profile += "binning.profile4" + colName + "，" + "binning.profile2" + "binning." + binParams(0) + "；"
      }
    }
    insightData.setProfile(profile)

    insightData.addProfileLocaleKeyLabel("binning.profile1")
    insightData.addProfileLocaleKeyLabel("binning.profile2")
    insightData.addProfileLocaleKeyLabel("binning.profile3")
    insightData.addProfileLocaleKeyLabel("binning.profile4")
    insightData.addProfileLocaleKeyLabel("binning.Width")
    insightData.addProfileLocaleKeyLabel("binning.Number")
    insightData.addProfileLocaleKeyLabel("binning.Quantile")
    insightData.addProfileLocaleKeyLabel("binning.MeanStd")
    insightData.addProfileLocaleKeyLabel("binning.100")
    insightData.addProfileLocaleKeyLabel("binning.20")
    insightData.addProfileLocaleKeyLabel("binning.10")
    insightData.addProfileLocaleKeyLabel("binning.5")
    insightData.addProfileLocaleKeyLabel("binning.4")
    insightData.addProfileLocaleKeyLabel("binning.3")
    insightData.addProfileLocaleKeyLabel("binning.2")
    insightData.addProfileLocaleKeyLabel("binning.1")

    // Joined with a full-width comma, matching the separators in the profile.
    insightData.putViewDesc("fileds", colNameArr.mkString("，"))

    insightData
  }

  def getAddedMeta(newMeta: Meta, addMeta: mutable.Map[String, util.List[String]]): Meta = {
    addMeta.foreach { case (_, b) =>
      // Each new attribute's index is the attribute count at that moment, so new entries go after
      // the existing ones.
      val att = AttributeUtil.extactAttributeFromFormatString(newMeta.getAttributes.size(), b)
      newMeta.addAttributeWithIndex(att)
    }
    newMeta
  }
}

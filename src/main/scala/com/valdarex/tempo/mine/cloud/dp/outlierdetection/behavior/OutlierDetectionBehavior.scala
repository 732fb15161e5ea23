/*
 * Runs outlier detection over the dataset on the "exa" port and reports a summary of the run.
 * execute turns the "feaMethod" rows into a column → (method, fill value) map, checks those
 * columns for nulls, and runs DetectionOutlier with the chosen mode and method. Column titles are
 * recorded before and after the transform, and for method "tag" one attribute is appended to the
 * metadata. The same MineDataSet, now holding the result, goes back out on "exa".
 * generateNodeInsight builds its text from the same parameters.
 */
package com.valdarex.tempo.mine.cloud.dp.outlierdetection.behavior

import com.valdarex.tempo.mine.base.utils.NullDetection
import com.valdarex.tempo.mine.cloud.dp.outlierdetection.OutlierDetectionData
import com.valdarex.tempo.mine.operator.datameta.{AttributeUtil, MineDataSet}
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.tempo.process.cleaning.outlierdetection.DetectionOutlier
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior

class OutlierDetectionBehavior extends PreprocessBehavior {

  def execute(execution: Execution): Unit = {
    println("Run " + this.getClass.getName)
    //数据读取
    //输入端口数据
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    // A missing input stops the node here, before any parameter parsing.
    if (mDset == null)
      throw new MineException("the value of exa port " + "   is null")
    val dataDf = mDset.getData()
    //获取参数Map{字段->方法,填充值}
    val map = getMapList("feaMethod")
    import scala.collection.JavaConversions._
    var feaMap: scala.collection.mutable.Map[String, (String, String)] = scala.collection.mutable.Map[String, (String, String)]()
    // Each row's list is [column, method] or [column, method, fill]; without a third item the fill
    // is "". For example, ["a","m","5"] gives "a" → ("m","5"). A repeated column keeps its last
    // row.
    map.map(tmp => feaMap += (tmp._2.get(0) -> (tmp._2.get(1), if (tmp._2.size() == 3) tmp._2.get(2) else "")))
    //空值检测
    NullDetection.checkNull(dataDf, feaMap.keys.toArray)
    //保存输入表头数据
    addInsightTitleTable(extractTitleTable(dataDf.schema.map(x => x.name.toString).toList, dataDf))
    //初始化模型
    val mode = getMode()
    val model = new DetectionOutlier("OutlierDetection", feaMap)
      .setMode(mode)
      .setMethod(getString("method"))
    val resDf = model.transform(dataDf)
    //结果返回
    addInsightTitleTable(extractTitleTable(resDf.schema.map(x => x.name.toString).toList, resDf))
    getString("method") match {
      case "tag" =>
        //加入一列新的metaAttributes 仅限method为tag的情况
        val newMeta = mDset.getMeta
        // The current attribute count is used as the new attribute's index, so it is placed after
        // all existing attributes.
        val tagAttri = AttributeUtil.extactAttributeFromFormatString(newMeta.getAttributes.size(), getList("tagColumnMeta"))
        newMeta.addAttributeWithIndex(tagAttri)
        mDset.setMeta(newMeta)
      case _ =>
    }
    mDset.setData(resDf)
    setOutPortValue("exa", mDset)
    execution.status("RUNNING")
  }

  /**
    * 生成界面insight
    *
    * @param execution execution对象
    * @return 界面insight
    */
  override def generateNodeInsight(execution: Execution): OutlierDetectionData = {
    val insight: OutlierDetectionData = new OutlierDetectionData("node_default")
    insight.setTitleTables(getInsightTitleTables())

    var mineInputPro: Array[String] = Array()
    var mineFeaType: Array[String] = Array()
    var condition: Array[String] = Array()
    import scala.collection.JavaConversions._
    getMapList("feaMethod").map { tmp =>
      mineInputPro :+= tmp._2.get(0)
      mineFeaType :+= "outlierdetection." + tmp._2.get(1)
      // The separators are locale keys rather than literal characters, which is why they are also
      // registered as profile labels. For example, ["a","m","5"] gives "amine.split_char_colon
      // outlierdetection.m 5".
      var con = tmp._2.get(0) + "mine.split_char_colon outlierdetection." + tmp._2.get(1)
      if (tmp._2.size() == 3) con = con + (" " + tmp._2.get(2))
      condition :+= con
      insight.addChildLocaleKey("outlierdetection." + tmp._2.get(1))
      insight.addProfileLocaleKeyLabel("outlierdetection." + tmp._2.get(1))
      tmp
    }
    insight.putViewDesc("mineInputPro", mineInputPro.mkString("mine.split_char_comma"))
    insight.putViewDesc("mineFeaType", mineFeaType.mkString("mine.split_char_comma"))
    insight.putViewDesc("mineMethod", "outlierdetection." + getString("method"))
    insight.addChildLocaleKey("mine.split_char_comma")
    insight.addChildLocaleKey("outlierdetection." + getString("method"))
    val mode = getMode()
    // Only the exact value "OR" gives the Or description; every other mode is described as And.
    if (mode == "OR") {
      insight.putViewDesc("mineOutlierMode", "outlierdetection.applyOr")
      insight.addChildLocaleKey("outlierdetection.applyOr")
    } else {
      insight.putViewDesc("mineOutlierMode", "outlierdetection.applyAnd")
      insight.addChildLocaleKey("outlierdetection.applyAnd")
    }
    insight.setProfile(condition.mkString("mine.split_char_comma"))
    insight.addProfileLocaleKeyLabel("mine.split_char_colon")
    insight.addProfileLocaleKeyLabel("mine.split_char_comma")
    insight
  }

  def getMode(): String = {
    val mode=getString("mode")
    // A null or blank mode falls back to "AND", the same default used in both execute and the
    // insight.
    if(mode!=null&&mode.trim!="") mode else "AND"
  }

}

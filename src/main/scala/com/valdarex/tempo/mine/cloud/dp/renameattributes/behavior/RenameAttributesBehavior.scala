/*
 * Renames columns of the dataset on the "exa" port after checking that no new name equals any old
 * name, ignoring case, then moves each renamed attribute in the meta to its new name and optional
 * new label. execute records title tables before and after renaming, updates the meta, and puts
 * the same dataset object back on the port. updateNewMeta fills recordedOldLabels, which
 * getLabelAttribute reads when generateNodeInsight builds the node insight.
 */
package com.valdarex.tempo.mine.cloud.dp.renameattributes.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.dp.renameattributes.RenameAttributesInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Meta, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior

import scala.collection.JavaConverters._

/**
  * @Description 字段重命运算子实现类
  */
class RenameAttributesBehavior extends PreprocessBehavior {
  /**
   * Labels the renamed attributes had before updateNewMeta changed them, in the same order as
   * oldNames.
   */
  private var recordedOldLabels = new java.util.ArrayList[String]()

  def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) {
      throw new Exception("the value of exa port    is null")
    }
    var df = mDset.getData
    addInsightTitleTable(extractTitleTable(df.columns.toList.asJava, df))

    val oldNames = getList("oldNames")
    val newNames = getList("newNames")

    var colName = List[String]()
    // map is used only for its side effect of appending each upper-cased old name to colName.
    oldNames.asScala.map(colName :+= _.toUpperCase)

    // a new name must not clash (case-insensitively) with any of the old names
    for (i <- 0 until newNames.size()) {
      // Example: oldNames [age, city] and newNames [AGE2, City] stop at i = 1, because CITY is in
      // colName.
      if (colName.indexOf(newNames.asScala(i).toUpperCase) > -1) {
        val ex = new MineException
        ex.setCode("ALG-E155")
        ex.putCustomMessage("colName", oldNames.asScala(i))
        throw ex
      }
    }

    // Renames pair by pair, matching oldNames and newNames by position, so newNames needs at least
    // as many entries as oldNames.
    for (i <- 0 until oldNames.size()) {
      df = df.withColumnRenamed(oldNames.asScala(i), newNames.asScala(i))
    }
    addInsightTitleTable(extractTitleTable(df.columns.toList.asJava, df))
    mDset.setData(df)
    // The meta is updated after the data, so both use the new names when the dataset goes back on
    // the port.
    updateNewMeta(mDset)
    setOutPortValue("exa", mDset)
  }

  def updateNewMeta(mDset: MineDataSet): Unit = {
    val oldNames = getList("oldNames")
    val newNames = getList("newNames")
    var newLabelNames = List[String]().asJava
    if (containKey("newLabelNames")) {
      newLabelNames = getList("newLabelNames")
    }
    val meta = mDset.getMeta
    // Reset on every call so the recorded labels belong only to the latest rename.
    recordedOldLabels = new java.util.ArrayList[String]()
    for (i <- 0 until oldNames.size()) {
      // The attribute is removed under its old name and added again after renaming, so the meta
      // holds it under the new name.
      val oldAtt = meta.getAttribute(oldNames.asScala(i)).clone()
      recordedOldLabels.add(oldAtt.getLabel)
      meta.removeAttribute(oldNames.asScala(i))
      oldAtt.setName(newNames.asScala(i))

      // newLabelNames may be shorter than oldNames; with three renames and two new labels, the
      // third attribute keeps its label.
      if (newLabelNames.size() > i) {
        oldAtt.setLabel(newLabelNames.asScala(i))
      }
      meta.addAttribute(oldAtt)
    }
  }

  override def generateNodeInsight(execution: Execution): RenameAttributesInsightData = {
    val insight = new RenameAttributesInsightData("node_default")
    val oldNames = getList("oldNames")
    val newNames = getList("newNames")
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val (oldLabels, newLabelNames) = getLabelAttribute(mDset.getMeta)
    insight.setTitleTables(getInsightTitleTables)
    insight.putViewDesc("oldNames", oldNames.asScala.mkString("mine.split_char_comma"))
    insight.putViewDesc("newNames", newNames.asScala.mkString("mine.split_char_comma"))
    insight.putViewDesc("oldLabels", oldLabels.asScala.mkString("mine.split_char_comma"))
    insight.putViewDesc("newLabelNames", newLabelNames.asScala.mkString("mine.split_char_comma"))
    insight.addChildLocaleKey("mine.split_char_comma")
    // Each field entry reads "old->new", for example "age->years".
    var profilesFieldNames = Array[String]()
    for (i <- 0 until oldNames.size()) {
      val profile = oldNames.asScala(i) + "->" + newNames.asScala(i)
      profilesFieldNames = profilesFieldNames :+ profile
    }
    var profilesLabelNames = Array[String]()
    for (i <- 0 until oldLabels.size()) {
      val profile = oldLabels.asScala(i) + "->" + newLabelNames.asScala(i)
      profilesLabelNames = profilesLabelNames :+ profile
    }
    // The profile is built from locale keys rather than literal punctuation, and those keys are
    // registered below.
    var profile = "renameattributes.fieldName mine.split_char_colon " +
      profilesFieldNames.mkString("mine.split_char_comma")
    profile += " mine.split_char_semicolon renameattributes.name mine.split_char_colon " +
      profilesLabelNames.mkString("mine.split_char_comma")
    insight.setProfile(profile)

    insight.addProfileLocaleKeyLabel("mine.split_char_comma")
    insight.addProfileLocaleKeyLabel("mine.split_char_colon")
    insight.addProfileLocaleKeyLabel("renameattributes.fieldName")
    insight.addProfileLocaleKeyLabel("renameattributes.name")
    insight.addProfileLocaleKeyLabel("mine.split_char_semicolon")

    insight
  }

  /**
   * Returns the old and new labels, taken from the parameters when both are set, and otherwise
   * built from the meta.
   */
  def getLabelAttribute(meta: Meta): (java.util.List[String], java.util.List[String]) = {
    var (oldLabels, newLabelNames) = (null: java.util.List[String], null: java.util.List[String])
    val oldNames = getList("oldNames")
    // Both keys are needed; otherwise new labels come from the meta and old labels from those
    // recorded when the meta was updated.
    if (containKey("newLabelNames") && containKey("oldLabels")) {
      oldLabels = getList("oldLabels")
      newLabelNames = getList("newLabelNames")
    } else {
      oldLabels = new java.util.ArrayList[String]()
      newLabelNames = new java.util.ArrayList[String]()
      for (i <- 0 until oldNames.size()) {
        // The meta already holds the new names, so the current label is the new one, and the old
        // label comes from recordedOldLabels if it is long enough.
        val oldAtt = meta.getAttribute(getList("newNames").asScala(i)).clone()
        oldLabels.add(if (recordedOldLabels.size() > i) recordedOldLabels.get(i) else oldAtt.getLabel)
        newLabelNames.add(oldAtt.getLabel)
      }

    }
    (oldLabels, newLabelNames)
  }
}

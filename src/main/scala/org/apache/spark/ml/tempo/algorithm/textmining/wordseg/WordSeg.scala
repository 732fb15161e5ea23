package org.apache.spark.ml.tempo.algorithm.textmining.wordseg

import java.util.concurrent.ConcurrentHashMap

import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.tempo.algorithm.textmining.util.TextUtils
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.nlpcn.commons.lang.tire.domain.Forest

/**
  * Chinese word segmentation with part-of-speech tags (ansj_seg): the text column `textCols` becomes
  * `wordsegCol`, space-separated `word/tag` tokens. `modeType` is the segmenter: "base" (BaseAnalysis),
  * "to" (ToAnalysis), "dic" (DicAnalysis, user words first), "nlp" (NlpAnalysis, with new-word and
  * entity recognition) or "index" (IndexAnalysis).
  */
class WordSeg(override val uid: String) extends Transformer {

  def this() = this(Identifiable.randomUID("WordSeg"))

  final val textCols = new Param[String](this, "textCols", "the text column")
  final val wordsegCol = new Param[String](this, "wordsegCol", "the segmented text column")
  final val modeType = new Param[String](this, "modeType", "the segmentation mode")
  setDefault(wordsegCol -> "wordSeg", modeType -> "base")

  /** Lines of the user dictionary (`word [tag [frequency]]`). */
  private var userLib: Seq[String] = Nil

  def setTextCols(value: String): this.type = set(textCols, value)

  def setWordsegCol(value: String): this.type = set(wordsegCol, value)

  def setModeType(value: String): this.type = set(modeType, value)

  def getWordsegCol: String = $(wordsegCol)

  /**
    * Adds user words. The tasks carry the lines and each JVM builds the dictionary once; outside
    * YARN the executors share this JVM, so it is built here.
    */
  def updateLib(lines: Array[String], isYarn: Boolean): this.type = {
    userLib = lines.filter(l => l != null && l.trim.nonEmpty).toSeq
    if (!isYarn) WordSeg.forest(userLib)
    this
  }

  override def transform(dataset: Dataset[_]): DataFrame = {
    transformSchema(dataset.schema)
    val mode = $(modeType)
    val lib = userLib
    val seg = udf { text: String =>
      if (text == null) null else TextUtils.format(TextUtils.segment(text, mode, WordSeg.forest(lib)))
    }
    dataset.withColumn($(wordsegCol), seg(col($(textCols)).cast(StringType)))
  }

  override def transformSchema(schema: StructType): StructType = {
    require(schema.fieldNames.contains($(textCols)), s"text column ${$(textCols)} not found")
    StructType(schema.filterNot(_.name == $(wordsegCol)) :+ StructField($(wordsegCol), StringType))
  }

  override def copy(extra: ParamMap): WordSeg = {
    val that = defaultCopy[WordSeg](extra)
    that.userLib = userLib
    that
  }
}

object WordSeg {
  private val forests = new ConcurrentHashMap[Seq[String], Forest]()

  /** The user dictionary of these lines, built once a JVM; none for no lines. */
  def forest(lines: Seq[String]): Forest =
    if (lines.isEmpty) null else forests.computeIfAbsent(lines, l => TextUtils.forest(l))
}

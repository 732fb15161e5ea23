package org.apache.spark.ml.tempo.algorithm.textmining.tf

import org.apache.spark.ml.tempo.algorithm.textmining.util.TextUtils
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Term frequencies of segmented text (`wordSegCol`, `word/tag` tokens, punctuation left out): one row per word and tag,
  * `tf` its number of occurrences in the whole column, kept when within [downTF, upTF]; `index`
  * numbers the rows from 0, most frequent first (ties in order of first appearance).
  */
class TextTF {

  private var wordSegCol: String = _
  private var downTF: Double = 0.0
  private var upTF: Double = Double.MaxValue

  def setWordSegCol(value: String): this.type = { wordSegCol = value; this }

  def setDownTF(value: Double): this.type = { downTF = value; this }

  def setUpTF(value: Double): this.type = { upTF = value; this }

  def transform(dataset: Dataset[_]): DataFrame = {
    val spark = dataset.sparkSession
    import spark.implicits._
    val (low, up) = (downTF, upTF)
    val texts = dataset.select(col(wordSegCol).cast(StringType)).rdd.zipWithIndex()
    texts.flatMap { case (row, doc) =>
      TextUtils.tokens(row.getString(0)).filter(_._2 != "w").zipWithIndex.map { case (tok, i) => tok -> (doc, i) }
    }.aggregateByKey((0L, (Long.MaxValue, Int.MaxValue)))(
      (acc, at) => (acc._1 + 1, Ordering[(Long, Int)].min(acc._2, at)),
      (a, b) => (a._1 + b._1, Ordering[(Long, Int)].min(a._2, b._2)))
      .filter { case (_, (n, _)) => n >= low && n <= up }
      .sortBy { case (_, (n, first)) => (-n, first) }
      .zipWithIndex()
      .map { case (((word, pos), (n, _)), index) => (index, word, pos, n.toDouble) }
      .toDF("index", "word", "pos", "tf")
  }
}

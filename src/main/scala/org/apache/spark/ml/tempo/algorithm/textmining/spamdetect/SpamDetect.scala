package org.apache.spark.ml.tempo.algorithm.textmining.spamdetect

import org.apache.spark.ml.tempo.algorithm.textmining.util.TextUtils
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Spam and banned-content detection on segmented text (`wordSegCol`, `word/tag` tokens). The banned
  * items are the shipped list (textmining/spamdetect/banwords.txt) and `banItems`; an item is found
  * when it appears in the text's words joined (an item of Latin letters only as a whole word). With k
  * distinct items found the spam value is 1 - 0.5^k; a forced rule (a regex on the joined words) that
  * matches makes it 1 and adds the matched text to the items. `spamItemCol` lists the items found
  * (comma-separated); `spamValueCol` is the value (`outMode` "prob") or 垃圾信息/正常信息 from 0.5
  * up ("class").
  */
class SpamDetect extends Serializable {

  private var banItems: Set[String] = TextUtils.resourceLines("/textmining/spamdetect/banwords.txt").map(_.toLowerCase).toSet
  private var forceRule: Seq[String] = Nil
  private var wordSegCol: String = _
  private var outMode = "prob"
  private var spamValueCol = "spamValue"
  private var spamItemCol = "spamItem"

  def setBanItems(value: Array[String]): this.type = {
    banItems ++= value.filter(_ != null).map(_.replace("\ufeff", "").trim.toLowerCase).filter(_.nonEmpty)
    this
  }

  def setForceRule(value: Array[String]): this.type = {
    forceRule = value.filter(_ != null).map(_.replace("\ufeff", "").trim).filter(_.nonEmpty).map("(?i)" + _)
    this
  }

  def setWordSegCol(value: String): this.type = { wordSegCol = value; this }

  def setOutMode(value: String): this.type = { outMode = value; this }

  def setSpamValueCol(value: String): this.type = { spamValueCol = value; this }

  def setSpamItemCol(value: String): this.type = { spamItemCol = value; this }

  def getSpamValueCol: String = spamValueCol

  def getSpamItemCol: String = spamItemCol

  /** The banned items and forced-rule matches in segmented text, and its spam value. */
  def detect(text: String): (Seq[String], Double) = {
    val words = TextUtils.words(text).map(_.toLowerCase)
    val joined = words.mkString
    val items = banItems.toSeq.filter { item =>
      if (item.forall(c => c < 128 && (c.isLetter || c == ' '))) words.mkString(" ", " ", " ").contains(" " + item + " ")
      else joined.contains(item.replace(" ", ""))
    }.sorted
    val forced = forceRule.flatMap(r => r.r.findFirstIn(joined))
    (items ++ forced, if (forced.nonEmpty) 1.0 else 1 - math.pow(0.5, items.size))
  }

  def transform(dataset: Dataset[_]): DataFrame = {
    val found = udf { s: String => val (items, _) = detect(s); items.mkString(",") }
    val prob = udf { s: String => detect(s)._2 }
    val named = udf { s: String => if (detect(s)._2 >= 0.5) "垃圾信息" else "正常信息" }
    val text = col(wordSegCol).cast(StringType)
    dataset.withColumn(spamItemCol, found(text))
      .withColumn(spamValueCol, if (outMode == "class") named(text) else prob(text))
  }
}

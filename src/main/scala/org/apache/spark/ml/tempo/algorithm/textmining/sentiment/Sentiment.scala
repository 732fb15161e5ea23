package org.apache.spark.ml.tempo.algorithm.textmining.sentiment

import org.apache.spark.ml.tempo.algorithm.textmining.util.TextUtils
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Lexicon sentiment of segmented text (`wordSegCol`, `word/tag` tokens). Each positive or negative
  * word of the lexicons scores +1/-1, times the degree words before it (e.g. 非常 x2), reversed by an
  * odd number of negations before it (不, not ...); punctuation ends their reach. With P and N the
  * positive and negative sums, `posProbCol` = (P + 1) / (P + N + 2) and `negProbCol` = 1 - that. A
  * forced rule (`regex<TAB>polarity` on the words joined) that matches sets the result outright.
  * `preType` "sentimentThreePolar" labels 正面 above `upThreshold`, 负面 below `lowThreshold`, else
  * 中性; otherwise two labels, 正面 from 0.5 up. User words add to the shipped lexicons
  * (the files under textmining/sentiment) and take a word out of the other polarity.
  */
class Sentiment extends Serializable {

  private var wordSegCol: String = _
  private var sentimentCol = "sentimentCol"
  private var posProbCol = "posProb"
  private var negProbCol = "negProb"
  private var preType = "sentimentTwoPolar"
  private var lowThreshold = 0.4
  private var upThreshold = 0.6
  private var pos: Set[String] = Sentiment.lexicon("positive")
  private var neg: Set[String] = Sentiment.lexicon("negative")
  private val negations: Set[String] = Sentiment.lexicon("negation")
  private val degrees: Map[String, Double] = TextUtils.resourceLines("/textmining/sentiment/degree.txt")
    .map(_.split("\\s+")).map(f => f(0).toLowerCase -> f(1).toDouble).toMap
  private var forceRules: Seq[(String, Double)] = Nil

  def setWordSegCol(value: String): this.type = { wordSegCol = value; this }

  def setSentimentCol(value: String): this.type = { sentimentCol = value; this }

  def setPosProbCol(value: String): this.type = { posProbCol = value; this }

  def setNegProbCol(value: String): this.type = { negProbCol = value; this }

  def setPreType(value: String): this.type = { preType = value; this }

  def setLowThreshold(value: Double): this.type = { lowThreshold = value; this }

  def setUpThreshold(value: Double): this.type = { upThreshold = value; this }

  def updatePosDic(words: Array[String]): this.type = {
    val ws = Sentiment.clean(words).map(_.toLowerCase).toSet
    pos ++= ws
    neg --= ws
    this
  }

  def updateNegDic(words: Array[String]): this.type = {
    val ws = Sentiment.clean(words).map(_.toLowerCase).toSet
    neg ++= ws
    pos --= ws
    this
  }

  /** Lines `regex<TAB>polarity` (or `regex,polarity`); polarity 正面/positive/1, 负面/negative/-1, 中性/neutral/0. */
  def updateForceRule(lines: Array[String]): this.type = {
    forceRules ++= Sentiment.clean(lines).map { line =>
      val i = math.max(line.lastIndexOf('\t'), line.lastIndexOf(','))
      require(i > 0, "illegal rule: " + line)
      val p = line.substring(i + 1).trim.toLowerCase match {
        case "正面" | "积极" | "positive" | "pos" | "1" => 1.0
        case "负面" | "消极" | "negative" | "neg" | "-1" => 0.0
        case "中性" | "neutral" | "0" => 0.5
        case other => throw new IllegalArgumentException("illegal polarity: " + other)
      }
      "(?i)" + line.substring(0, i).trim -> p
    }
    this
  }

  /** Probability that segmented text is positive. */
  def posProb(text: String): Double = {
    val toks = TextUtils.tokens(text).map { case (w, t) => (w.toLowerCase, t) }
    val joined = toks.map(_._1).mkString
    forceRules.find(r => r._1.r.findFirstIn(joined).isDefined).map(_._2).getOrElse {
      var (p, n, negation, degree) = (0.0, 0.0, 0, 1.0)
      toks.foreach { case (w, tag) =>
        if (tag == "w") { negation = 0; degree = 1.0 }
        else if (negations(w)) negation += 1
        else if (degrees.contains(w)) degree *= degrees(w)
        else if (pos(w) || neg(w)) {
          val s = (if (pos(w)) 1.0 else -1.0) * degree * (if (negation % 2 == 1) -1 else 1)
          if (s > 0) p += s else n -= s
          negation = 0
          degree = 1.0
        }
      }
      (p + 1) / (p + n + 2)
    }
  }

  def label(prob: Double): String =
    if (preType == "sentimentThreePolar") {
      if (prob > upThreshold) "正面" else if (prob < lowThreshold) "负面" else "中性"
    } else if (prob >= 0.5) "正面" else "负面"

  def transform(dataset: Dataset[_]): DataFrame = {
    val prob = udf { s: String => posProb(s) }
    val named = udf { p: Double => label(p) }
    dataset.withColumn(posProbCol, prob(col(wordSegCol).cast(StringType)))
      .withColumn(negProbCol, org.apache.spark.sql.functions.lit(1.0) - col(posProbCol))
      .withColumn(sentimentCol, named(col(posProbCol)))
  }
}

object Sentiment {
  def lexicon(name: String): Set[String] = TextUtils.resourceLines(s"/textmining/sentiment/$name.txt").map(_.toLowerCase).toSet

  def clean(lines: Array[String]): Seq[String] =
    Option(lines).toSeq.flatten.filter(_ != null).map(_.replace("\ufeff", "").trim).filter(_.nonEmpty)
}

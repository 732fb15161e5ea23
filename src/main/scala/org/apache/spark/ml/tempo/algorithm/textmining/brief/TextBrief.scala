package org.apache.spark.ml.tempo.algorithm.textmining.brief

import org.apache.spark.ml.tempo.algorithm.textmining.util.TextUtils
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Extractive summary of the text column `textCol` into `briefCol`: the sentences are ranked by
  * TextRank over their similarity and the best ceil(briefDegree x sentences) (at least one) are kept
  * in text order. `briefMethod` "word2vec" measures the similarity of two sentences as the cosine of
  * their mean word vectors (the Word2VecModel at `word2vecPath`, or one trained on the column's
  * sentences where there is none); any other ("textrank") as their common content words over
  * log(|a| + 1) + log(|b| + 1).
  */
class TextBrief extends Serializable {

  private var textCol: String = _
  private var briefCol = "Brief"
  private var briefDegree = 0.3
  private var briefMethod = "textrank"
  private var word2vecPath: String = _

  def setTextCol(value: String): this.type = { textCol = value; this }

  def setBriefCol(value: String): this.type = { briefCol = value; this }

  def getBriefCol(): String = briefCol

  def setBriefDegree(value: Double): this.type = { briefDegree = value; this }

  def setBriefMethod(value: String): this.type = { briefMethod = value; this }

  def setWord2vecPath(value: String): this.type = { word2vecPath = value; this }

  def transform(dataset: Dataset[_]): DataFrame = {
    val text = col(textCol).cast(StringType)
    val useVectors = briefMethod != null && briefMethod.toLowerCase.contains("vec")
    val vectors = if (!useVectors) Map[String, Array[Double]]() else TextUtils.word2vec(dataset.sparkSession, word2vecPath,
      dataset.select(text).collect().toSeq.flatMap(r => TextUtils.sentences(r.getString(0)).map(TextBrief.words(_).toSeq)))
    val bv = dataset.sparkSession.sparkContext.broadcast(vectors)
    val degree = briefDegree
    val brief = udf { s: String => if (s == null) null else TextBrief.summary(s, degree, if (useVectors) Some(bv.value) else None) }
    dataset.withColumn(briefCol, brief(text))
  }
}

object TextBrief {
  def words(sentence: String): Array[String] =
    TextUtils.contentWords(TextUtils.format(TextUtils.segment(sentence))).map(_.toLowerCase)

  def summary(text: String, degree: Double, vectors: Option[Map[String, Array[Double]]]): String = {
    val sentences = TextUtils.sentences(text)
    if (sentences.length <= 1) return text.trim
    val ws = sentences.map(words)
    val sim: (Int, Int) => Double = vectors match {
      case Some(vec) =>
        val means = ws.map { w =>
          val vs = w.flatMap(vec.get)
          if (vs.isEmpty) Array[Double]() else vs.transpose.map(_.sum / vs.length)
        }
        (i, j) => if (means(i).isEmpty || means(j).isEmpty) 0.0 else math.max(0.0, TextUtils.cosine(means(i), means(j)))
      case None =>
        (i, j) => if (ws(i).isEmpty || ws(j).isEmpty) 0.0
          else ws(i).toSet.intersect(ws(j).toSet).size / (math.log(ws(i).length + 1.0) + math.log(ws(j).length + 1.0))
    }
    val n = sentences.length
    val weights = Array.tabulate(n, n)((i, j) => if (i == j) 0.0 else sim(i, j))
    val rank = TextUtils.textRank(weights)
    val keep = math.max(1, math.ceil(degree * n).toInt)
    val chosen = rank.zipWithIndex.sortBy { case (r, i) => (-r, i) }.take(keep).map(_._2).sorted
    chosen.map(sentences(_)).reduce((a, b) => if ("。！？；".contains(a.last)) a + b else a + " " + b)
  }
}

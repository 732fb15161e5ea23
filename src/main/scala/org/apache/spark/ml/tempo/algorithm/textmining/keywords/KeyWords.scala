package org.apache.spark.ml.tempo.algorithm.textmining.keywords

import org.apache.spark.ml.tempo.algorithm.textmining.util.TextUtils
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Keywords of each text of segmented text (`wordSegCol`, `word/tag` tokens), written to `keyWordCol`
  * as the `topN` best, comma-separated, best first. Candidates are the nouns, verbs, adjectives and
  * foreign words of two or more letters that are not stop words, and with `bigram`/`trigram` also
  * runs of two/three adjacent candidates. `method` "textrank" ranks the words by TextRank over their
  * co-occurrence (window of 5) and a run by the mean of its words; any other ("tfidf") by term
  * frequency times the smoothed inverse document frequency over the column.
  */
class KeyWords {

  private var wordSegCol: String = _
  private var keyWordCol: String = "keyWords"
  private var bigram = false
  private var trigram = false
  private var topN = 5
  private var method = "tfidf"

  def setWordSegCol(value: String): this.type = { wordSegCol = value; this }

  def setKeyWordCol(value: String): this.type = { keyWordCol = value; this }

  def setBigram(value: Boolean): this.type = { bigram = value; this }

  def setTrigram(value: Boolean): this.type = { trigram = value; this }

  def setTopN(value: Int): this.type = { topN = value; this }

  def setMethod(value: String): this.type = { method = value; this }

  def transform(dataset: Dataset[_]): DataFrame = {
    val sizes = Seq(1) ++ (if (bigram) Seq(2) else Nil) ++ (if (trigram) Seq(3) else Nil)
    val terms = (text: String) => KeyWords.candidates(text, sizes)
    val text = col(wordSegCol).cast(StringType)
    val n = dataset.count()
    val df = dataset.select(text).rdd.flatMap(r => terms(r.getString(0)).map(_._1).distinct).countByValue().toMap
    val idf = dataset.sparkSession.sparkContext.broadcast(df.map { case (t, d) => t -> (math.log((n + 1.0) / (d + 1.0)) + 1) })
    val (textRank, top) = (method != null && method.toLowerCase.contains("rank"), topN)
    val keywords = udf { s: String =>
      val cands = terms(s)
      val scores: Map[String, Double] = if (textRank) KeyWords.textRank(cands)
      else TextUtils.counts(cands.map(_._1)).map { case (t, c) => t -> c.toDouble / cands.size * idf.value(t) }.toMap
      val first = cands.map(_._1).distinct.zipWithIndex.toMap
      scores.toSeq.sortBy { case (t, v) => (-v, first(t)) }.take(top).map(_._1).mkString(",")
    }
    dataset.withColumn(keyWordCol, keywords(text))
  }
}

object KeyWords {
  /** Candidate terms in text order, each with its words: runs of `sizes` adjacent candidate words. */
  def candidates(text: String, sizes: Seq[Int]): Seq[(String, Seq[String])] = {
    val toks = TextUtils.tokens(text)
    val ok = toks.map { case (w, t) => TextUtils.isContent(w, t) }
    for (i <- toks.indices; size <- sizes if i + size <= toks.length && (i until i + size).forall(ok)) yield {
      val ws = toks.slice(i, i + size).map(_._1).toSeq
      (if (ws.forall(_.forall(_ < 128))) ws.mkString(" ") else ws.mkString, ws)
    }
  }

  /** TextRank of the single words (co-occurrence window 5); a run scores the mean of its words. */
  def textRank(cands: Seq[(String, Seq[String])]): Map[String, Double] = {
    val words = cands.filter(_._2.size == 1).map(_._1)
    val vocab = words.distinct.zipWithIndex.toMap
    val w = Array.ofDim[Double](vocab.size, vocab.size)
    for (i <- words.indices; j <- i + 1 until math.min(i + 5, words.size)) {
      val (a, b) = (vocab(words(i)), vocab(words(j)))
      if (a != b) { w(a)(b) = 1.0; w(b)(a) = 1.0 }
    }
    val rank = TextUtils.textRank(w)
    cands.map { case (t, ws) => t -> ws.map(x => rank(vocab(x))).sum / ws.size }.toMap
  }
}

package org.apache.spark.ml.tempo.algorithm.textmining.util

import java.io.{BufferedReader, InputStreamReader}
import java.nio.charset.StandardCharsets

import org.ansj.domain.Term
import org.ansj.splitWord.analysis.{BaseAnalysis, DicAnalysis, IndexAnalysis, NlpAnalysis, ToAnalysis}
import org.apache.spark.ml.feature.{Word2Vec, Word2VecModel}
import org.apache.spark.sql.SparkSession
import org.nlpcn.commons.lang.tire.domain.{Forest, Value}
import org.nlpcn.commons.lang.tire.library.Library

import scala.collection.JavaConverters._
import scala.collection.mutable

/** Names shared by the text mining models and the operators that read them. */
object TextUtilDict {
  /** Columns of the feature table of a VsmModel (`VsmModel.model`). */
  val VSM_MODEL_FEATURE = "feature"
  val VSM_MODEL_WEIGHT = "weight"
}

/**
  * What the text mining algorithms share: the segmenter (ansj_seg), the segmented-text format
  * (space-separated `word/tag` tokens, as WordSeg writes it), sentences, word lists shipped as
  * resources, and word vectors.
  */
object TextUtils {

  /** Segments `text` in one of the segmenter's modes; user words (`forest`) count except in "base". */
  def segment(text: String, mode: String = "to", forest: Forest = null): Seq[Term] = {
    if (text == null) return Nil
    val forests = Option(forest).toSeq
    val result = Option(mode).getOrElse("base").toLowerCase match {
      case m if m.startsWith("base") => BaseAnalysis.parse(text)
      case m if m.startsWith("to") => ToAnalysis.parse(text, forests: _*)
      case m if m.startsWith("dic") => DicAnalysis.parse(text, forests: _*)
      case m if m.startsWith("nlp") => NlpAnalysis.parse(text, forests: _*)
      case m if m.startsWith("index") => IndexAnalysis.parse(text, forests: _*)
      case m => throw new IllegalArgumentException("unknown segmentation mode: " + m)
    }
    result.getTerms.asScala.filter(t => t.getName.trim.nonEmpty)
  }

  /** The segmented-text format: `word/tag word/tag ...`. */
  def format(terms: Seq[Term]): String = terms.map(t => t.getName + "/" + t.getNatureStr).mkString(" ")

  /** (word, tag) of each token of segmented text; a token without a tag gives an empty tag. */
  def tokens(segmented: String): Array[(String, String)] =
    if (segmented == null) Array()
    else segmented.split("\\s+").filter(_.nonEmpty).map { tok =>
      val i = tok.lastIndexOf('/')
      if (i > 0) (tok.substring(0, i), tok.substring(i + 1)) else (tok, "")
    }

  /** The words of segmented text, punctuation (tag "w") left out. */
  def words(segmented: String): Array[String] = tokens(segmented).filter(_._2 != "w").map(_._1)

  /** The shipped stop words (Chinese and English). */
  lazy val stopWords: Set[String] = resourceLines("/mine_cloud_textmining_lda_stopwords.txt").toSet

  /** Content words: nouns, verbs, adjectives, foreign and user words, of two or more letters, no stop words. */
  def isContent(word: String, tag: String): Boolean =
    word.length > 1 && !stopWords.contains(word.toLowerCase) &&
      (tag == "en" || tag == "userDefine" || "nva".contains(tag.take(1)))

  def contentWords(segmented: String): Array[String] = tokens(segmented).filter { case (w, t) => isContent(w, t) }.map(_._1)

  /** A user dictionary of lines `word [tag [frequency]]` (tab or space separated). */
  def forest(lines: Seq[String], defaultTag: String = "userDefine"): Forest = {
    val forest = new Forest()
    lines.filter(l => l != null && l.trim.nonEmpty).foreach { line =>
      val f = line.trim.split("[\t ]+")
      Library.insertWord(forest, new Value(f(0), if (f.length > 1) f(1) else defaultTag, if (f.length > 2) f(2) else "1000"))
    }
    forest
  }

  /** Sentences of a text, each with its closing mark. */
  def sentences(text: String): Array[String] =
    if (text == null) Array()
    else text.split("(?<=[。！？!?；;])|(?<=\\.)\\s+|\\n+").map(_.trim).filter(_.exists(Character.isLetterOrDigit))

  /** Lines of a word list shipped under the classpath resource `name` (blank and "#" lines left out). */
  def resourceLines(name: String): Seq[String] = {
    val in = getClass.getResourceAsStream(name)
    if (in == null) throw new IllegalStateException("missing resource " + name)
    val reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))
    try Iterator.continually(reader.readLine()).takeWhile(_ != null).map(_.replace("\ufeff", "").trim)
      .filter(l => l.nonEmpty && !l.startsWith("#")).toList
    finally reader.close()
  }

  /**
    * Word vectors: the Spark Word2VecModel saved at `path`, or, where there is none, one trained on
    * `sentences` (lists of words).
    */
  def word2vec(spark: SparkSession, path: String, sentences: => Seq[Seq[String]]): Map[String, Array[Double]] = {
    val saved = path != null && {
      val p = new org.apache.hadoop.fs.Path(path)
      p.getFileSystem(spark.sparkContext.hadoopConfiguration).exists(p)
    }
    val model = if (saved) Word2VecModel.load(path) else {
      import spark.implicits._
      new Word2Vec().setInputCol("words").setVectorSize(50).setMinCount(1).setWindowSize(3).setMaxIter(5).setSeed(1L)
        .fit(sentences.filter(_.nonEmpty).toDF("words"))
    }
    model.getVectors.collect().map(r => r.getString(0) -> r.getAs[org.apache.spark.ml.linalg.Vector](1).toArray).toMap
  }

  def cosine(a: Array[Double], b: Array[Double]): Double = {
    val dot = a.indices.map(i => a(i) * b(i)).sum
    val n = math.sqrt(a.map(x => x * x).sum) * math.sqrt(b.map(x => x * x).sum)
    if (n == 0) 0.0 else dot / n
  }

  /** PageRank over a weighted undirected graph given as a symmetric matrix. */
  def textRank(weights: Array[Array[Double]], d: Double = 0.85, iterations: Int = 50): Array[Double] = {
    val n = weights.length
    val out = weights.map(_.sum)
    var score = Array.fill(n)(1.0)
    for (_ <- 1 to iterations) {
      score = Array.tabulate(n)(i => (1 - d) + d * (0 until n).map(j =>
        if (out(j) == 0) 0.0 else weights(j)(i) / out(j) * score(j)).sum)
    }
    score
  }

  /** Counts of each element. */
  def counts[T](xs: Seq[T]): mutable.LinkedHashMap[T, Int] = {
    val m = mutable.LinkedHashMap[T, Int]()
    xs.foreach(x => m(x) = m.getOrElse(x, 0) + 1)
    m
  }
}

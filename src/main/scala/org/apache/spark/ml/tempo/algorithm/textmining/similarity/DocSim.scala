package org.apache.spark.ml.tempo.algorithm.textmining.similarity

import org.apache.spark.ml.tempo.algorithm.textmining.util.TextUtils
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.util.hashing.MurmurHash3

/**
  * Pairwise similarity of the texts of `textCol`: one row (sim, col1, col2) for each pair of texts, col1
  * and col2 their `idCol` values. `rule`: "1" edit distance of the texts (1 - distance / longer
  * length); "2" cosine of their word counts; "3" SimHash of the words (64 bits, 1 - differing bits /
  * 64); "4" word distance: the mean, over the words of each text, of the best cosine of its word vector
  * with the other text's words, averaged both ways (word vectors of the Word2VecModel at
  * `word2vecModelPath`, or one trained on the texts where there is none).
  */
class DocSim extends Serializable {

  private var idCol: String = _
  private var textCol: String = _
  private var rule = "1"
  private var word2vecModelPath: String = _

  def setIdCol(value: String): this.type = { idCol = value; this }

  def setTextCol(value: String): this.type = { textCol = value; this }

  def setRule(value: String): this.type = { rule = value; this }

  def setWord2vecModelPath(value: String): this.type = { word2vecModelPath = value; this }

  def transform(dataset: Dataset[_]): DataFrame = {
    val spark = dataset.sparkSession
    val idType = dataset.schema(idCol).dataType
    val docs = dataset.select(col(idCol), col(textCol).cast(StringType)).rdd.zipWithIndex().map { case (r, i) =>
      val text = Option(r.getString(1)).getOrElse("")
      (i, r.get(0), text, TextUtils.words(TextUtils.format(TextUtils.segment(text))).map(_.toLowerCase))
    }.cache()
    val vectors = if (rule != "4") Map[String, Array[Double]]()
    else TextUtils.word2vec(spark, word2vecModelPath, docs.map(_._4.toSeq).collect().toSeq)
    val bv = spark.sparkContext.broadcast(vectors)
    val r = rule
    val pairs = docs.cartesian(docs).filter { case (a, b) => a._1 < b._1 }.map { case (a, b) =>
      val sim = r match {
        case "1" => DocSim.editSimilarity(a._3, b._3)
        case "2" => DocSim.cosine(a._4, b._4)
        case "3" => DocSim.simHashSimilarity(a._4, b._4)
        case "4" => DocSim.wordDistance(a._4, b._4, bv.value)
      }
      Row(sim, a._2, b._2)
    }
    spark.createDataFrame(pairs, StructType(Seq(StructField("sim", DoubleType), StructField("col1", idType),
      StructField("col2", idType))))
  }
}

object DocSim {
  def editSimilarity(a: String, b: String): Double = {
    if (a.isEmpty && b.isEmpty) return 1.0
    var prev = Array.tabulate(b.length + 1)(identity)
    for (i <- 1 to a.length) {
      val cur = new Array[Int](b.length + 1)
      cur(0) = i
      for (j <- 1 to b.length) {
        cur(j) = math.min(math.min(cur(j - 1), prev(j)) + 1, prev(j - 1) + (if (a(i - 1) == b(j - 1)) 0 else 1))
      }
      prev = cur
    }
    1.0 - prev(b.length).toDouble / math.max(a.length, b.length)
  }

  def cosine(a: Seq[String], b: Seq[String]): Double = {
    val (ca, cb) = (TextUtils.counts(a), TextUtils.counts(b))
    val dot = ca.map { case (w, n) => n.toDouble * cb.getOrElse(w, 0) }.sum
    val norm = math.sqrt(ca.values.map(n => n.toDouble * n).sum) * math.sqrt(cb.values.map(n => n.toDouble * n).sum)
    if (norm == 0) 0.0 else dot / norm
  }

  def simHash(words: Seq[String]): Long = {
    val v = new Array[Int](64)
    TextUtils.counts(words).foreach { case (w, n) =>
      val h = (MurmurHash3.stringHash(w, 1).toLong << 32) | (MurmurHash3.stringHash(w, 2).toLong & 0xffffffffL)
      for (bit <- 0 until 64) v(bit) += (if (((h >>> bit) & 1L) == 1L) n else -n)
    }
    (0 until 64).foldLeft(0L)((acc, bit) => if (v(bit) > 0) acc | (1L << bit) else acc)
  }

  def simHashSimilarity(a: Seq[String], b: Seq[String]): Double =
    1.0 - java.lang.Long.bitCount(simHash(a) ^ simHash(b)) / 64.0

  def wordDistance(a: Seq[String], b: Seq[String], vectors: Map[String, Array[Double]]): Double = {
    val (va, vb) = (a.flatMap(vectors.get), b.flatMap(vectors.get))
    if (va.isEmpty || vb.isEmpty) return 0.0
    def best(x: Seq[Array[Double]], y: Seq[Array[Double]]) = x.map(u => y.map(TextUtils.cosine(u, _)).max).sum / x.size
    (best(va, vb) + best(vb, va)) / 2
  }
}

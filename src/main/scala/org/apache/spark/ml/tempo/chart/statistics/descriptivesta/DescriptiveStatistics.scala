package org.apache.spark.ml.tempo.chart.statistics.descriptivesta

import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, NumericType, StringType}
import org.dom4j.{DocumentHelper, Element}

/**
  * Descriptive statistics of every column of the data. [[transform]] leaves them in `root`:
  * `number/<column>` for the numeric columns with the attributes count, misValueCount, max, min,
  * range, std (sample), mean, median, skewness, kurtosis (excess), and, when asked for in
  * `numMethod`, moed ("[mode,count]", the smallest of equally frequent values); `UnNumber/<column>`
  * for the others with count, misValueCount (null or empty), maxCount and minCount ("[value,count]":
  * the most and the least frequent value), label ("[v1,v2,...]": the values, most frequent first)
  * and labelProb (their shares).
  */
class DescriptiveStatistics extends Serializable {

  var numMethod: Array[String] = Array.empty[String]
  var strMethod: Array[String] = Array.empty[String]
  var root: Element = _

  def setNumMethod(value: Array[String]): this.type = { numMethod = value; this }

  def setStrMethod(value: Array[String]): this.type = { strMethod = value; this }

  def transform(df: DataFrame): DataFrame = {
    root = DocumentHelper.createElement("DescriptiveStatistics")
    val number = root.addElement("number")
    val unNumber = root.addElement("UnNumber")
    val total = df.count()
    val (nums, noms) = df.schema.fields.partition(_.dataType.isInstanceOf[NumericType])
    if (nums.nonEmpty) {
      val aggs = nums.toSeq.flatMap { f =>
        val x = col(quote(f.name)).cast(DoubleType)
        Seq(count(x), max(x), min(x), stddev_samp(x), avg(x), skewness(x), kurtosis(x),
          expr(s"percentile(cast(${quote(f.name)} as double), 0.5)"))
      }
      val r = df.agg(aggs.head, aggs.tail: _*).head
      nums.zipWithIndex.foreach { case (f, i) =>
        def d(k: Int) = if (r.isNullAt(8 * i + k)) Double.NaN else r.getDouble(8 * i + k)
        val e = number.addElement(f.name)
        val n = r.getLong(8 * i)
        Seq("count" -> n, "misValueCount" -> (total - n)).foreach { case (k, v) => e.addAttribute(k, v.toString) }
        Seq("max" -> d(1), "min" -> d(2), "range" -> (d(1) - d(2)), "std" -> d(3), "mean" -> d(4),
          "skewness" -> d(5), "kurtosis" -> d(6), "median" -> d(7)).foreach { case (k, v) => e.addAttribute(k, v.toString) }
        if (numMethod.contains("moed")) {
          val freq = frequencies(df, col(quote(f.name)).cast(DoubleType)).map { case (v, c) => (v.toString.toDouble, c) }
          e.addAttribute("moed", valueAndCount(freq.sortBy(fc => (-fc._2, fc._1)).headOption))
        }
      }
    }
    noms.foreach { f =>
      val c = col(quote(f.name)).cast(StringType)
      val freq = frequencies(df.where(c =!= ""), c).map { case (v, n) => (v.toString, n) }
        .sortBy(fc => (-fc._2, fc._1))
      val n = freq.map(_._2).sum
      val e = unNumber.addElement(f.name)
      e.addAttribute("count", n.toString)
      e.addAttribute("misValueCount", (total - n).toString)
      e.addAttribute("maxCount", valueAndCount(freq.headOption))
      e.addAttribute("minCount", valueAndCount(freq.sortBy(fc => (fc._2, fc._1)).headOption))
      e.addAttribute("label", freq.map(_._1).mkString("[", ",", "]"))
      e.addAttribute("labelProb", freq.map(_._2.toDouble / n).mkString("[", ",", "]"))
    }
    df
  }

  private def valueAndCount(vc: Option[(Any, Long)]): String = vc.map { case (v, c) => s"[$v,$c]" }.getOrElse("[]")

  /** The non-null values of `c` with how often each occurs. */
  private def frequencies(df: DataFrame, c: org.apache.spark.sql.Column): Array[(Any, Long)] =
    df.where(c.isNotNull).groupBy(c.as("v")).count().collect().map(r => (r.get(0), r.getLong(1)))
}

package org.apache.spark.ml.tempo.process.cleaning.bin

import java.nio.charset.StandardCharsets

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util.{MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.functions.{col, count, lit, udf, when}
import org.apache.spark.sql.types.{DoubleType, NumericType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.JsonAST._
import org.json4s.jackson.JsonMethods.{compact, parse, render}

import scala.collection.JavaConverters._

/** User bins of a numeric column: bin name -> (lower, upper], the bounds Double.MinValue/MaxValue when open. */
case class NumBinInfo(col: String, bins: Map[String, (Double, Double)])

/**
  * User bins of a text column: bin name -> its values. Values in no bin go to the bin `otherName`
  * when `isMergeOther`, else each value is a bin of its own.
  */
case class CharBinInfo(col: String, isMergeOther: Boolean, otherName: String, bins: Map[String, Array[String]])

/** One bin: (lower, upper] of a numeric column or the values of a text column, its counts, WOE and IV. */
case class WoeBin(name: String, lower: Double, upper: Double, values: Seq[String], good: Long, bad: Long,
                  woe: Double, iv: Double)

case class WoeColumn(col: String, numeric: Boolean, mergeOther: Boolean, otherName: String, bins: Seq[WoeBin]) {
  def iv: Double = bins.map(_.iv).sum
}

/**
  * Binning and weight of evidence of the input columns against a binary label (`goodName` = the
  * label value of the good rows, every other value is bad). Bins per column by `binRules` (by
  * position; missing entries are 0):
  *  - 0, automatic: with `isSuperviseBin`, ChiMerge (numbers start from one bin per distinct value,
  *    at most 100 quantile bins; text values start ordered by their bad rate) merging the adjacent
  *    pair with the smallest chi-square until `stopRule` stops it: 1 when `minBinNum` bins are
  *    left, 2 when the smallest chi-square reaches `minX2value`, anything else when either
  *    happens; without supervision, numbers get `equfreqMap(col)` (default 10) equal-frequency bins
  *    and text one bin per value;
  *  - any other rule: the user's bins (`numBinInfos` / `charBinInfos` of the column).
  * WOE of a bin = ln((good in bin / all good) / (bad in bin / all bad)), IV = sum of
  * (good share - bad share) * WOE. An infinite WOE (no good or no bad rows in the bin) becomes
  * `positiveValue` / `nagetiveValue` when `isReplace`. With `isLoad` the bins and WOE are read from
  * the model saved at `modelPath` (its file woe.model) instead of being learnt.
  */
class MeritChiMerge(override val uid: String) extends Estimator[MeritChiMergeModel] {

  private var inputCols = Array.empty[String]
  private var binRules = Array.empty[Int]
  private var numBinInfos = Array.empty[NumBinInfo]
  private var equfreqMap = Map.empty[String, Int]
  private var charBinInfos = Array.empty[CharBinInfo]
  private var isLoad = false
  private var isSuperviseBin = true
  private var minBinNum = 5
  private var minX2value = 3.841
  private var stopRule = 0
  private var goodName = "1"
  private var modelPath: String = _
  private var labelName: String = _
  private var positiveValue = 0.0
  private var nagetiveValue = 0.0
  private var isReplace = false

  def setInputCols(value: Array[String]): this.type = { inputCols = value; this }
  def setBinRules(value: Array[Int]): this.type = { binRules = value; this }
  def setNumBinInfos(value: Array[NumBinInfo]): this.type = { numBinInfos = value; this }
  def setEqufreqMap(value: Map[String, Int]): this.type = { equfreqMap = value; this }
  def setCharBinInfos(value: Array[CharBinInfo]): this.type = { charBinInfos = value; this }
  def setIsLoad(value: Boolean): this.type = { isLoad = value; this }
  def setIsSuperviseBin(value: Boolean): this.type = { isSuperviseBin = value; this }
  def setMinBinNum(value: Int): this.type = { minBinNum = value; this }
  def setMinX2value(value: Double): this.type = { minX2value = value; this }
  def setStopRule(value: Int): this.type = { stopRule = value; this }
  def setGoodName(value: String): this.type = { goodName = value; this }
  def setModelPath(value: String): this.type = { modelPath = value; this }
  def setLabelName(value: String): this.type = { labelName = value; this }
  def setPositiveValue(value: Double): this.type = { positiveValue = value; this }
  def setNagetiveValue(value: Double): this.type = { nagetiveValue = value; this }
  def setIsReplace(value: Boolean): this.type = { isReplace = value; this }

  /** Units in order with their (good, bad) counts, merged into groups of adjacent units. */
  private def chiMerge(counts: IndexedSeq[(Long, Long)]): Seq[Range] = {
    def chi(a: (Long, Long), b: (Long, Long)): Double = {
      val n = (a._1 + a._2 + b._1 + b._2).toDouble
      Seq(a, b).map { r =>
        Seq((r._1, a._1 + b._1), (r._2, a._2 + b._2)).map { case (o, colTotal) =>
          val e = (r._1 + r._2) * colTotal / n
          if (e > 0) (o - e) * (o - e) / e else 0.0
        }.sum
      }.sum
    }
    var groups = counts.indices.map(i => (i to i, counts(i))).toVector
    var done = groups.length <= 1
    while (!done) {
      val chis = groups.indices.init.map(i => chi(groups(i)._2, groups(i + 1)._2))
      val i = chis.indices.minBy(chis)
      val byCount = groups.length <= math.max(1, minBinNum)
      val byChi = chis(i) >= minX2value
      done = stopRule match { case 1 => byCount case 2 => byChi case _ => byCount || byChi }
      if (!done) {
        val (a, b) = (groups(i), groups(i + 1))
        groups = groups.patch(i, Seq((a._1.start to b._1.end, (a._2._1 + b._2._1, a._2._2 + b._2._2))), 2)
        done = groups.length <= 1
      }
    }
    groups.map(_._1)
  }

  override def fit(dataset: Dataset[_]): MeritChiMergeModel = {
    if (isLoad) return MeritChiMergeModel.fromJson(uid, parse(MeritChiMergeModel.loadMoldeFile(modelPath + "/woe.model")))
    val good = col(quote(labelName)).cast(StringType) === goodName
    val df = dataset.toDF().withColumn("__good", when(good, 1L).otherwise(0L)).cache()
    val columns = try { inputCols.zipWithIndex.map { case (c, i) =>
      val numeric = df.schema(c).dataType.isInstanceOf[NumericType]
      val rule = if (i < binRules.length) binRules(i) else 0
      val x = col(quote(c))
      /** (good, bad) of each value of `key` over the rows with a value. */
      def countBy(key: org.apache.spark.sql.Column): Map[Any, (Long, Long)] =
        df.where(x.isNotNull).groupBy(key.as("k")).agg(count(lit(1)), org.apache.spark.sql.functions.sum("__good"))
          .collect().map(r => r.get(0) -> (r.getLong(2), r.getLong(1) - r.getLong(2))).toMap
      val bins: Seq[WoeBin] =
        if (numeric) {
          val bounds: Seq[(String, Double, Double)] =
            if (rule != 0) numBinInfos.find(_.col == c).map(_.bins.toSeq.map { case (n, (l, u)) => (n, l, u) }.sortBy(_._2))
              .getOrElse(throw new IllegalArgumentException("no bins given for column " + c))
            else {
              val distinct = df.where(x.isNotNull).select(x.cast(DoubleType)).distinct().limit(101).collect().map(_.getDouble(0)).sorted
              val cuts: Seq[Double] =
                if (isSuperviseBin && distinct.length <= 100) distinct.dropRight(1).toSeq
                else {
                  val n = if (isSuperviseBin) 100 else equfreqMap.getOrElse(c, 10)
                  df.select(x.cast(DoubleType).as("x")).stat.approxQuantile("x", (1 until n).map(_ / n.toDouble).toArray, 0.0)
                    .distinct.sorted.toSeq
                }
              val edges = Double.MinValue +: cuts.filter(v => v > Double.MinValue && v < Double.MaxValue) :+ Double.MaxValue
              edges.indices.init.map(j => (MeritChiMergeModel.interval(edges(j), edges(j + 1)), edges(j), edges(j + 1)))
            }
          val unitOf = udf { v: Double => bounds.indexWhere { case (_, l, u) => v > l && v <= u || (l == Double.MinValue && v <= u) } }
          val counts = countBy(unitOf(x.cast(DoubleType)))
          val units = bounds.indices.map(j => counts.getOrElse(j, (0L, 0L)))
          val groups = if (rule == 0 && isSuperviseBin) chiMerge(units) else units.indices.map(j => j to j)
          groups.map { g =>
            val (l, u) = (bounds(g.start)._2, bounds(g.end)._3)
            val name = if (g.length == 1) bounds(g.start)._1 else MeritChiMergeModel.interval(l, u)
            WoeBin(name, l, u, Nil, g.map(units(_)._1).sum, g.map(units(_)._2).sum, 0, 0)
          }
        } else {
          val counts = countBy(x.cast(StringType)).map { case (k, v) => String.valueOf(k) -> v }
          val info = if (rule != 0) charBinInfos.find(_.col == c) else None
          if (rule != 0 && info.isEmpty) throw new IllegalArgumentException("no bins given for column " + c)
          info match {
            case Some(ci) =>
              val listed = ci.bins.values.flatten.toSet
              val own = ci.bins.toSeq.map { case (n, vs) => (n, vs.toSeq) }
              val rest = counts.keys.filterNot(listed).toSeq.sorted
              val groups = if (ci.isMergeOther) own :+ (ci.otherName -> rest) else own ++ rest.map(v => v -> Seq(v))
              groups.map { case (n, vs) =>
                WoeBin(n, 0, 0, vs, vs.map(counts.get(_).map(_._1).getOrElse(0L)).sum, vs.map(counts.get(_).map(_._2).getOrElse(0L)).sum, 0, 0)
              }
            case None =>
              val values = counts.toSeq.sortBy { case (v, (g, b)) => (b.toDouble / (g + b), v) }
              val groups = if (isSuperviseBin) chiMerge(values.map(_._2).toIndexedSeq) else values.indices.map(j => j to j)
              groups.map { g =>
                val vs = g.map(values(_)._1)
                WoeBin(vs.mkString(","), 0, 0, vs, g.map(values(_)._2._1).sum, g.map(values(_)._2._2).sum, 0, 0)
              }
          }
        }
      WoeColumn(c, numeric, !numeric && rule != 0 && charBinInfos.exists(i => i.col == c && i.isMergeOther),
        charBinInfos.find(_.col == c).map(_.otherName).getOrElse(""), bins)
    } } finally df.unpersist()
    val withWoe = columns.map { wc =>
      val (g, b) = (wc.bins.map(_.good).sum.toDouble, wc.bins.map(_.bad).sum.toDouble)
      wc.copy(bins = wc.bins.map { bin =>
        val (gs, bs) = (if (g > 0) bin.good / g else 0.0, if (b > 0) bin.bad / b else 0.0)
        val raw = if (gs == 0 && bs == 0) 0.0 else math.log(gs / bs)
        val woe = if (!isReplace || !raw.isInfinite) raw else if (raw > 0) positiveValue else nagetiveValue
        bin.copy(woe = woe, iv = if (gs == bs) 0.0 else (gs - bs) * woe)
      })
    }
    new MeritChiMergeModel(uid, labelName, goodName, withWoe).setParent(this)
  }

  override def transformSchema(schema: StructType): StructType = MeritChiMergeModel.outputSchema(schema, inputCols)

  override def copy(extra: ParamMap): MeritChiMerge = defaultCopy(extra)
}

/** The fitted bins: adds the WOE of each input column's bin as the double column `<col>_woe`. */
class MeritChiMergeModel(override val uid: String, val labelName: String, val goodName: String,
                         val columns: Seq[WoeColumn]) extends Model[MeritChiMergeModel] with MLWritable {

  override def transform(dataset: Dataset[_]): DataFrame = columns.foldLeft(dataset.toDF()) { (df, wc) =>
    val bins = wc.bins
    val woe =
      if (wc.numeric) udf { v: java.lang.Double =>
        if (v == null) null
        else bins.find(b => v > b.lower && v <= b.upper || (b.lower == Double.MinValue && v <= b.upper))
          .map(b => java.lang.Double.valueOf(b.woe)).orNull
      }.apply(col(quote(wc.col)).cast(DoubleType))
      else {
        val byValue = bins.flatMap(b => b.values.map(_ -> b.woe)).toMap
        val other = if (wc.mergeOther) bins.find(_.name == wc.otherName).map(_.woe) else None
        udf { v: String =>
          if (v == null) null else byValue.get(v).orElse(other).map(java.lang.Double.valueOf).orNull
        }.apply(col(quote(wc.col)).cast(StringType))
      }
    df.withColumn(wc.col + "_woe", woe)
  }

  override def transformSchema(schema: StructType): StructType = MeritChiMergeModel.outputSchema(schema, columns.map(_.col))

  override def copy(extra: ParamMap): MeritChiMergeModel =
    copyValues(new MeritChiMergeModel(uid, labelName, goodName, columns), extra).setParent(parent)

  def toJson: JValue = {
    def number(d: Double): JValue = if (d.isNaN || d.isInfinite) JString(d.toString) else JDouble(d)
    JObject("labelName" -> JString(labelName), "goodName" -> JString(goodName), "columns" -> JArray(columns.toList.map { c =>
      JObject("col" -> JString(c.col), "numeric" -> JBool(c.numeric), "mergeOther" -> JBool(c.mergeOther),
        "otherName" -> JString(c.otherName), "iv" -> number(c.iv), "bins" -> JArray(c.bins.toList.map { b =>
          JObject("name" -> JString(b.name), "lower" -> number(b.lower), "upper" -> number(b.upper),
            "values" -> JArray(b.values.toList.map(JString)), "good" -> JLong(b.good), "bad" -> JLong(b.bad),
            "woe" -> number(b.woe), "iv" -> number(b.iv))
        }))
    }))
  }

  /** Writes the model's metadata and the file woe.model (the JSON of [[MeritChiMergeModel.convertWoeModel2Map]]). */
  override def write: MLWriter = new DataWriter(this, toJson, { path =>
    val file = new Path(path, "woe.model")
    val out = file.getFileSystem(new Configuration()).create(file, true)
    try out.write(compact(render(toJson)).getBytes(StandardCharsets.UTF_8)) finally out.close()
  })
}

object MeritChiMergeModel extends MLReadable[MeritChiMergeModel] {

  def interval(lower: Double, upper: Double): String = {
    def show(d: Double) = if (d == Double.MinValue) "-inf" else if (d == Double.MaxValue) "+inf" else d.toString
    s"(${show(lower)},${show(upper)}]"
  }

  def outputSchema(schema: StructType, cols: Seq[String]): StructType =
    StructType(schema.fields ++ cols.map(c => StructField(c + "_woe", DoubleType)))

  def fromJson(uid: String, json: JValue): MeritChiMergeModel = {
    def str(v: JValue): String = v match { case JString(s) => s case other => other.values.toString }
    def num(v: JValue): Double = v match {
      case JString(s) => s.toDouble
      case JDouble(d) => d
      case JInt(i) => i.toDouble
      case JLong(l) => l.toDouble
      case JDecimal(d) => d.toDouble
      case _ => 0.0
    }
    val columns = (json \ "columns").children.map { c =>
      WoeColumn(str(c \ "col"), (c \ "numeric") == JBool(true), (c \ "mergeOther") == JBool(true), str(c \ "otherName"),
        (c \ "bins").children.map { b =>
          WoeBin(str(b \ "name"), num(b \ "lower"), num(b \ "upper"), (b \ "values").children.map(str),
            num(b \ "good").toLong, num(b \ "bad").toLong, num(b \ "woe"), num(b \ "iv"))
        })
    }
    new MeritChiMergeModel(uid, str(json \ "labelName"), str(json \ "goodName"), columns)
  }

  /** The model as nested java Maps and Lists (numbers that are not finite as text), ready for JSONObject. */
  def convertWoeModel2Map(model: MeritChiMergeModel): java.util.Map[String, Object] = {
    def toJava(v: JValue): Object = v match {
      case JObject(fields) =>
        val m = new java.util.LinkedHashMap[String, Object]()
        fields.foreach { case (k, x) => m.put(k, toJava(x)) }
        m
      case JArray(items) => new java.util.ArrayList[Object](items.map(toJava).asJava)
      case JString(s) => s
      case JBool(b) => java.lang.Boolean.valueOf(b)
      case JLong(l) => java.lang.Long.valueOf(l)
      case JDouble(d) => java.lang.Double.valueOf(d)
      case other => String.valueOf(other.values)
    }
    toJava(model.toJson).asInstanceOf[java.util.Map[String, Object]]
  }

  /** The text of a model file (local or HDFS path). */
  def loadMoldeFile(path: String): String = {
    val file = new Path(path)
    val in = file.getFileSystem(new Configuration()).open(file)
    try new String(org.apache.commons.io.IOUtils.toByteArray(in), StandardCharsets.UTF_8) finally in.close()
  }

  override def read: MLReader[MeritChiMergeModel] =
    new DataReader(classOf[MeritChiMergeModel], (uid, data, _) => fromJson(uid, data))
}

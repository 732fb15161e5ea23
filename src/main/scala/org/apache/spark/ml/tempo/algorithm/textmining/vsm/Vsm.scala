package org.apache.spark.ml.tempo.algorithm.textmining.vsm

import org.apache.spark.ml.attribute.{AttributeGroup, NumericAttribute}
import org.apache.spark.ml.linalg.{SQLDataTypes, Vectors}
import org.apache.spark.ml.param.{IntParam, Param, ParamMap, Params}
import org.apache.spark.ml.tempo.algorithm.textmining.model.TextMinModel
import org.apache.spark.ml.tempo.algorithm.textmining.util.{TextUtilDict, TextUtils}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util.{DefaultParamsWritable, Identifiable, MLReadable, MLReader, MLWriter}
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.json4s.JsonDSL._
import org.json4s.{DefaultFormats, JValue}

private[vsm] trait VsmParams extends Params {
  final val wordSegCol = new Param[String](this, "wordSegCol", "the segmented text column")
  final val vectorCol = new Param[String](this, "vectorCol", "the output vector column")
  final val valueType = new Param[String](this, "valueType", "vector values: tf, tfidf or bool")
  setDefault(vectorCol -> "Vsm_Vector", valueType -> "tf")

  def getVectorCol: String = $(vectorCol)
}

/**
  * Vector-space model of segmented text (`wordSegCol`, `word/tag` tokens; punctuation left out). The
  * features are the words whose frequency over the column lies in [lowTF, upTF], the `topN` best by
  * `method`: "tf" (frequency), "df" (number of texts holding the word) or "chi" (chi-square of the
  * word's presence against `labelCol`, the largest over the classes). Each text becomes a vector of
  * its features' values, by `valueType`: "tf" (count), "tfidf" (count times smoothed inverse document
  * frequency) or "bool" (1 where present).
  */
class Vsm(override val uid: String) extends Estimator[VsmModel] with VsmParams with DefaultParamsWritable {

  def this() = this(Identifiable.randomUID("Vsm"))

  final val method = new Param[String](this, "method", "feature selection: tf, df or chi")
  final val labelCol = new Param[String](this, "labelCol", "the label column of chi-square selection")
  final val topN = new IntParam(this, "topN", "number of features")
  final val lowTF = new IntParam(this, "lowTF", "lowest word frequency")
  final val upTF = new IntParam(this, "upTF", "highest word frequency")
  setDefault(method -> "tf", topN -> 100, lowTF -> 1, upTF -> Int.MaxValue)

  def setWordSegCol(value: String): this.type = set(wordSegCol, value)

  def setMethod(value: String): this.type = set(method, value)

  def setValueType(value: String): this.type = set(valueType, value)

  def setLabelCol(value: String): this.type = set(labelCol, value)

  def setTopN(value: Int): this.type = set(topN, value)

  def setLowTF(value: Int): this.type = set(lowTF, value)

  def setUpTF(value: Int): this.type = set(upTF, value)

  def setVectorCol(value: String): this.type = set(vectorCol, value)

  override def fit(dataset: Dataset[_]): VsmModel = {
    val chi = $(method) != null && $(method).toLowerCase.contains("chi")
    val label = if (chi) {
      require(isDefined(labelCol) && $(labelCol) != null && dataset.columns.contains($(labelCol)),
        "chi-square selection needs the label column")
      col($(labelCol)).cast(StringType)
    } else org.apache.spark.sql.functions.lit("")
    val docs = dataset.select(col($(wordSegCol)).cast(StringType), label).rdd
      .map(r => (TextUtils.words(r.getString(0)), String.valueOf(r.get(1)))).cache()
    val n = docs.count().toDouble
    val tf = docs.flatMap(_._1).countByValue()
    val df = docs.flatMap(_._1.distinct).countByValue()
    val kept = tf.filter { case (_, c) => c >= $(lowTF) && c <= $(upTF) }.keySet
    val score: String => Double = if (chi) {
      val byClass = docs.flatMap { case (ws, l) => ws.distinct.filter(kept).map(w => (w, l)) }.countByValue()
      val classes = docs.map(_._2).countByValue()
      w => classes.map { case (c, nc) =>
        val a = byClass.getOrElse((w, c), 0L).toDouble // texts of class c with w
        val b = df(w) - a
        val cc = nc - a
        val d = n - a - b - cc
        val den = (a + cc) * (b + d) * (a + b) * (cc + d)
        if (den == 0) 0.0 else n * math.pow(a * d - b * cc, 2) / den
      }.max
    } else if ($(method) != null && $(method).equalsIgnoreCase("df")) w => df(w).toDouble
    else w => tf(w).toDouble
    docs.unpersist()
    val features = kept.toSeq.map(w => (w, score(w))).sortBy { case (w, s) => (-s, w) }.take($(topN))
    copyValues(new VsmModel(uid, features.map(_._1).toArray, features.map(_._2).toArray,
      features.map { case (w, _) => math.log((n + 1) / (df(w) + 1)) + 1 }.toArray).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType =
    StructType(schema.filterNot(_.name == $(vectorCol)) :+ StructField($(vectorCol), SQLDataTypes.VectorType))

  override def copy(extra: ParamMap): Vsm = defaultCopy(extra)
}

object Vsm extends org.apache.spark.ml.util.DefaultParamsReadable[Vsm]

/**
  * The fitted vector-space model: `features` in vector order, their selection scores (`weights`) and
  * inverse document frequencies. `model` is the feature table (TextUtilDict.VSM_MODEL_FEATURE,
  * TextUtilDict.VSM_MODEL_WEIGHT).
  */
class VsmModel(override val uid: String, val features: Array[String], val weights: Array[Double], val idf: Array[Double])
  extends Model[VsmModel] with VsmParams with TextMinModel {

  @transient lazy val model: DataFrame = SparkSession.active.createDataFrame(features.zip(weights).toSeq)
    .toDF(TextUtilDict.VSM_MODEL_FEATURE, TextUtilDict.VSM_MODEL_WEIGHT)

  def remodel(): DataFrame = model

  override def transform(dataset: Dataset[_]): DataFrame = {
    val index = features.zipWithIndex.toMap
    val size = features.length
    val (weigh, vt) = (idf, Option($(valueType)).getOrElse("tf").toLowerCase)
    val vector = udf { text: String =>
      val counts = TextUtils.counts(TextUtils.words(text).filter(index.contains)).toSeq.map { case (w, c) =>
        val i = index(w)
        i -> (if (vt.contains("idf")) c * weigh(i) else if (vt.startsWith("bool") || vt.startsWith("bin")) 1.0 else c.toDouble)
      }.sortBy(_._1)
      Vectors.sparse(size, counts.map(_._1).toArray, counts.map(_._2).toArray)
    }
    val meta = new AttributeGroup($(vectorCol), features.map(f => NumericAttribute.defaultAttr.withName(f)): Array[org.apache.spark.ml.attribute.Attribute]).toMetadata()
    dataset.withColumn($(vectorCol), vector(col($(wordSegCol)).cast(StringType)), meta)
  }

  override def transformSchema(schema: StructType): StructType =
    StructType(schema.filterNot(_.name == $(vectorCol)) :+ StructField($(vectorCol), SQLDataTypes.VectorType))

  override def copy(extra: ParamMap): VsmModel = copyValues(new VsmModel(uid, features, weights, idf), extra)

  override def write: MLWriter = new DataWriter(this,
    ("features" -> features.toSeq) ~ ("weights" -> weights.toSeq) ~ ("idf" -> idf.toSeq))
}

object VsmModel extends MLReadable[VsmModel] {
  override def read: MLReader[VsmModel] = new DataReader(classOf[VsmModel], (uid, data: JValue, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    new VsmModel(uid, (data \ "features").extract[Array[String]], (data \ "weights").extract[Array[Double]],
      (data \ "idf").extract[Array[Double]])
  })
}

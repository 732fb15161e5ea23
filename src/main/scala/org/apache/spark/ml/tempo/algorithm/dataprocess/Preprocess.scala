package org.apache.spark.ml.tempo.algorithm.dataprocess

import org.apache.spark.ml.attribute.{Attribute, AttributeGroup, NominalAttribute, NumericAttribute}
import org.apache.spark.ml.linalg.{SQLDataTypes, Vectors}
import org.apache.spark.ml.param.{BooleanParam, Param, ParamMap, Params, StringArrayParam}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.util.{MLWritable, MLWriter}
import org.apache.spark.ml.tempo.support.DataWriter
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, struct, udf}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Column, DataFrame, Dataset, Row}
import org.json4s.JsonDSL._
import org.json4s.{DefaultFormats, JValue}

/**
  * Parameters of the preprocessing stages. Training names the feature and label columns; applying
  * a saved model to new data may name them anew (applyInputCols by position, applyLabelCol).
  */
trait PreprocessParams extends Params {
  final val featureInputCols = new StringArrayParam(this, "featureInputCols", "feature columns")
  final val featureOutputCol = new Param[String](this, "featureOutputCol", "assembled feature vector column")
  final val labelInputCol = new Param[String](this, "labelInputCol", "label column")
  final val labelNumeric = new Param[String](this, "labelNumeric", "numeric label column")
  final val isAssess = new BooleanParam(this, "isAssess", "whether the data holds the label")
  final val applyInputCols = new StringArrayParam(this, "applyInputCols", "feature columns of new data, by position")
  final val applyLabelCol = new Param[String](this, "applyLabelCol", "label column of new data")
  setDefault(featureInputCols -> Array.empty[String], featureOutputCol -> "featureoutput", labelInputCol -> "",
    labelNumeric -> "label_numeric", isAssess -> true, applyInputCols -> Array.empty[String], applyLabelCol -> "")

  def setFeatureInputCols(value: Array[String]): this.type = set(featureInputCols, value)
  def setFeatureOutputCol(value: String): this.type = set(featureOutputCol, value)
  def setLabelInputCol(value: String): this.type = set(labelInputCol, value)
  def setLabelNumeric(value: String): this.type = set(labelNumeric, value)
  def setIsAssess(value: Boolean): this.type = set(isAssess, value)
  def setApplyInputCols(value: Array[String]): this.type = set(applyInputCols, value)
  def setApplyLabelCol(value: String): this.type = set(applyLabelCol, if (value == null) "" else value)

  def getFeatureInputCols: Array[String] = $(featureInputCols)
  def getFeatureVec: String = $(featureOutputCol)
  def getLabelInputCol: String = $(labelInputCol)
  def getLabelNumeric: String = $(labelNumeric)
  def getIsAssess: Boolean = $(isAssess)
}

/**
  * Learns what a [[PreprocessModel]] needs: the levels of each text feature and, for
  * classification, the label values.
  */
abstract class Preprocess[M <: PreprocessModel[M]](override val uid: String)
  extends Estimator[M] with PreprocessParams {

  def setFeatureCols(value: Array[String]): this.type = setFeatureInputCols(value)
  def setLabelCol(value: String): this.type = setLabelInputCol(if (value == null) "" else value)

  /** Whether the label is turned into class indices (classification) or into a double. */
  protected def labelKind: LabelKind.Value

  protected def newModel(labels: Array[String], nominal: Array[(String, Array[String])]): M

  override def fit(dataset: Dataset[_]): M = {
    val df = dataset.toDF()
    val nominal = $(featureInputCols).filter(c => df.schema(c).dataType == StringType)
      .map(c => c -> df.select(col(quote(c))).where(col(quote(c)).isNotNull).distinct().collect().map(_.getString(0)).sorted)
    val label = $(labelInputCol)
    val labels =
      if (labelKind != LabelKind.Index || label.isEmpty) Array.empty[String]
      else {
        val values = df.select(col(quote(label)).cast(StringType)).where(col(quote(label)).isNotNull)
          .distinct().collect().map(_.getString(0))
        if (df.schema(label).dataType.isInstanceOf[NumericType]) values.sortBy(_.toDouble) else values.sorted
      }
    copyValues(newModel(labels, nominal).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType =
    copyValues(newModel(Array.empty, Array.empty)).transformSchema(schema)

  override def copy(extra: ParamMap): Preprocess[M] = defaultCopy(extra)
}

object LabelKind extends Enumeration {
  /** No label (clustering), label as double (regression), label as class index (classification). */
  val NoLabel, Numeric, Index = Value
}

/**
  * Turns the feature columns into one vector column (`getFeatureVec`): numbers as they are, text
  * columns one-hot over their training levels (or as one level index, see `indexNominal`), and,
  * when the data holds the label (`isAssess`), writes the numeric label column (`getLabelNumeric`).
  * Rows with a missing feature or label are left out.
  */
abstract class PreprocessModel[M <: PreprocessModel[M]](override val uid: String,
                                                        val labels: Array[String],
                                                        val nominal: Array[(String, Array[String])])
  extends Model[M] with PreprocessParams with MLWritable {

  protected def labelKind: LabelKind.Value

  /** Text features as one slot holding the level index (C5.0) instead of one slot per level. */
  protected def indexNominal: Boolean = false

  /** Class index → original label. */
  def labelMap: scala.collection.mutable.Map[Double, String] =
    scala.collection.mutable.LinkedHashMap(labels.zipWithIndex.map { case (l, i) => i.toDouble -> l }: _*)

  /** Levels of each text feature, in training order. */
  def categoricalLevels: Array[(String, Array[String])] = nominal

  private def levelsOf(c: String): Option[Array[String]] = nominal.find(_._1 == c).map(_._2)

  /** The training feature each vector slot comes from. */
  def slotSources: Array[String] = $(featureInputCols).flatMap(c => levelsOf(c) match {
    case Some(ls) if !indexNominal => ls.map(_ => c)
    case _ => Array(c)
  })

  /** Names of the vector slots ("column_level" for one-hot slots). */
  def slotNames: Array[String] = $(featureInputCols).flatMap(c => levelsOf(c) match {
    case Some(ls) if !indexNominal => ls.map(l => s"${c}_$l")
    case _ => Array(c)
  })

  private def inputCols: Array[String] = if ($(applyInputCols).nonEmpty) $(applyInputCols) else $(featureInputCols)

  private def activeLabel(schema: StructType): Option[String] = {
    val label = if ($(applyLabelCol).nonEmpty) $(applyLabelCol) else $(labelInputCol)
    if (labelKind != LabelKind.NoLabel && $(isAssess) && label.nonEmpty && schema.fieldNames.contains(label)) Some(label)
    else None
  }

  private def vectorMetadata: org.apache.spark.sql.types.Metadata = {
    val attrs: Array[Attribute] = $(featureInputCols).flatMap(c => levelsOf(c) match {
      case Some(ls) if indexNominal => Array[Attribute](NominalAttribute.defaultAttr.withName(c).withValues(ls))
      case Some(ls) => ls.map(l => NumericAttribute.defaultAttr.withName(s"${c}_$l"): Attribute)
      case None => Array[Attribute](NumericAttribute.defaultAttr.withName(c))
    })
    new AttributeGroup($(featureOutputCol), attrs).toMetadata()
  }

  private def assembler: UserDefinedFunction = {
    val levels: Array[Map[String, Int]] = $(featureInputCols).map(c => levelsOf(c).map(_.zipWithIndex.toMap).orNull)
    val oneHot = !indexNominal
    val width = levels.map(l => if (l != null && oneHot) l.size else 1).sum
    udf { r: Row =>
      val values = new Array[Double](width)
      var pos = 0
      for (i <- levels.indices) {
        val l = levels(i)
        if (l == null) { values(pos) = r.getDouble(i); pos += 1 }
        else if (oneHot) { l.get(r.getString(i)).foreach(j => values(pos + j) = 1.0); pos += l.size }
        else { values(pos) = l.get(r.getString(i)).map(_.toDouble).getOrElse(Double.NaN); pos += 1 }
      }
      Vectors.dense(values).compressed
    }
  }

  override def transform(dataset: Dataset[_]): DataFrame = {
    transformSchema(dataset.schema, logging = true)
    val df = dataset.toDF()
    val prepared: Array[Column] = inputCols.zip($(featureInputCols)).map { case (in, train) =>
      if (levelsOf(train).isDefined) col(quote(in)).cast(StringType) else col(quote(in)).cast(DoubleType)
    }
    val label = activeLabel(df.schema)
    val labelValue: Option[Column] = label.map { l =>
      if (labelKind == LabelKind.Numeric) col(quote(l)).cast(DoubleType)
      else {
        val index = labels.zipWithIndex.map { case (v, i) => v -> i.toDouble }.toMap
        udf { v: String => index.getOrElse(v, -1.0) }.apply(col(quote(l)).cast(StringType))
      }
    }
    val present = (prepared ++ label.map(l => col(quote(l)))).map(_.isNotNull).reduceOption(_ && _)
    val rows = present.map(df.where).getOrElse(df)
    val withVector = rows.withColumn($(featureOutputCol), assembler(struct(prepared: _*)).as($(featureOutputCol), vectorMetadata))
    labelValue.map { v =>
      val meta = if (labelKind == LabelKind.Index)
        NominalAttribute.defaultAttr.withName($(labelNumeric)).withValues(labels).toMetadata()
      else NumericAttribute.defaultAttr.withName($(labelNumeric)).toMetadata()
      withVector.withColumn($(labelNumeric), v.as($(labelNumeric), meta))
    }.getOrElse(withVector)
  }

  override def transformSchema(schema: StructType): StructType = {
    inputCols.foreach(c => require(schema.fieldNames.contains(c), s"Column $c does not exist."))
    val withVector = StructType(schema.fields.filterNot(_.name == $(featureOutputCol)) :+
      StructField($(featureOutputCol), SQLDataTypes.VectorType, nullable = false))
    if (activeLabel(schema).isDefined)
      StructType(withVector.fields.filterNot(_.name == $(labelNumeric)) :+ StructField($(labelNumeric), DoubleType, nullable = false))
    else withVector
  }

  protected def dataJson: JValue =
    ("labels" -> labels.toSeq) ~ ("nominal" -> nominal.toSeq.map { case (c, ls) => ("col" -> c) ~ ("levels" -> ls.toSeq) })

  override def write: MLWriter = new DataWriter(this, dataJson)
}

object PreprocessModel {
  /** Reads back what `dataJson` wrote: (labels, nominal levels). */
  def readData(data: JValue): (Array[String], Array[(String, Array[String])]) = {
    implicit val formats: DefaultFormats.type = DefaultFormats
    val labels = (data \ "labels").extract[Seq[String]].toArray
    val nominal = (data \ "nominal").children.map(n => (n \ "col").extract[String] -> (n \ "levels").extract[Seq[String]].toArray).toArray
    (labels, nominal)
  }
}

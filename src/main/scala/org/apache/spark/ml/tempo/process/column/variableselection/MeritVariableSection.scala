package org.apache.spark.ml.tempo.process.column.variableselection

import org.apache.spark.ml.feature.QuantileDiscretizer
import org.apache.spark.ml.param.{IntParam, Param, ParamMap, Params, StringArrayParam}
import org.apache.spark.ml.tempo.support.OperatorSupport.{quote, uniqueCol}
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.functions.{col, count, countDistinct, lit, sum}
import org.apache.spark.sql.types.{DoubleType, NumericType, StringType, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}

trait MeritVariableSectionParams extends Params {
  final val featureCols = new StringArrayParam(this, "featureCols", "condition attributes")
  final val labelCol = new Param[String](this, "labelCol", "decision attribute")
  final val numBins = new IntParam(this, "numBins", "equal-frequency classes of a numeric attribute")
  setDefault(numBins -> 5)

  def setFeatureCols(value: Array[String]): this.type = set(featureCols, value)
  def setLabelCol(value: String): this.type = set(labelCol, value)

  def transformSchema(schema: StructType): StructType = schema
}

/**
  * Rough-set importance of each condition attribute for the decision (label) attribute. Numeric
  * attributes are discretised into `numBins` equal-frequency classes, text attributes are taken
  * as they are. The weight of attribute a is its dependency degree γ(a, D) = |POS_a(D)| / |U|:
  * the share of the rows whose class of a holds one decision value only (the lower approximations
  * of the decision classes); 1 means the label is a function of a.
  */
class MeritVariableSection(override val uid: String) extends Estimator[MeritVariableSectionModel]
  with MeritVariableSectionParams {

  def this() = this(Identifiable.randomUID("MeritVariableSection"))

  override def fit(dataset: Dataset[_]): MeritVariableSectionModel = {
    val df = dataset.toDF()
    val rows = df.count().toDouble
    val weights = $(featureCols).map { f =>
      val cls =
        if (df.schema(f).dataType.isInstanceOf[NumericType]) {
          val in = uniqueCol(f + "_num", df.columns)
          val out = uniqueCol(f + "_class", df.columns :+ in)
          val withIn = df.withColumn(in, col(quote(f)).cast(DoubleType))
          new QuantileDiscretizer().setInputCol(in).setOutputCol(out).setNumBuckets($(numBins)).setHandleInvalid("keep")
            .fit(withIn).transform(withIn).select(col(quote(out)).cast(StringType).as("c"), col(quote($(labelCol))).cast(StringType).as("d"))
        } else df.select(col(quote(f)).cast(StringType).as("c"), col(quote($(labelCol))).cast(StringType).as("d"))
      val positive = cls.groupBy("c").agg(countDistinct("d").as("decisions"), count(lit(1)).as("n"))
        .where(col("decisions") === 1).agg(sum("n")).head()
      if (positive.isNullAt(0) || rows == 0) 0.0 else positive.getLong(0) / rows
    }
    copyValues(new MeritVariableSectionModel(uid, weights).setParent(this))
  }

  override def copy(extra: ParamMap): MeritVariableSection = defaultCopy(extra)
}

/** `attWeight`: the dependency degree of each feature column, by position; the data passes unchanged. */
class MeritVariableSectionModel(override val uid: String, val attWeight: Array[Double])
  extends Model[MeritVariableSectionModel] with MeritVariableSectionParams {

  override def transform(dataset: Dataset[_]): DataFrame = dataset.toDF()

  override def copy(extra: ParamMap): MeritVariableSectionModel =
    copyValues(new MeritVariableSectionModel(uid, attWeight), extra).setParent(parent)
}

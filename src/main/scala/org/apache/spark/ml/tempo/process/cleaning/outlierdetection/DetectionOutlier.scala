package org.apache.spark.ml.tempo.process.cleaning.outlierdetection

import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.{Param, ParamMap}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.functions.{col, lit, mean, stddev, when}
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.{Column, DataFrame, Dataset}

import scala.collection.mutable

/**
  * Outliers of each field by its method (`feaMap`: field -> (method, fill value)):
  *  - "boxplot": outside [Q1 - 1.5 IQR, Q3 + 1.5 IQR];
  *  - "threesigma": outside mean plus or minus 3 standard deviations.
  * What is done with them (`method`): "tag" adds the column [[DetectionOutlier.TAG_COL]] ("true"
  * when the row is an outlier in all fields (mode "AND") or in any field (mode "OR")); "delete"
  * drops those rows; "replace" sets each outlying value to the field's fill value, or to the
  * nearest bound when no fill value is given.
  */
class DetectionOutlier(override val uid: String, feaMap: mutable.Map[String, (String, String)]) extends Transformer {

  final val mode = new Param[String](this, "mode", "AND or OR over the fields")
  final val method = new Param[String](this, "method", "tag, delete or replace")
  setDefault(mode -> "AND", method -> "tag")

  def setMode(value: String): this.type = set(mode, value)
  def setMethod(value: String): this.type = set(method, value)

  /** The bounds (lower, upper) of normal values of a field. */
  def bounds(df: DataFrame, field: String, fieldMethod: String): (Double, Double) = fieldMethod.toLowerCase match {
    case "boxplot" =>
      val Array(q1, q3) = df.select(col(quote(field)).cast(DoubleType).as("x")).stat.approxQuantile("x", Array(0.25, 0.75), 0.0)
      (q1 - 1.5 * (q3 - q1), q3 + 1.5 * (q3 - q1))
    case "threesigma" =>
      val r = df.agg(mean(col(quote(field))), stddev(col(quote(field)))).head()
      (r.getDouble(0) - 3 * r.getDouble(1), r.getDouble(0) + 3 * r.getDouble(1))
    case m => throw new IllegalArgumentException(s"unknown outlier method $m of field $field")
  }

  override def transform(dataset: Dataset[_]): DataFrame = {
    val df = dataset.toDF()
    val fields = feaMap.toSeq.map { case (f, (m, fill)) => (f, bounds(df, f, m), fill) }
    def outlier(f: String, b: (Double, Double)): Column = col(quote(f)) < b._1 || col(quote(f)) > b._2
    val flags = fields.map { case (f, b, _) => outlier(f, b) }
    val row = if ($(mode) == "OR") flags.reduce(_ || _) else flags.reduce(_ && _)
    $(method) match {
      case "tag" => df.withColumn(DetectionOutlier.TAG_COL, when(row, lit("true")).otherwise(lit("false")))
      case "delete" => df.where(row.isNull || !row)
      case _ => fields.foldLeft(df) { case (d, (f, b, fill)) =>
        val value = if (fill != null && fill.trim.nonEmpty) lit(fill.trim)
          else when(col(quote(f)) < b._1, lit(b._1)).otherwise(lit(b._2))
        d.withColumn(f, when(outlier(f, b), value.cast(d.schema(f).dataType)).otherwise(col(quote(f))))
      }
    }
  }

  override def transformSchema(schema: StructType): StructType =
    if ($(method) == "tag") StructType(schema.fields :+ StructField(DetectionOutlier.TAG_COL, StringType)) else schema

  override def copy(extra: ParamMap): DetectionOutlier = copyValues(new DetectionOutlier(uid, feaMap), extra)
}

object DetectionOutlier {
  val TAG_COL = "isOutlier"
}

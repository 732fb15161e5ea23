package org.apache.spark.ml.tempo.process.cleaning.standardize

import org.apache.spark.ml.feature.{MaxAbsScaler, MinMaxScaler, StandardScaler, VectorAssembler}
import org.apache.spark.ml.functions.vector_to_array
import org.apache.spark.ml.tempo.support.OperatorSupport.{quote, uniqueCol}
import org.apache.spark.ml.{Pipeline, PipelineModel, PipelineStage}
import org.apache.spark.sql.functions.col
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Normalisation of each field by its method (case-insensitive): "MinMax" maps the field's range
  * onto the field's (min, max), "ZScore" subtracts the mean and divides by the standard deviation,
  * "MaxAbs" divides by the largest absolute value. The result of field `f` with method `m` is the
  * new double column `f_m`. Spark's scalers do the work, one per field.
  */
class Normalized(featureMethod: Map[String, String], minMax: Map[String, (Double, Double)]) {

  def fit(df: Dataset[_]): NormalizedModel = {
    val taken = scala.collection.mutable.ArrayBuffer[String](df.columns: _*)
    def fresh(name: String) = { val n = uniqueCol(name, taken); taken += n; n }
    val outputs = featureMethod.toSeq.map { case (f, m) => (f, fresh(f + "_vec"), fresh(f + "_scaled"), f + "_" + m) }
    val stages = outputs.flatMap { case (f, vec, scaled, _) =>
      val scaler: PipelineStage = featureMethod(f).toLowerCase match {
        case "minmax" =>
          val (lo, hi) = minMax.getOrElse(f, (0.0, 1.0))
          new MinMaxScaler().setInputCol(vec).setOutputCol(scaled).setMin(lo).setMax(hi)
        case "zscore" => new StandardScaler().setInputCol(vec).setOutputCol(scaled).setWithMean(true).setWithStd(true)
        case "maxabs" => new MaxAbsScaler().setInputCol(vec).setOutputCol(scaled)
        case m => throw new IllegalArgumentException(s"unknown normalisation method $m of field $f")
      }
      Seq(new VectorAssembler().setInputCols(Array(f)).setOutputCol(vec), scaler)
    }
    new NormalizedModel(new Pipeline().setStages(stages.toArray).fit(df), outputs.map(o => (o._2, o._3, o._4)))
  }
}

class NormalizedModel(val pipeline: PipelineModel, outputs: Seq[(String, String, String)]) {

  def transform(df: Dataset[_]): DataFrame = {
    val scaled = pipeline.transform(df)
    outputs.foldLeft(scaled) { case (d, (vec, out, name)) =>
      d.withColumn(name, vector_to_array(col(quote(out))).getItem(0)).drop(vec, out)
    }
  }
}

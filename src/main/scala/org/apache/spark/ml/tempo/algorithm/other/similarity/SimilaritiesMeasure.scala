package org.apache.spark.ml.tempo.algorithm.other.similarity

import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.param.{Param, ParamMap, Params}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.util.Identifiable
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}

trait SimilaritiesMeasureParams extends Params {
  final val featuresCol = new Param[String](this, "featuresCol", "feature vector column")
  final val labelCol = new Param[String](this, "labelCol", "id column")
  final val method = new Param[String](this, "method", "similarity measure")
  setDefault(method -> "euclidean")

  def setFeatureCols(value: String): this.type = set(featuresCol, value)
  def setLabelCol(value: String): this.type = set(labelCol, value)
  def setMethod(value: String): this.type = set(method, value)

  def transformSchema(schema: StructType): StructType = StructType(Seq(StructField("ID1", StringType),
    StructField("ID2", StringType), StructField("similarity", DoubleType)))
}

/**
  * Similarity of every pair of records (ID1, ID2, similarity; both orders and each record with
  * itself) over their feature vectors, by `method` (case-insensitive): "cosine", "pearson"
  * (correlation of the two vectors' components), or a distance d turned into 1 / (1 + d):
  * "euclidean", "manhattan", "chebyshev".
  */
class SimilaritiesMeasure(override val uid: String) extends Estimator[SimilaritiesMeasureModel] with SimilaritiesMeasureParams {

  def this() = this(Identifiable.randomUID("SimilaritiesMeasure"))

  override def fit(dataset: Dataset[_]): SimilaritiesMeasureModel =
    copyValues(new SimilaritiesMeasureModel(uid).setParent(this))

  override def copy(extra: ParamMap): SimilaritiesMeasure = defaultCopy(extra)
}

class SimilaritiesMeasureModel(override val uid: String) extends Model[SimilaritiesMeasureModel] with SimilaritiesMeasureParams {

  override def transform(dataset: Dataset[_]): DataFrame = {
    val records = dataset.select(col(quote($(labelCol))).cast(StringType).as("id"), col(quote($(featuresCol))).as("v"))
    val measure = SimilaritiesMeasureModel.measure($(method))
    val similarity = udf { (a: Vector, b: Vector) => measure(a.toArray, b.toArray) }
    records.as("a").crossJoin(records.as("b"))
      .select(col("a.id").as("ID1"), col("b.id").as("ID2"), similarity(col("a.v"), col("b.v")).as("similarity"))
  }

  override def copy(extra: ParamMap): SimilaritiesMeasureModel = copyValues(new SimilaritiesMeasureModel(uid), extra)
}

object SimilaritiesMeasureModel {

  def measure(method: String): (Array[Double], Array[Double]) => Double = {
    def distance(d: Seq[Double] => Double) = (a: Array[Double], b: Array[Double]) =>
      1.0 / (1.0 + d(a.indices.map(i => math.abs(a(i) - b(i)))))
    def cosine(a: Array[Double], b: Array[Double]): Double = {
      val n = math.sqrt(a.map(x => x * x).sum) * math.sqrt(b.map(x => x * x).sum)
      if (n == 0) 0.0 else a.indices.map(i => a(i) * b(i)).sum / n
    }
    method.toLowerCase match {
      case "cosine" => cosine
      case "pearson" => (a, b) => cosine(a.map(_ - a.sum / a.length), b.map(_ - b.sum / b.length))
      case "euclidean" => distance(d => math.sqrt(d.map(x => x * x).sum))
      case "manhattan" => distance(_.sum)
      case "chebyshev" => distance(d => if (d.isEmpty) 0.0 else d.max)
      case m => throw new IllegalArgumentException("unknown similarity measure " + m)
    }
  }
}

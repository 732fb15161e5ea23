package org.apache.spark.ml.tempo.algorithm.classification.knn

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.ProbabilisticClassificationModel
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.classification.{ClassifierSupport, LocalClassifier, LocalData}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter, OperatorSupport}
import org.apache.spark.ml.util.{MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

import scala.collection.JavaConverters._
import scala.collection.mutable

/** k-nearest-neighbour classifier. */
object KnnOperation {

  /**
    * @param idCol        column naming the neighbours in the neighbour table ("" : their row number)
    * @param distanceMode "euclidean", "manhattan", "chebyshev" or "cosine"
    * @param searchMethod how neighbours are searched; every method gives the exact neighbours (brute force)
    * @return model, scored data, the neighbour table (the data's columns, then for each j the j-th
    *         nearest training row "近邻j" and its distance "近邻j_距离"), variable importance
    */
  def knnOperator(features: Array[String], label: String, df: Dataset[_], standardization: String, normMin: Double,
                  normMax: Double, idCol: String, distanceMode: String, kNum: Int, searchMethod: String,
                  isShowVarImportance: Boolean): (PipelineModel, DataFrame, DataFrame, mutable.Map[String, Double]) = {
    MeritKNNModel.distance(distanceMode)
    val (model, scored) = OperatorSupport.classification(features, label, df, standardization, normMin, normMax) { c =>
      new LocalClassifier[MeritKNNModel]("MeritKNN", c, data => MeritKNNModel.fit(data, idCol, distanceMode, kNum))
    }
    val knn = OperatorSupport.algorithmModel[MeritKNNModel](model)
    val found = "knn_neighbours"
    val near = udf { v: Vector => knn.neighbours(v.toArray).map { case (i, d) => (knn.ids(i), d) } }
    val withNeighbours = scored.withColumn(found, near(col(OperatorSupport.quote(knn.getFeaturesCol))))
    val columns = df.columns.map(c => col(OperatorSupport.quote(c))) ++ (0 until knn.k).flatMap { j =>
      Seq(col(found)(j)("_1").as(s"近邻${j + 1}"), col(found)(j)("_2").as(s"近邻${j + 1}_距离"))
    }
    (model, scored, withNeighbours.select(columns: _*), ClassifierSupport.importance(isShowVarImportance, model, df))
  }
}

/**
  * Keeps the training rows (`points`, their classes and names); class scores are the numbers of
  * the `k` nearest training rows in each class.
  */
class MeritKNNModel(override val uid: String, val points: Array[Array[Double]], val classes: Array[Int],
                    val ids: Array[String], val labels: Array[String], val k: Int, val distanceMode: String)
  extends ProbabilisticClassificationModel[Vector, MeritKNNModel] with MLWritable {

  private val dist = MeritKNNModel.distance(distanceMode)

  override def numClasses: Int = labels.length

  override def numFeatures: Int = points.headOption.map(_.length).getOrElse(0)

  def getLabelMap: java.util.Map[java.lang.Double, String] =
    labels.indices.map(i => Double.box(i.toDouble) -> labels(i)).toMap.asJava

  def getProbsCol: String = $(probabilityCol)

  def getPredictCol: String = $(predictionCol)

  /** The k nearest training rows: (index, distance), nearest first. */
  def neighbours(x: Array[Double]): Array[(Int, Double)] =
    points.indices.map(i => (i, dist(x, points(i)))).sortBy(_._2).take(k).toArray

  override def predictRaw(features: Vector): Vector = {
    val votes = new Array[Double](numClasses)
    neighbours(features.toArray).foreach { case (i, _) => votes(classes(i)) += 1 }
    Vectors.dense(votes)
  }

  override protected def raw2probabilityInPlace(rawPrediction: Vector): Vector = ClassifierSupport.normalise(rawPrediction)

  override def copy(extra: ParamMap): MeritKNNModel =
    copyValues(new MeritKNNModel(uid, points, classes, ids, labels, k, distanceMode), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this,
    ("labels" -> labels.toSeq) ~ ("k" -> k) ~ ("distanceMode" -> distanceMode),
    path => SparkSession.active.createDataFrame(points.indices.map(i => (Vectors.dense(points(i)), classes(i), ids(i))))
      .toDF("features", "class", "id").write.parquet(path + "/data"))
}

object MeritKNNModel extends MLReadable[MeritKNNModel] {

  def distance(mode: String): (Array[Double], Array[Double]) => Double = mode.toLowerCase match {
    case "euclidean" => (a, b) => math.sqrt(ClassifierSupport.sqdist(a, b))
    case "manhattan" => (a, b) => a.indices.map(i => math.abs(a(i) - b(i))).sum
    case "chebyshev" => (a, b) => a.indices.map(i => math.abs(a(i) - b(i))).max
    case "cosine" => (a, b) =>
      1 - ClassifierSupport.dot(a, b) / math.max(math.sqrt(ClassifierSupport.dot(a, a) * ClassifierSupport.dot(b, b)), 1e-300)
    case other => throw new IllegalArgumentException(s"unknown distance: $other")
  }

  def fit(data: LocalData, idCol: String, distanceMode: String, k: Int): MeritKNNModel = {
    val c = data.cols
    val named = idCol != null && idCol.nonEmpty
    val rows = data.dataset.select((Seq(c.features, c.label) ++ (if (named) Seq(idCol) else Nil)).map(OperatorSupport.quote).map(col): _*).collect()
    new MeritKNNModel(data.uid, rows.map(_.getAs[Vector](0).toArray), rows.map(_.getDouble(1).toInt),
      rows.indices.map(i => if (named) String.valueOf(rows(i).get(2)) else (i + 1).toString).toArray, data.labels, k, distanceMode)
  }

  override def read: MLReader[MeritKNNModel] = new DataReader(classOf[MeritKNNModel], (uid, data, path) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    val rows = SparkSession.active.read.parquet(path + "/data").select("features", "class", "id").collect()
    new MeritKNNModel(uid, rows.map(_.getAs[Vector](0).toArray), rows.map(_.getInt(1)), rows.map(_.getString(2)),
      (data \ "labels").extract[Seq[String]].toArray, (data \ "k").extract[Int], (data \ "distanceMode").extract[String])
  })
}

package org.apache.spark.ml.tempo.algorithm.classification.rbfnetwork

import breeze.linalg.{DenseMatrix, DenseVector}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.ProbabilisticClassificationModel
import org.apache.spark.ml.clustering.KMeans
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.classification.{ClassifierSupport, LocalClassifier, LocalData}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter, OperatorSupport}
import org.apache.spark.ml.util.{MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

import scala.collection.mutable
import scala.util.Random

/** Radial-basis-function network classifier. */
object RBFNetClassificationBehavior {

  /**
    * @return model, scored data, the centres (one column each), their widths (1 × hidden), the
    *         output weights (classes × hidden), the output biases, the output labels, variable importance
    */
  def RBFNetOperator(features: Array[String], label: String, df: Dataset[_], standardization: String, normMin: Double,
                     normMax: Double, hiddenNum: Int, miniBatch: Int, maxIter: Int, tolerance: Double, seed: Long,
                     stepSize: Double, isShowVarImportance: Boolean)
  : (PipelineModel, DataFrame, DenseMatrix[Double], DenseMatrix[Double], DenseMatrix[Double], DenseVector[Double],
    Array[String], mutable.Map[String, Double]) = {
    val (model, scored) = OperatorSupport.classification(features, label, df, standardization, normMin, normMax) { c =>
      new LocalClassifier[RBFNetModel]("RBFNet", c, data => RBFNetModel.fit(data, hiddenNum, miniBatch, maxIter, tolerance, seed, stepSize))
    }
    val net = OperatorSupport.algorithmModel[RBFNetModel](model)
    (model, scored, new DenseMatrix(net.centers.head.length, net.centers.length, net.centers.flatten),
      new DenseMatrix(1, net.sigmas.length, net.sigmas), new DenseMatrix(net.bias.length, net.centers.length, net.weights.transpose.flatten),
      DenseVector(net.bias), net.labels, ClassifierSupport.importance(isShowVarImportance, model, df))
  }
}

/**
  * Hidden unit j: exp(-|x - centers(j)|² / (2·sigmas(j)²)); output class c: weights(c)·hidden + bias(c),
  * probabilities by softmax.
  */
class RBFNetModel(override val uid: String, val centers: Array[Array[Double]], val sigmas: Array[Double],
                  val weights: Array[Array[Double]], val bias: Array[Double], val labels: Array[String])
  extends ProbabilisticClassificationModel[Vector, RBFNetModel] with MLWritable {

  override def numClasses: Int = labels.length

  override def numFeatures: Int = centers.head.length

  def hidden(x: Array[Double]): Array[Double] =
    centers.indices.map(j => math.exp(-ClassifierSupport.sqdist(x, centers(j)) / (2 * sigmas(j) * sigmas(j)))).toArray

  override def predictRaw(features: Vector): Vector = {
    val h = hidden(features.toArray)
    Vectors.dense(weights.indices.map(c => ClassifierSupport.dot(weights(c), h) + bias(c)).toArray)
  }

  override protected def raw2probabilityInPlace(rawPrediction: Vector): Vector = ClassifierSupport.softmax(rawPrediction)

  override def copy(extra: ParamMap): RBFNetModel =
    copyValues(new RBFNetModel(uid, centers, sigmas, weights, bias, labels), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, ("centers" -> centers.toSeq.map(_.toSeq)) ~ ("sigmas" -> sigmas.toSeq) ~
    ("weights" -> weights.toSeq.map(_.toSeq)) ~ ("bias" -> bias.toSeq) ~ ("labels" -> labels.toSeq))
}

object RBFNetModel extends MLReadable[RBFNetModel] {

  /**
    * Centres by k-means (`hiddenNum` of them, at most one a row); width of a centre: the RMS
    * distance of its rows, else half the distance to the nearest other centre, else 1. The output
    * layer is a softmax regression on the hidden units, fitted by mini-batch gradient descent
    * (`maxIter` epochs, stopping once the mean loss changes less than `tolerance`).
    */
  def fit(data: LocalData, hiddenNum: Int, miniBatch: Int, maxIter: Int, tolerance: Double, seed: Long,
          stepSize: Double): RBFNetModel = {
    val km = new KMeans().setK(math.min(hiddenNum, data.x.length)).setSeed(seed).setFeaturesCol(data.cols.features)
      .setPredictionCol("rbf_cluster").fit(data.dataset)
    val centers = km.clusterCenters.map(_.toArray)
    val nearest = data.x.map(x => centers.indices.minBy(j => ClassifierSupport.sqdist(x, centers(j))))
    val sigmas = centers.indices.map { j =>
      val members = data.x.indices.filter(nearest(_) == j)
      val rms = math.sqrt(members.map(i => ClassifierSupport.sqdist(data.x(i), centers(j))).sum / math.max(members.length, 1))
      val others = centers.indices.filter(_ != j).map(o => math.sqrt(ClassifierSupport.sqdist(centers(o), centers(j))))
      if (rms > 0) rms else if (others.nonEmpty && others.min > 0) others.min / 2 else 1.0
    }.toArray
    val net = new RBFNetModel(data.uid, centers, sigmas, Array.fill(data.numClasses, centers.length)(0.0),
      new Array[Double](data.numClasses), data.labels)
    val h = data.x.map(net.hidden)
    val (w, b) = (net.weights, net.bias)
    val rnd = new Random(seed)
    def probabilities(i: Int): Array[Double] =
      ClassifierSupport.softmax(Vectors.dense(w.indices.map(c => ClassifierSupport.dot(w(c), h(i)) + b(c)).toArray)).toArray
    def loss: Double = h.indices.map(i => -math.log(math.max(probabilities(i)(data.y(i)), 1e-300))).sum / h.length
    var (epoch, last, change) = (0, loss, Double.MaxValue)
    while (epoch < maxIter && change >= tolerance) {
      rnd.shuffle(h.indices.toList).grouped(math.max(miniBatch, 1)).foreach { batch =>
        val gw = Array.fill(w.length, centers.length)(0.0)
        val gb = new Array[Double](w.length)
        batch.foreach { i =>
          val p = probabilities(i)
          for (c <- w.indices) {
            val d = p(c) - (if (data.y(i) == c) 1 else 0)
            for (j <- centers.indices) gw(c)(j) += d * h(i)(j)
            gb(c) += d
          }
        }
        for (c <- w.indices) {
          for (j <- centers.indices) w(c)(j) -= stepSize * gw(c)(j) / batch.length
          b(c) -= stepSize * gb(c) / batch.length
        }
      }
      val now = loss
      change = math.abs(last - now)
      last = now
      epoch += 1
    }
    net
  }

  override def read: MLReader[RBFNetModel] = new DataReader(classOf[RBFNetModel], (uid, data, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    def matrix(key: String) = (data \ key).extract[Seq[Seq[Double]]].map(_.toArray).toArray
    def vector(key: String) = (data \ key).extract[Seq[Double]].toArray
    new RBFNetModel(uid, matrix("centers"), vector("sigmas"), matrix("weights"), vector("bias"),
      (data \ "labels").extract[Seq[String]].toArray)
  })
}

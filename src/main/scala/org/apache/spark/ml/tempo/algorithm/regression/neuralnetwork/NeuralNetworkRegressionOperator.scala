package org.apache.spark.ml.tempo.algorithm.regression.neuralnetwork

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.regression.RegressionModel
import org.apache.spark.ml.tempo.algorithm.classification.ClassifierSupport.dot
import org.apache.spark.ml.tempo.algorithm.regression.{LocalRegData, LocalRegressor, RegressorSupport}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter, OperatorSupport}
import org.apache.spark.ml.util.{MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

import scala.collection.mutable
import scala.util.Random

/** Back-propagation network regression: one or two sigmoid hidden layers, one linear output neuron. */
object NeuralNetworkRegressionOperator {

  /**
    * @param layer1Set number of hidden layers ("1" or "2"), of `layer1` and `layer2` neurons
    * @param maxIter   most passes over the data
    * @param tolerance training stops when a pass changes the mean squared error by less
    * @param miniBatch rows per gradient step
    * @param stepSize  learning rate
    * @return model, scored data, the layer sizes (input, hidden ..., 1), all weights (layer by
    *         layer: the weights of each neuron of the next layer, then its biases), by layer index
    *         l the weights into layer l+1 (one array per neuron of layer l+1, over the neurons of
    *         layer l), by layer index l the biases of layer l+1, the input names, variable importance
    */
  def neuralNetworkRegressionOperator(features: Array[String], label: String, df: Dataset[_], standardization: String,
                                      normMin: Double, normMax: Double, maxIter: Int, layer1Set: String, layer1: Int,
                                      layer2: Int, tolerance: Double, miniBatch: Int, stepSize: Double,
                                      isShowVarImportance: java.lang.Boolean)
  : (PipelineModel, DataFrame, Array[Int], Vector, mutable.Map[Int, Array[Array[Double]]], mutable.Map[Int, Array[Double]],
    Array[String], mutable.Map[String, java.lang.Double]) = {
    val hidden = Array(layer1, layer2).take(layer1Set.trim.toInt)
    val (model, scored) = OperatorSupport.regression(features, label, df, standardization, normMin, normMax) { c =>
      new LocalRegressor[NeuralNetworkRegressionModel]("NeuralNetworkRegression", c,
        data => NeuralNetworkRegressionModel.fit(data, hidden, maxIter, tolerance, miniBatch, stepSize))
    }
    val nn = OperatorSupport.algorithmModel[NeuralNetworkRegressionModel](model)
    val layers = nn.weights.map(_.head.length) :+ 1
    val all = nn.weights.indices.flatMap(l => nn.weights(l).flatten ++ nn.biases(l)).toArray
    (model, scored, layers, Vectors.dense(all),
      mutable.LinkedHashMap(nn.weights.indices.map(l => l -> nn.weights(l)): _*),
      mutable.LinkedHashMap(nn.biases.indices.map(l => l -> nn.biases(l)): _*),
      RegressorSupport.preprocessModel(model).slotNames,
      RegressorSupport.importance(isShowVarImportance, model, df).map { case (k, v) => k -> java.lang.Double.valueOf(v) })
  }
}

/**
  * `weights(l)(o)` are the weights of neuron o of layer l+1 over the neurons of layer l, `biases(l)(o)`
  * its bias; the hidden neurons are sigmoids, the output neuron is linear.
  */
class NeuralNetworkRegressionModel(override val uid: String, val weights: Array[Array[Array[Double]]],
                                   val biases: Array[Array[Double]])
  extends RegressionModel[Vector, NeuralNetworkRegressionModel] with MLWritable {

  override def numFeatures: Int = weights.head.head.length

  override def predict(features: Vector): Double = NeuralNetworkRegressionModel.forward(weights, biases, features.toArray).last(0)

  override def copy(extra: ParamMap): NeuralNetworkRegressionModel =
    copyValues(new NeuralNetworkRegressionModel(uid, weights, biases), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this,
    ("weights" -> weights.toSeq.map(_.toSeq.map(_.toSeq))) ~ ("biases" -> biases.toSeq.map(_.toSeq)))
}

object NeuralNetworkRegressionModel extends MLReadable[NeuralNetworkRegressionModel] {

  private def sigmoid(v: Double): Double = 1 / (1 + math.exp(-v))

  /** The outputs of every layer, the input first. */
  def forward(weights: Array[Array[Array[Double]]], biases: Array[Array[Double]], x: Array[Double]): Array[Array[Double]] =
    weights.indices.scanLeft(x) { (in, l) =>
      Array.tabulate(weights(l).length) { o =>
        val v = dot(weights(l)(o), in) + biases(l)(o)
        if (l == weights.length - 1) v else sigmoid(v)
      }
    }.toArray

  /**
    * Mini-batch gradient descent on the mean squared error, the label scaled to mean 0 and
    * variance 1 while training (the output neuron's weights take the scale back afterwards).
    * Weights start uniform in ±sqrt(6 / (in + out)) (seeded), biases at 0.
    */
  def fit(data: LocalRegData, hidden: Array[Int], maxIter: Int, tolerance: Double, miniBatch: Int,
          stepSize: Double, seed: Long = 1L): NeuralNetworkRegressionModel = {
    val n = data.y.length
    val mean = data.y.sum / n
    val sd = math.sqrt(data.y.map(v => (v - mean) * (v - mean)).sum / n) match { case 0.0 => 1.0; case s => s }
    val y = data.y.map(v => (v - mean) / sd)
    val sizes = data.x.head.length +: hidden :+ 1
    val rnd = new Random(seed)
    val w = Array.tabulate(sizes.length - 1) { l =>
      val r = math.sqrt(6.0 / (sizes(l) + sizes(l + 1)))
      Array.fill(sizes(l + 1), sizes(l))((rnd.nextDouble() * 2 - 1) * r)
    }
    val b = Array.tabulate(sizes.length - 1)(l => new Array[Double](sizes(l + 1)))
    def mse: Double = data.x.indices.map(i => math.pow(forward(w, b, data.x(i)).last(0) - y(i), 2)).sum / n
    val batch = math.max(1, miniBatch)
    var (iter, last, change) = (0, mse, Double.MaxValue)
    while (iter < maxIter && change >= tolerance) {
      rnd.shuffle(data.x.indices.toList).grouped(batch).foreach { rows =>
        val gw = w.map(_.map(a => new Array[Double](a.length)))
        val gb = b.map(a => new Array[Double](a.length))
        rows.foreach { i =>
          val out = forward(w, b, data.x(i))
          var delta = Array(out.last(0) - y(i))
          for (l <- w.indices.reverse) {
            for (o <- delta.indices) {
              gb(l)(o) += delta(o)
              for (j <- out(l).indices) gw(l)(o)(j) += delta(o) * out(l)(j)
            }
            if (l > 0) delta = Array.tabulate(out(l).length) { j =>
              delta.indices.map(o => delta(o) * w(l)(o)(j)).sum * out(l)(j) * (1 - out(l)(j))
            }
          }
        }
        for (l <- w.indices; o <- w(l).indices) {
          for (j <- w(l)(o).indices) w(l)(o)(j) -= stepSize * gw(l)(o)(j) / rows.length
          b(l)(o) -= stepSize * gb(l)(o) / rows.length
        }
      }
      val now = mse
      change = math.abs(last - now)
      last = now
      iter += 1
    }
    val top = w.length - 1
    w(top) = w(top).map(_.map(_ * sd))
    b(top) = b(top).map(_ * sd + mean)
    new NeuralNetworkRegressionModel(data.uid, w, b)
  }

  override def read: MLReader[NeuralNetworkRegressionModel] = new DataReader(classOf[NeuralNetworkRegressionModel], (uid, data, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    new NeuralNetworkRegressionModel(uid, (data \ "weights").extract[Seq[Seq[Seq[Double]]]].map(_.map(_.toArray).toArray).toArray,
      (data \ "biases").extract[Seq[Seq[Double]]].map(_.toArray).toArray)
  })
}

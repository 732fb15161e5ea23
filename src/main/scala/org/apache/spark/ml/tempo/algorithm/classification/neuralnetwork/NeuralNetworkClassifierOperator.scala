package org.apache.spark.ml.tempo.algorithm.classification.neuralnetwork

import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.{MultilayerPerceptronClassificationModel, MultilayerPerceptronClassifier}
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.classification.ClassifierSupport
import org.apache.spark.ml.tempo.support.OperatorSupport
import org.apache.spark.sql.{DataFrame, Dataset}

import scala.collection.mutable

/** Multilayer perceptron (Spark MLlib) with one or two hidden layers, sigmoid units and a softmax output. */
class NeuralNetworkClassifierOperator {

  /**
    * @param layer1Set number of hidden layers ("1" or "2"), of `layer1` and `layer2` neurons
    * @return model, scored data, the layer sizes (input, hidden ..., output), all weights, the
    *         output labels, by layer index l the weights into layer l+1 (one array per neuron of
    *         layer l+1, over the neurons of layer l), by layer index l the biases of layer l+1, the
    *         input names, variable importance
    */
  def neuralNetworkClassifierOperator(features: Array[String], label: String, df: Dataset[_], standardization: String,
                                      normMin: Double, normMax: Double, maxIter: Int, layer1Set: String, layer1: Int,
                                      layer2: Int, tolerance: Double, miniBatch: Int, stepSize: Double,
                                      isShowVarImportance: Boolean)
  : (PipelineModel, DataFrame, Array[Int], Vector, Array[String], mutable.Map[Int, Array[Array[Double]]],
    mutable.Map[Int, Array[Double]], Array[String], mutable.Map[String, Double]) = {
    val hidden = Array(layer1, layer2).take(layer1Set.trim.toInt)
    val (model, scored) = OperatorSupport.classification(features, label, df, standardization, normMin, normMax) { c =>
      new HiddenLayersPerceptron(hidden).setFeaturesCol(c.features).setLabelCol(c.label).setPredictionCol(c.prediction)
        .setProbabilityCol(c.probability).setRawPredictionCol(c.rawPrediction)
        .setMaxIter(maxIter).setTol(tolerance).setBlockSize(miniBatch).setStepSize(stepSize).setSeed(1L)
    }
    val mlp = OperatorSupport.algorithmModel[MultilayerPerceptronClassificationModel](model)
    val pre = ClassifierSupport.preprocessModel(model)
    val layers = mlp.getLayers
    val w = mlp.weights.toArray
    val weights = mutable.LinkedHashMap[Int, Array[Array[Double]]]()
    val biases = mutable.LinkedHashMap[Int, Array[Double]]()
    var offset = 0
    for (l <- 0 until layers.length - 1) {
      val (in, out) = (layers(l), layers(l + 1))
      // Spark keeps each layer as its out × in matrix, column-major, then the out biases
      weights(l) = Array.tabulate(out, in)((o, i) => w(offset + i * out + o))
      biases(l) = w.slice(offset + in * out, offset + in * out + out)
      offset += in * out + out
    }
    (model, scored, layers, mlp.weights, pre.labels, weights, biases, pre.slotNames,
      ClassifierSupport.importance(isShowVarImportance, model, df))
  }
}

/** The perceptron whose input and output sizes are taken from the training data: features and classes. */
class HiddenLayersPerceptron(uid: String, hidden: Array[Int]) extends MultilayerPerceptronClassifier(uid) {

  def this(hidden: Array[Int]) = this(org.apache.spark.ml.util.Identifiable.randomUID("mlpc"), hidden)

  override protected def train(dataset: Dataset[_]): MultilayerPerceptronClassificationModel = {
    val inputs = dataset.select($(featuresCol)).head.getAs[Vector](0).size
    val classes = ClassifierSupport.labelsOf(dataset, $(labelCol)).length
    setLayers(inputs +: hidden :+ classes)
    super.train(dataset)
  }

  override def copy(extra: ParamMap): HiddenLayersPerceptron = copyValues(new HiddenLayersPerceptron(uid, hidden), extra)
}

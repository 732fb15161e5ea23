package org.apache.spark.ml.tempo.algorithm.dataprocess.regression

import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.dataprocess.{LabelKind, Preprocess, PreprocessModel}
import org.apache.spark.ml.tempo.support.DataReader
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader}

/** Preprocessing of regressors: feature vector plus the label as double. */
class RegressionPreprocess(id: String) extends Preprocess[RegressionPreprocessModel](id) {

  def this() = this(Identifiable.randomUID("RegressionPreprocess"))

  override protected def labelKind: LabelKind.Value = LabelKind.Numeric

  override protected def newModel(labels: Array[String], nominal: Array[(String, Array[String])]): RegressionPreprocessModel =
    new RegressionPreprocessModel(uid, nominal)
}

class RegressionPreprocessModel(id: String, levels: Array[(String, Array[String])])
  extends PreprocessModel[RegressionPreprocessModel](id, Array.empty[String], levels) {

  override protected def labelKind: LabelKind.Value = LabelKind.Numeric

  override def copy(extra: ParamMap): RegressionPreprocessModel =
    copyValues(new RegressionPreprocessModel(uid, nominal), extra).setParent(parent)
}

object RegressionPreprocessModel extends MLReadable[RegressionPreprocessModel] {
  override def read: MLReader[RegressionPreprocessModel] =
    new DataReader(classOf[RegressionPreprocessModel], (uid, data, _) =>
      new RegressionPreprocessModel(uid, PreprocessModel.readData(data)._2))
}

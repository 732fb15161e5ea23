package org.apache.spark.ml.tempo.algorithm.dataprocess.clustering

import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.dataprocess.{LabelKind, Preprocess, PreprocessModel}
import org.apache.spark.ml.tempo.support.DataReader
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader}

/** Preprocessing of clusterers: the feature vector only. */
class ClusterPreprocess(id: String) extends Preprocess[ClusterPreprocessModel](id) {

  def this() = this(Identifiable.randomUID("ClusterPreprocess"))

  override protected def labelKind: LabelKind.Value = LabelKind.NoLabel

  override protected def newModel(labels: Array[String], nominal: Array[(String, Array[String])]): ClusterPreprocessModel =
    new ClusterPreprocessModel(uid, nominal)
}

class ClusterPreprocessModel(id: String, levels: Array[(String, Array[String])])
  extends PreprocessModel[ClusterPreprocessModel](id, Array.empty[String], levels) {

  override protected def labelKind: LabelKind.Value = LabelKind.NoLabel

  override def copy(extra: ParamMap): ClusterPreprocessModel =
    copyValues(new ClusterPreprocessModel(uid, nominal), extra).setParent(parent)
}

object ClusterPreprocessModel extends MLReadable[ClusterPreprocessModel] {
  override def read: MLReader[ClusterPreprocessModel] =
    new DataReader(classOf[ClusterPreprocessModel], (uid, data, _) =>
      new ClusterPreprocessModel(uid, PreprocessModel.readData(data)._2))
}

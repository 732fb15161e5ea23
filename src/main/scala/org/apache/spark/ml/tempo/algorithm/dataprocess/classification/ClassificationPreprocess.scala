package org.apache.spark.ml.tempo.algorithm.dataprocess.classification

import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.dataprocess.{LabelKind, Preprocess, PreprocessModel}
import org.apache.spark.ml.tempo.support.DataReader
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader}

/** Preprocessing of classifiers: feature vector plus the label as class index (see `labelMap`). */
class ClassificationPreprocess(id: String) extends Preprocess[ClassificationPreprocessModel](id) {

  def this() = this(Identifiable.randomUID("ClassificationPreprocess"))

  override protected def labelKind: LabelKind.Value = LabelKind.Index

  override protected def newModel(labels: Array[String], nominal: Array[(String, Array[String])]): ClassificationPreprocessModel =
    new ClassificationPreprocessModel(uid, labels, nominal)
}

class ClassificationPreprocessModel(id: String, labelValues: Array[String], levels: Array[(String, Array[String])])
  extends PreprocessModel[ClassificationPreprocessModel](id, labelValues, levels) {

  override protected def labelKind: LabelKind.Value = LabelKind.Index

  override def copy(extra: ParamMap): ClassificationPreprocessModel =
    copyValues(new ClassificationPreprocessModel(uid, labels, nominal), extra).setParent(parent)
}

object ClassificationPreprocessModel extends MLReadable[ClassificationPreprocessModel] {
  override def read: MLReader[ClassificationPreprocessModel] =
    new DataReader(classOf[ClassificationPreprocessModel], (uid, data, _) => {
      val (labels, nominal) = PreprocessModel.readData(data)
      new ClassificationPreprocessModel(uid, labels, nominal)
    })
}

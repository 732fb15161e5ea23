package org.apache.spark.ml.tempo.algorithm.dataprocess.classification

import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.dataprocess.PreprocessModel
import org.apache.spark.ml.tempo.support.DataReader
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader}

/**
  * Preprocessing of the C5.0 tree: as [[ClassificationPreprocess]], but a text feature stays one
  * vector slot holding its level index (nominal attribute metadata; unknown levels are NaN), so the
  * tree can split it many ways.
  */
class C50Preprocessor(id: String) extends ClassificationPreprocess(id) {

  def this() = this(Identifiable.randomUID("C50ClassificationPreprocess"))

  override protected def newModel(labels: Array[String], nominal: Array[(String, Array[String])]): ClassificationPreprocessModel =
    new C50PreprocessorModel(uid, labels, nominal)
}

class C50PreprocessorModel(id: String, labelValues: Array[String], levels: Array[(String, Array[String])])
  extends ClassificationPreprocessModel(id, labelValues, levels) {

  override protected def indexNominal: Boolean = true

  override def copy(extra: ParamMap): C50PreprocessorModel =
  {
    val model = copyValues(new C50PreprocessorModel(uid, labels, nominal), extra)
    model.setParent(parent)
    model
  }
}

object C50PreprocessorModel extends MLReadable[C50PreprocessorModel] {
  override def read: MLReader[C50PreprocessorModel] =
    new DataReader(classOf[C50PreprocessorModel], (uid, data, _) => {
      val (labels, nominal) = PreprocessModel.readData(data)
      new C50PreprocessorModel(uid, labels, nominal)
    })
}

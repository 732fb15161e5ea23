package org.apache.spark.ml.tempo.algorithm.classification.lda

import breeze.linalg.{DenseMatrix => BDM, DenseVector => BDV, diag, eigSym, trace}
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.classification.ProbabilisticClassificationModel
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.algorithm.classification.{ClassifierSupport, LocalClassifier, LocalData}
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter, OperatorSupport}
import org.apache.spark.ml.util.{MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

import scala.collection.mutable

/** Fisher linear discriminant analysis. */
object LdaOperator {

  /**
    * @return model, scored data, the discriminant directions ("LD1", "LD2" ... → weight per
    *         feature), the class centres in the discriminant space (label → coordinates), variable importance
    */
  def ldaOperator(features: Array[String], label: String, df: Dataset[_], standardization: String, normMin: Double,
                  normMax: Double, isShowVarImportance: Boolean)
  : (PipelineModel, DataFrame, mutable.Map[String, Array[Double]], mutable.Map[String, Array[Double]], mutable.Map[String, Double]) = {
    val (model, scored) = OperatorSupport.classification(features, label, df, standardization, normMin, normMax) { c =>
      new LocalClassifier[FisherLdaModel]("FisherLda", c, FisherLdaModel.fit)
    }
    val lda = OperatorSupport.algorithmModel[FisherLdaModel](model)
    val labels = ClassifierSupport.preprocessModel(model).labels
    val directions = mutable.LinkedHashMap(lda.projection.indices.map(i => s"LD${i + 1}" -> lda.projection(i)): _*)
    val centers = mutable.LinkedHashMap(labels.indices.map(k => labels(k) -> lda.centers(k)): _*)
    (model, scored, directions, centers, ClassifierSupport.importance(isShowVarImportance, model, df))
  }
}

/**
  * Projects a row on the discriminant directions (`projection`: one array per direction, over the
  * features) and scores each class by -½ the squared distance to its projected centre; the
  * probabilities are the softmax of these scores (the posterior of equal-prior Gaussian classes
  * with the pooled covariance).
  */
class FisherLdaModel(override val uid: String, val projection: Array[Array[Double]], val centers: Array[Array[Double]])
  extends ProbabilisticClassificationModel[Vector, FisherLdaModel] with MLWritable {

  override def numClasses: Int = centers.length

  override def numFeatures: Int = projection.headOption.map(_.length).getOrElse(0)

  def project(x: Array[Double]): Array[Double] = projection.map(ClassifierSupport.dot(_, x))

  override def predictRaw(features: Vector): Vector = {
    val z = project(features.toArray)
    Vectors.dense(centers.map(c => -0.5 * ClassifierSupport.sqdist(z, c)))
  }

  override protected def raw2probabilityInPlace(rawPrediction: Vector): Vector = ClassifierSupport.softmax(rawPrediction)

  override def copy(extra: ParamMap): FisherLdaModel =
    copyValues(new FisherLdaModel(uid, projection, centers), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, ("projection" -> projection.toSeq.map(_.toSeq)) ~ ("centers" -> centers.toSeq.map(_.toSeq)))
}

object FisherLdaModel extends MLReadable[FisherLdaModel] {

  /**
    * Directions w maximising between-class over within-class scatter (wᵀSb w / wᵀSw w): the leading
    * min(classes - 1, features) eigenvectors of Sw^-½ Sb Sw^-½, mapped back by Sw^-½ (so wᵀSw w = 1).
    * Sw gets a small ridge so that constant or collinear features (one-hot levels) do no harm.
    */
  def fit(data: LocalData): FisherLdaModel = {
    val d = data.x.head.length
    val rows = data.x.map(BDV(_))
    val mean = rows.reduce(_ + _) / rows.length.toDouble
    val sw = BDM.zeros[Double](d, d)
    val sb = BDM.zeros[Double](d, d)
    val means = (0 until data.numClasses).map { k =>
      val members = rows.indices.filter(data.y(_) == k).map(rows)
      val mk = members.reduce(_ + _) / members.length.toDouble
      members.foreach { r => val e = r - mk; sw += e * e.t }
      val e = mk - mean
      sb += (e * e.t) * members.length.toDouble
      mk
    }
    sw /= math.max(rows.length - data.numClasses, 1).toDouble
    sw += BDM.eye[Double](d) * (1e-6 * math.max(trace(sw) / d, 1e-12))
    val es = eigSym(sw)
    val inverseRoot = es.eigenvectors * diag(es.eigenvalues.map(v => 1 / math.sqrt(v))) * es.eigenvectors.t
    val eb = eigSym(inverseRoot * sb * inverseRoot)
    val m = math.min(data.numClasses - 1, d)
    val directions = (0 until m).map(i => inverseRoot * eb.eigenvectors(::, d - 1 - i)) // largest eigenvalues first
    val projection = directions.map(_.toArray).toArray
    val model = new FisherLdaModel(data.uid, projection, Array.empty)
    new FisherLdaModel(data.uid, projection, means.map(mk => model.project(mk.toArray)).toArray)
  }

  override def read: MLReader[FisherLdaModel] = new DataReader(classOf[FisherLdaModel], (uid, data, _) => {
    implicit val formats: DefaultFormats.type = DefaultFormats
    new FisherLdaModel(uid, (data \ "projection").extract[Seq[Seq[Double]]].map(_.toArray).toArray,
      (data \ "centers").extract[Seq[Seq[Double]]].map(_.toArray).toArray)
  })
}

package org.apache.spark.ml.tempo.process.cleaning.factor

import breeze.linalg.{diag, eigSym, pinv, sum, svd, DenseMatrix => BDM, DenseVector => BDV}
import org.apache.spark.ml.linalg.{SQLDataTypes, Vectors}
import org.apache.spark.ml.param.{BooleanParam, IntParam, Param, ParamMap, Params, StringArrayParam}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util.{Identifiable, MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.mllib.linalg.distributed.RowMatrix
import org.apache.spark.mllib.linalg.{DenseMatrix, Vectors => OldVectors}
import org.apache.spark.sql.functions.{array, col, udf}
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.JsonDSL._

trait FactorAnalysisParams extends Params {
  final val method = new Param[String](this, "method", "rotation: varimax or none")
  final val estimationMethod = new Param[String](this, "estimationMethod", "extraction: pca or paf")
  final val ifDenfine = new BooleanParam(this, "ifDenfine", "whether k is given")
  final val k = new IntParam(this, "k", "number of factors")
  final val inputCols = new StringArrayParam(this, "inputCols", "input columns")
  final val outputCol = new Param[String](this, "outputCol", "factor score vector column")
  setDefault(method -> "varimax", estimationMethod -> "pca", ifDenfine -> false, k -> 1, outputCol -> "FactorAnalysis_Vector")

  def setMethod(value: String): this.type = set(method, value)
  def setEstimationMethod(value: String): this.type = set(estimationMethod, value)
  def setIfDenfine(value: Boolean): this.type = set(ifDenfine, value)
  def setK(value: Int): this.type = set(k, value)
  def setInPutCol(value: Array[String]): this.type = set(inputCols, value)
  def setOutPutCol(value: String): this.type = set(outputCol, value)
  def getOutputCol: String = $(outputCol)

  /** The number of factors: `k` when it is given, else one per input column. */
  def getK: Int = if ($(ifDenfine)) math.max(1, math.min($(k), $(inputCols).length)) else $(inputCols).length

  def transformSchema(schema: StructType): StructType =
    StructType(schema.fields :+ StructField($(outputCol), SQLDataTypes.VectorType))
}

/**
  * Factor analysis of the input columns on their correlation matrix R. Extraction
  * (`estimationMethod`): "paf" is principal axis factoring (communalities from the squared multiple
  * correlations, iterated), anything else the principal component method (loadings = eigenvectors
  * times the square roots of the eigenvalues). `method` "varimax" rotates the loadings by varimax
  * with Kaiser normalisation; anything else leaves them unrotated. Each factor's sign makes its
  * loadings sum to a positive value. The model writes the factor scores of the regression method
  * (standardised row times R⁻¹ L) as the vector column `outputCol`; `v` is the k × p matrix of
  * loadings (L').
  */
class FactorAnalysis(override val uid: String) extends Estimator[FactorAnalysisModel] with FactorAnalysisParams {

  def this() = this(Identifiable.randomUID("FactorAnalysis"))

  override def fit(dataset: Dataset[_]): FactorAnalysisModel = {
    val x = array($(inputCols).map(c => col(quote(c)).cast(DoubleType)): _*)
    val rows = new RowMatrix(dataset.select(x).rdd.map(r => OldVectors.dense(r.getSeq[Double](0).toArray)))
    val summary = rows.computeColumnSummaryStatistics()
    val cov = rows.computeCovariance()
    val p = cov.numRows
    val sd = Array.tabulate(p)(i => math.sqrt(cov(i, i)))
    val r = BDM.tabulate(p, p)((i, j) => if (i == j) 1.0 else cov(i, j) / (sd(i) * sd(j)))
    val loadings = FactorAnalysis.rotate(FactorAnalysis.extract(r, getK, $(estimationMethod)), $(method))
    val signs = (0 until getK).map(j => if (sum(loadings(::, j)) < 0) -1.0 else 1.0)
    val l = BDM.tabulate(p, getK)((i, j) => loadings(i, j) * signs(j))
    val scores = pinv(r) * l
    copyValues(new FactorAnalysisModel(uid, summary.mean.toArray, sd, l, scores).setParent(this))
  }

  override def copy(extra: ParamMap): FactorAnalysis = defaultCopy(extra)
}

object FactorAnalysis {

  private def top(m: BDM[Double], k: Int): BDM[Double] = {
    val es = eigSym(m)
    val order = (0 until m.rows).sortBy(i => -es.eigenvalues(i)).take(k)
    BDM.tabulate(m.rows, k)((i, j) => es.eigenvectors(i, order(j)) * math.sqrt(math.max(0.0, es.eigenvalues(order(j)))))
  }

  /** Unrotated loadings (p × k) of the correlation matrix. */
  def extract(r: BDM[Double], k: Int, estimation: String): BDM[Double] =
    if (estimation == null || estimation.toLowerCase != "paf") top(r, k)
    else {
      val inv = pinv(r)
      var h2 = BDV.tabulate(r.rows)(i => math.max(0.0, 1 - 1 / inv(i, i)))
      var l = top(r, k)
      var change = 1.0
      var iter = 0
      while (change > 1e-6 && iter < 200) {
        val reduced = r.copy
        (0 until r.rows).foreach(i => reduced(i, i) = h2(i))
        l = top(reduced, k)
        val next = BDV.tabulate(r.rows)(i => (0 until k).map(j => l(i, j) * l(i, j)).sum)
        change = (0 until r.rows).map(i => math.abs(next(i) - h2(i))).max
        h2 = next
        iter += 1
      }
      l
    }

  /** Varimax rotation with Kaiser normalisation. */
  def rotate(l: BDM[Double], method: String): BDM[Double] = {
    if (method == null || method.toLowerCase != "varimax" || l.cols < 2) return l
    val (p, k) = (l.rows, l.cols)
    val h = BDV.tabulate(p)(i => math.sqrt((0 until k).map(j => l(i, j) * l(i, j)).sum))
    val a = BDM.tabulate(p, k)((i, j) => if (h(i) > 0) l(i, j) / h(i) else 0.0)
    var rot = BDM.eye[Double](k)
    var d = 0.0
    var iter = 0
    var done = false
    while (!done && iter < 500) {
      val b = a * rot
      val cube = b.map(v => v * v * v)
      val colSq = BDV.tabulate(k)(j => (0 until p).map(i => b(i, j) * b(i, j)).sum / p)
      val svd.SVD(u, s, vt) = svd(a.t * (cube - b * diag(colSq)))
      rot = u * vt
      val old = d
      d = sum(s)
      done = d < old * (1 + 1e-8)
      iter += 1
    }
    val rotated = a * rot
    BDM.tabulate(p, k)((i, j) => rotated(i, j) * h(i))
  }
}

class FactorAnalysisModel(override val uid: String, val means: Array[Double], val sds: Array[Double],
                          val loadings: BDM[Double], val scoreCoefficients: BDM[Double])
  extends Model[FactorAnalysisModel] with FactorAnalysisParams with MLWritable {

  /** Loadings as k × p (one row per factor). */
  def v: DenseMatrix =
    new DenseMatrix(loadings.cols, loadings.rows, Array.tabulate(loadings.size)(i => loadings(i / loadings.cols, i % loadings.cols)))

  override def transform(dataset: Dataset[_]): DataFrame = {
    val (m, s, w) = (means, sds, scoreCoefficients)
    val score = udf { x: Seq[Double] =>
      Vectors.dense(Array.tabulate(w.cols)(j => x.indices.map(i => (x(i) - m(i)) / s(i) * w(i, j)).sum))
    }
    dataset.withColumn($(outputCol), score(array($(inputCols).map(c => col(quote(c)).cast(DoubleType)): _*)))
  }

  override def copy(extra: ParamMap): FactorAnalysisModel =
    copyValues(new FactorAnalysisModel(uid, means, sds, loadings, scoreCoefficients), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, ("means" -> means.toSeq) ~ ("sds" -> sds.toSeq) ~
    ("rows" -> loadings.rows) ~ ("loadings" -> loadings.copy.data.toSeq) ~
    ("scores" -> scoreCoefficients.copy.data.toSeq))
}

object FactorAnalysisModel extends MLReadable[FactorAnalysisModel] {
  override def read: MLReader[FactorAnalysisModel] = new DataReader(classOf[FactorAnalysisModel], { (uid, data, _) =>
    implicit val formats: DefaultFormats.type = DefaultFormats
    val p = (data \ "rows").extract[Int]
    def matrix(key: String) = { val d = (data \ key).extract[Seq[Double]].toArray; new BDM(p, d.length / p, d) }
    new FactorAnalysisModel(uid, (data \ "means").extract[Seq[Double]].toArray, (data \ "sds").extract[Seq[Double]].toArray,
      matrix("loadings"), matrix("scores"))
  })
}

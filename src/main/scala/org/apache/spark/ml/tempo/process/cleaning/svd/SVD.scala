package org.apache.spark.ml.tempo.process.cleaning.svd

import org.apache.spark.ml.linalg.{SQLDataTypes, Vectors}
import org.apache.spark.ml.param.{IntParam, Param, ParamMap, Params, StringArrayParam}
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

trait SVDParams extends Params {
  final val inputCols = new StringArrayParam(this, "inputCols", "input columns")
  final val outputCol = new Param[String](this, "outputCol", "projection vector column")
  final val k = new IntParam(this, "k", "number of singular values")
  setDefault(outputCol -> "SVD_Vector", k -> 1)

  def setInPutCol(value: Array[String]): this.type = set(inputCols, value)
  def setOutPutCol(value: String): this.type = set(outputCol, value)
  def setK(value: Int): this.type = set(k, value)
  def getOutputCol: String = $(outputCol)
  def getK: Int = $(k)

  def transformSchema(schema: StructType): StructType =
    StructType(schema.fields :+ StructField($(outputCol), SQLDataTypes.VectorType))
}

/**
  * Truncated singular value decomposition A = U S V' of the input columns (rows of A are the data
  * rows), by MLlib's RowMatrix.computeSVD with the `k` largest singular values. The model keeps V
  * (one row per input column, one column per singular value) and writes each row's projection
  * x V (= its row of U S) as the vector column `outputCol`.
  */
class SVD(override val uid: String) extends Estimator[SVDModel] with SVDParams {

  def this() = this(Identifiable.randomUID("SVD"))

  override def fit(dataset: Dataset[_]): SVDModel = {
    val x = array($(inputCols).map(c => col(quote(c)).cast(DoubleType)): _*)
    val rows = new RowMatrix(dataset.select(x).rdd.map(r => OldVectors.dense(r.getSeq[Double](0).toArray)))
    val svd = rows.computeSVD(math.max(1, math.min($(k), $(inputCols).length)), computeU = false)
    val v = svd.V.asInstanceOf[DenseMatrix]
    copyValues(new SVDModel(uid, v, svd.s.toArray).setParent(this)).setK(v.numCols)
  }

  override def copy(extra: ParamMap): SVD = defaultCopy(extra)
}

class SVDModel(override val uid: String, val v: DenseMatrix, val singularValues: Array[Double])
  extends Model[SVDModel] with SVDParams with MLWritable {

  override def transform(dataset: Dataset[_]): DataFrame = {
    val basis = v
    val project = udf { x: Seq[Double] =>
      Vectors.dense(Array.tabulate(basis.numCols)(j => x.indices.map(i => x(i) * basis(i, j)).sum))
    }
    dataset.withColumn($(outputCol), project(array($(inputCols).map(c => col(quote(c)).cast(DoubleType)): _*)))
  }

  override def copy(extra: ParamMap): SVDModel = copyValues(new SVDModel(uid, v, singularValues), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this,
    ("rows" -> v.numRows) ~ ("cols" -> v.numCols) ~ ("values" -> v.values.toSeq) ~ ("s" -> singularValues.toSeq))
}

object SVDModel extends MLReadable[SVDModel] {
  override def read: MLReader[SVDModel] = new DataReader(classOf[SVDModel], { (uid, data, _) =>
    implicit val formats: DefaultFormats.type = DefaultFormats
    new SVDModel(uid, new DenseMatrix((data \ "rows").extract[Int], (data \ "cols").extract[Int],
      (data \ "values").extract[Seq[Double]].toArray), (data \ "s").extract[Seq[Double]].toArray)
  })
}

package org.apache.spark.ml.tempo.process.cleaning.pca

import com.valdarex.tempo.mine.base.abordable.AbortCheckable
import org.apache.spark.ml.feature.VectorAssembler
import org.apache.spark.ml.linalg.SQLDataTypes
import org.apache.spark.ml.param.{BooleanParam, DoubleParam, IntParam, Param, ParamMap, StringArrayParam}
import org.apache.spark.ml.tempo.support.OperatorSupport.uniqueCol
import org.apache.spark.ml.tempo.support.{DataReader, DataWriter}
import org.apache.spark.ml.util.{MLReadable, MLReader, MLWritable, MLWriter}
import org.apache.spark.ml.{Estimator, Model, PipelineModel, Transformer, feature}
import org.apache.spark.sql.types.{StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}
import org.json4s.JObject

/**
  * Principal component analysis of the feature columns with Spark's PCA: `k` components, or with
  * `isPercentage` the fewest components whose share of the variance reaches `percentage` (a
  * fraction, or a percent when above 1). `kValue()` is the number of components of the last fit.
  * The model ([[PCAModel]]) writes the component scores as the vector column `outputCol`.
  */
class PCA(override val uid: String, abortCheck: AbortCheckable) extends Estimator[PCAModel] {

  final val isPercentage = new BooleanParam(this, "isPercentage", "whether k follows from the variance share")
  final val percentage = new DoubleParam(this, "percentage", "variance share the components must reach")
  final val k = new IntParam(this, "k", "number of components")
  final val outputCol = new Param[String](this, "outputCol", "component vector column")
  final val featureCols = new StringArrayParam(this, "featureCols", "feature columns")
  setDefault(isPercentage -> false, percentage -> 0.85, k -> 1, outputCol -> "Pca_Vector")

  def setIsPercentage(value: Boolean): this.type = set(isPercentage, value)
  def setPercentage(value: Double): this.type = set(percentage, value)
  def setK(value: Int): this.type = set(k, value)
  def setOutputCol(value: String): this.type = set(outputCol, value)
  def setFeatureCols(value: Array[String]): this.type = set(featureCols, value)
  def getOutputCol: String = $(outputCol)

  private var fittedK = 0

  def kValue(): Int = fittedK

  override def fit(dataset: Dataset[_]): PCAModel = {
    val p = $(featureCols).length
    val vec = uniqueCol($(outputCol) + "_input", dataset.columns :+ $(outputCol))
    val assembler = new VectorAssembler().setInputCols($(featureCols)).setOutputCol(vec)
    val assembled = assembler.transform(dataset).cache()
    def pca(n: Int) = new feature.PCA().setInputCol(vec).setOutputCol($(outputCol)).setK(n).fit(assembled)
    if (abortCheck != null) abortCheck.checkToAbort()
    fittedK =
      if ($(isPercentage)) {
        val share = if ($(percentage) > 1) $(percentage) / 100 else $(percentage)
        val cumulative = pca(p).explainedVariance.toArray.scanLeft(0.0)(_ + _).tail
        cumulative.indexWhere(_ >= share - 1e-9) match { case -1 => p case i => i + 1 }
      } else math.max(1, math.min($(k), p))
    if (abortCheck != null) abortCheck.checkToAbort()
    val model = pca(fittedK)
    assembled.unpersist()
    copyValues(new PCAModel(uid, new PipelineModel(uid + "_pipeline", Array[Transformer](assembler, model))).setParent(this))
  }

  override def transformSchema(schema: StructType): StructType =
    StructType(schema.fields :+ StructField($(outputCol), SQLDataTypes.VectorType))

  override def copy(extra: ParamMap): PCA = copyValues(new PCA(uid, abortCheck), extra)
}

/** Fitted PCA: `pipModel` = [VectorAssembler, Spark PCAModel]; its assembled input column is dropped. */
class PCAModel(override val uid: String, val pipModel: PipelineModel) extends Model[PCAModel] with MLWritable {

  private def assembler = pipModel.stages(0).asInstanceOf[VectorAssembler]

  override def transform(dataset: Dataset[_]): DataFrame = pipModel.transform(dataset).drop(assembler.getOutputCol)

  override def transformSchema(schema: StructType): StructType =
    StructType(schema.fields :+ StructField(pipModel.stages(1).asInstanceOf[feature.PCAModel].getOutputCol, SQLDataTypes.VectorType))

  override def copy(extra: ParamMap): PCAModel = copyValues(new PCAModel(uid, pipModel), extra).setParent(parent)

  override def write: MLWriter = new DataWriter(this, JObject(), path => pipModel.save(path + "/pipModel"))
}

object PCAModel extends MLReadable[PCAModel] {
  override def read: MLReader[PCAModel] =
    new DataReader(classOf[PCAModel], (uid, _, path) => new PCAModel(uid, PipelineModel.load(path + "/pipModel")))
}

package org.apache.spark.ml.tempo.model.apply

import org.apache.spark.ml.Transformer
import org.apache.spark.ml.linalg.{SQLDataTypes, Vector}
import org.apache.spark.ml.param.{BooleanParam, Param, ParamMap, StringArrayParam}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.util.{DefaultParamsReadable, DefaultParamsWritable, Identifiable}
import org.apache.spark.sql.functions.{col, udf}
import org.apache.spark.sql.types.{DoubleType, NumericType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}

/**
  * Last stage of every model pipeline. While training (`isApplymodel` false) it hands the scored
  * data on with all its columns. When a model is applied to new data it keeps the original columns
  * and the prediction only: a class index becomes its original label (`labels`), and, if
  * `isOutPutProb`, the class probability vector becomes the probability of the predicted class.
  * Without `isOutPutProb` the probability column is dropped in both modes.
  */
class ModelPredictor(override val uid: String) extends Transformer with DefaultParamsWritable {

  def this() = this(Identifiable.randomUID("ModelPredictor"))

  final val originalCols = new StringArrayParam(this, "originalCols", "columns of the input data")
  final val predictCol = new Param[String](this, "predictCol", "prediction column")
  final val modelType = new Param[String](this, "modelType", "classification, regression or clustering")
  final val isApplymodel = new BooleanParam(this, "isApplymodel", "whether the model is applied to new data")
  final val isOutPutProb = new BooleanParam(this, "isOutPutProb", "whether the class probability is output")
  final val labels = new StringArrayParam(this, "labels", "original label of each class index")
  final val probabilityCol = new Param[String](this, "probabilityCol", "class probability column")
  setDefault(originalCols -> Array.empty[String], predictCol -> "prediction", modelType -> "regression",
    isApplymodel -> false, isOutPutProb -> true, labels -> Array.empty[String], probabilityCol -> "")

  def setOriginalCols(value: Array[String]): this.type = set(originalCols, value)
  def setPredictCol(value: String): this.type = set(predictCol, value)
  def setModelType(value: String): this.type = set(modelType, value)
  def setisApplymodel(value: Boolean): this.type = set(isApplymodel, value)
  def setIsOutPutProb(value: Boolean): this.type = set(isOutPutProb, value)
  def setLabels(value: Array[String]): this.type = set(labels, value)
  def setProbabilityCol(value: String): this.type = set(probabilityCol, value)

  def getOriginalCols: Array[String] = $(originalCols)
  def getPredictCol: String = $(predictCol)
  def getModelType: String = $(modelType)
  def getIsApplymodel: Boolean = $(isApplymodel)
  def getIsOutPutProb: Boolean = $(isOutPutProb)
  def getLabels: Array[String] = $(labels)
  def getProbabilityCol: String = $(probabilityCol)

  private def classification = $(modelType) == "classification"

  private def probabilityOut(schema: StructType): Option[StructField] =
    schema.fields.find(f => $(isOutPutProb) && $(probabilityCol).nonEmpty && f.name == $(probabilityCol))

  override def transform(dataset: Dataset[_]): DataFrame = {
    transformSchema(dataset.schema, logging = true)
    val df = dataset.toDF()
    if (!$(isApplymodel)) {
      if ($(probabilityCol).nonEmpty && !$(isOutPutProb) && df.columns.contains($(probabilityCol))) df.drop($(probabilityCol))
      else df
    } else {
      val pred = $(predictCol)
      val kept = df.columns.filter(c => $(originalCols).contains(c) && c != pred && c != $(probabilityCol)).map(c => col(quote(c)))
      val names = $(labels)
      val prediction =
        if (classification && names.nonEmpty && df.schema(pred).dataType.isInstanceOf[NumericType])
          udf { i: Double => if (i >= 0 && i < names.length && i == math.floor(i)) names(i.toInt) else null: String }
            .apply(col(quote(pred)).cast(DoubleType))
        else col(quote(pred))
      val probability = probabilityOut(df.schema).map { f =>
        if (classification && f.dataType == SQLDataTypes.VectorType) udf { v: Vector => if (v == null) Double.NaN else v(v.argmax) }.apply(col(quote(f.name)))
        else col(quote(f.name))
      }
      df.select(kept ++ Seq(prediction.as(pred)) ++ probability.map(_.as($(probabilityCol))): _*)
    }
  }

  override def transformSchema(schema: StructType): StructType = {
    if (!$(isApplymodel)) {
      if ($(isOutPutProb)) schema else StructType(schema.fields.filterNot(_.name == $(probabilityCol)))
    } else {
      val pred = schema.fields.find(_.name == $(predictCol)).map { f =>
        if (classification && $(labels).nonEmpty && f.dataType.isInstanceOf[NumericType]) StructField(f.name, StringType, nullable = true)
        else f
      }
      val probability = probabilityOut(schema).map { f =>
        if (classification && f.dataType == SQLDataTypes.VectorType) StructField(f.name, DoubleType, nullable = false) else f
      }
      StructType(schema.fields.filter(f => $(originalCols).contains(f.name) && f.name != $(predictCol) && f.name != $(probabilityCol))
        ++ pred ++ probability)
    }
  }

  override def copy(extra: ParamMap): ModelPredictor = defaultCopy(extra)
}

object ModelPredictor extends DefaultParamsReadable[ModelPredictor]

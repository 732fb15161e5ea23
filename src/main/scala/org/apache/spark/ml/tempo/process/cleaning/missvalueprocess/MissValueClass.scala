package org.apache.spark.ml.tempo.process.cleaning.missvalueprocess

import com.valdarex.tempo.mine.base.abordable.AbortCheckable
import org.apache.spark.ml.feature.Imputer
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.functions.{col, count, desc, lit, max, min, when}
import org.apache.spark.sql.types.{DoubleType, FloatType, NumericType}
import org.apache.spark.sql.{Column, DataFrame}

/**
  * Missing values (null, and NaN in numeric fields) of each named field, handled by its method
  * (the lists are matched by position): "mean", "median", "mode" (Spark's Imputer for numbers;
  * "mode" is the most frequent value for text too), "max", "min", "custom" (the field's custom
  * value, cast to the field's type), "delete" (the row is dropped); any other method leaves the
  * field as it is. The field types are taken from the data.
  */
class MissValueClass {

  private var filedNames = Array.empty[String]
  private var filedTypes = Array.empty[String]
  private var processMethods = Array.empty[String]
  private var selfValue = Array.empty[String]
  private var soureDf: DataFrame = _
  private var abortCheck: AbortCheckable = _

  def setFiledNames(value: Array[String]): this.type = { filedNames = value; this }
  def setFiledTypes(value: Array[String]): this.type = { filedTypes = value; this }
  def setProcessMethods(value: Array[String]): this.type = { processMethods = value; this }
  def setSelfValue(value: Array[String]): this.type = { selfValue = value; this }
  def setSoureDf(value: DataFrame): this.type = { soureDf = value; this }
  def setAbortCheck(value: AbortCheckable): this.type = { abortCheck = value; this }

  private def missing(df: DataFrame, c: String): Column = df.schema(c).dataType match {
    case DoubleType | FloatType => col(quote(c)).isNull || col(quote(c)).isNaN
    case _ => col(quote(c)).isNull
  }

  def getMissValueProcess(): DataFrame = {
    val fields = filedNames.zip(processMethods).map { case (f, m) => f.trim -> m.trim.toLowerCase }
    var df = soureDf
    def numeric(c: String) = df.schema(c).dataType.isInstanceOf[NumericType]
    val imputed = fields.filter { case (f, m) => Set("mean", "median", "mode")(m) && numeric(f) }
    imputed.groupBy(_._2).foreach { case (strategy, fs) =>
      val cols = fs.map(_._1)
      df = new Imputer().setStrategy(strategy).setInputCols(cols).setOutputCols(cols).fit(df).transform(df)
    }
    fields.zipWithIndex.foreach { case ((f, m), i) =>
      if (abortCheck != null) abortCheck.checkToAbort()
      val c = quote(f)
      def fill(value: Column): Unit = df = df.withColumn(f, when(missing(df, f), value).otherwise(col(c)))
      m match {
        case "mode" if !numeric(f) =>
          val top = df.where(col(c).isNotNull).groupBy(col(c)).agg(count(lit(1)).as("n")).orderBy(desc("n"), col(c)).head(1)
          top.headOption.foreach(r => fill(lit(r.get(0))))
        case "max" | "min" =>
          val v = df.where(!missing(df, f)).agg(if (m == "max") max(c) else min(c)).head().get(0)
          if (v != null) fill(lit(v))
        case "custom" =>
          fill(lit(if (i < selfValue.length) selfValue(i) else "").cast(df.schema(f).dataType))
        case "delete" => df = df.where(!missing(df, f))
        case _ =>
      }
    }
    df
  }
}

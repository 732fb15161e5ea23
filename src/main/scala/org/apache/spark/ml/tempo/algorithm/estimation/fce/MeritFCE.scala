package org.apache.spark.ml.tempo.algorithm.estimation.fce

import org.apache.spark.ml.param.{Param, ParamMap, StringArrayParam}
import org.apache.spark.ml.tempo.algorithm.estimation.{EvaluationParams, MapParam}
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.ml.util._
import org.apache.spark.ml.{Estimator, Model}
import org.apache.spark.sql.functions.{array, col, udf}
import org.apache.spark.sql.types.{DoubleType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Dataset}

trait MeritFCEParams extends EvaluationParams {
  final val factor = new StringArrayParam(this, "factor", "evaluation factors (indicator columns)")
  final val level = new MapParam[Int](this, "level", "factor -> level in the factor hierarchy")
  final val M_method = new Param[String](this, "M_method",
    "composition model: M(∧,∨), M(·,∨), M(∧,⊕) or M(·,⊕) (also 1 to 4)")
  final val operator = new Param[String](this, "operator",
    "result of the evaluation vector: max (grade of maximum membership) or the weighted average of the grade values")
  final val weight = new MapParam[Double](this, "weight", "factor -> weight")
  final val remark = new StringArrayParam(this, "remark", "evaluation grades")
  final val remarkValue = new StringArrayParam(this, "remarkValue", "value of each grade")
  setDefault(factor -> Array.empty[String], level -> Map.empty[String, Int], M_method -> "M(·,⊕)",
    operator -> "weighted", weight -> Map.empty[String, Double], remark -> Array.empty[String],
    remarkValue -> Array.empty[String], predictionCol -> "prediction")

  def setFactor(value: Array[String]): this.type = set(factor, value)
  def setLevel(value: Map[String, Int]): this.type = set(level, value)
  def setM_method(value: String): this.type = set(M_method, value)
  def setOperator(value: String): this.type = set(operator, value)
  def setWeight(value: Map[String, Double]): this.type = set(weight, value)
  def setRemark(value: Array[String]): this.type = set(remark, value)
  def setRemarkValue(value: Array[String]): this.type = set(remarkValue, value)

  def transformSchema(schema: StructType): StructType =
    StructType((schema($(evalObj)) +: StructField($(predictionCol), DoubleType) +: $(remark).map(StructField(_, DoubleType))).toSeq)
}

/**
  * Fuzzy comprehensive evaluation. The value of each factor belongs to the grades (`remark`, with
  * values `remarkValue`) by triangular membership functions centred on the grade values; with the
  * normalized factor weights A and the membership matrix R the evaluation vector is B = A o R under
  * the composition model (`M_method`), normalized to sum 1. The score (`prediction`) is the
  * weighted average of the grade values by B, or with `operator` "max" the value of the grade of
  * maximum membership. Output: the object evaluated, the score and the membership of each grade.
  */
class MeritFCE(override val uid: String) extends Estimator[MeritFCEModel] with MeritFCEParams with DefaultParamsWritable {

  def this() = this(Identifiable.randomUID("MeritFCE"))

  override def fit(dataset: Dataset[_]): MeritFCEModel = {
    transformSchema(dataset.schema)
    copyValues(new MeritFCEModel(uid).setParent(this))
  }

  override def copy(extra: ParamMap): MeritFCE = defaultCopy(extra)
}

object MeritFCE extends DefaultParamsReadable[MeritFCE]

class MeritFCEModel(override val uid: String) extends Model[MeritFCEModel] with MeritFCEParams with DefaultParamsWritable {

  override def transform(dataset: Dataset[_]): DataFrame = {
    val grades = $(remarkValue).map(_.trim.toDouble)
    val order = grades.indices.sortBy(grades(_))
    val total = $(factor).map($(weight)).sum
    val a = $(factor).map($(weight)(_) / total)
    val m = $(M_method).replaceAll("\\s", "").toLowerCase
    val (conjMin, disjMax) = m match {
      case "1" => (true, true)
      case "2" => (false, true)
      case "3" => (true, false)
      case "4" => (false, false)
      case _ => (m.contains("∧") || m.startsWith("min"), m.contains("∨") || m.endsWith("max"))
    }
    val byMax = $(operator).trim.toLowerCase.startsWith("max") || $(operator).contains("最大")
    val evaluate = udf { xs: Seq[Double] =>
      val r = xs.map(MeritFCEModel.membership(_, grades, order))
      val b = grades.indices.map { k =>
        val terms = a.indices.map(j => if (conjMin) math.min(a(j), r(j)(k)) else a(j) * r(j)(k))
        if (disjMax) terms.max else math.min(1.0, terms.sum)
      }
      val s = b.sum
      val bn = if (s > 0) b.map(_ / s) else b
      val score = if (byMax) grades(bn.indices.maxBy(bn)) else bn.indices.map(k => bn(k) * grades(k)).sum
      score +: bn
    }
    val res = evaluate(array($(factor).map(f => col(quote(f)).cast(DoubleType)): _*))
    dataset.toDF().select(col(quote($(evalObj))) +: res(0).as($(predictionCol)) +:
      $(remark).indices.map(k => res(k + 1).as($(remark)(k))): _*)
  }

  override def copy(extra: ParamMap): MeritFCEModel = copyValues(new MeritFCEModel(uid), extra).setParent(parent)
}

object MeritFCEModel extends DefaultParamsReadable[MeritFCEModel] {

  /** Membership of x in each grade: linear between the two nearest grade values, full beyond the ends. */
  def membership(x: Double, grades: Array[Double], order: IndexedSeq[Int]): Array[Double] = {
    val mu = new Array[Double](grades.length)
    val c = order.map(grades)
    if (x <= c.head) mu(order.head) = 1.0
    else if (x >= c.last) mu(order.last) = 1.0
    else {
      val k = c.indices.find(i => x >= c(i) && x < c(i + 1)).get
      mu(order(k)) = (c(k + 1) - x) / (c(k + 1) - c(k))
      mu(order(k + 1)) = 1.0 - mu(order(k))
    }
    mu
  }
}

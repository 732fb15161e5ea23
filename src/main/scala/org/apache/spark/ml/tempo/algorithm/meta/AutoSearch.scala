package org.apache.spark.ml.tempo.algorithm.meta

import org.com.meritdata.tempo.mine.cloud.autobase.AutoBaseXml

import scala.collection.JavaConverters._

/**
  * What the automatic classification and regression share: the parameters each algorithm is tried
  * with. An algorithm's parameters and their defaults are those of `autobase/<type>.xml`; its
  * parameter method is "default" (the defaults), "grid" (each numeric parameter named from its
  * minimum to its maximum by its step) or "list" (each parameter named over its listed values);
  * every combination is tried, the others keep their defaults.
  */
object AutoSearch {

  type ParamSet = (Array[String], Array[Array[String]], Array[Double], Array[Double], Array[Double], Array[String])

  /** Parameter name -> (default, type) of each algorithm of the type, by algorithm name. */
  def algorithms(autoType: String): Map[String, Seq[(String, String, String)]] =
    new AutoBaseXml().tree(autoType).asScala.map { a =>
      val params = a.get("params").asInstanceOf[java.util.List[java.util.Map[String, Object]]].asScala.map { p =>
        (String.valueOf(p.get("name")), String.valueOf(p.get("default")), String.valueOf(p.get("type")))
      }
      String.valueOf(a.get("name")) -> params.toSeq
    }.toMap

  /** The parameter sets to try for algorithm `name` of the type. */
  def candidates(autoType: String, name: String, method: String, set: ParamSet): Seq[Map[String, String]] = {
    val params = algorithms(autoType).getOrElse(name, throw new IllegalArgumentException(s"unknown $autoType algorithm: $name"))
    val defaults = params.map(p => p._1 -> p._2).toMap
    val isInt = params.map(p => p._1 -> (p._3 == "int")).toMap
    val axes: Seq[(String, Seq[String])] =
      if (set == null || method == "default" || set._1 == null) Nil
      else if (method == "grid") set._1.indices.map { i =>
        val integer = isInt.getOrElse(set._1(i), set._6 != null && i < set._6.length && set._6(i).startsWith("int"))
        set._1(i) -> range(set._3(i), set._4(i), set._5(i)).map(v => if (integer) math.round(v).toString else v.toString).distinct
      }
      else set._1.indices.map(i => set._1(i) -> set._2(i).map(_.trim).filter(_.nonEmpty).toSeq)
    axes.foldLeft(Seq(defaults)) { case (acc, (key, values)) =>
      if (values.isEmpty) acc else for (m <- acc; v <- values) yield m + (key -> v)
    }
  }

  /** min, min + step, ... up to max (max itself when the step does not reach it exactly). */
  def range(min: Double, max: Double, step: Double): Seq[Double] =
    if (step <= 0 || max <= min) Seq(min)
    else {
      val n = math.floor((max - min) / step + 1e-9).toInt
      val points = (0 to n).map(i => BigDecimal(min) + BigDecimal(step) * i).map(_.toDouble)
      if (points.last < max - 1e-9) points :+ max else points
    }

  /** Typed access to a parameter set. */
  implicit class Params(p: Map[String, String]) {
    def str(k: String): String = p(k)
    def int(k: String): Int = p(k).trim.toDouble.toInt
    def dbl(k: String): Double = p(k).trim.toDouble
    def bool(k: String): Boolean = p(k).trim.toBoolean
  }
}

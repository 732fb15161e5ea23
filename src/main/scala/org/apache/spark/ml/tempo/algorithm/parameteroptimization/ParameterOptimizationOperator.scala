package org.apache.spark.ml.tempo.algorithm.parameteroptimization

/**
  * Grid search: every combination of the candidates. A parameter without listed values takes
  * `steps(i)` + 1 points from its minimum to its maximum, spread by `scales(i)`: 0 linear, 1 quadratic
  * (dense near the minimum), 2 logarithmic (each step the same factor; ranges reaching 0 or below
  * are shifted to start at 1 for the spacing).
  */
class ParameterOptimizationOperator extends Parameter {

  def grid(space: ParameterSpace, steps: Array[Double], scales: Array[Int]): Seq[Map[String, String]] = {
    val axes = (0 until space.size).map { i =>
      val l = space.listed(i)
      if (l.nonEmpty) l.toSeq
      else {
        val n = if (steps != null && i < steps.length) math.max(steps(i).toInt, 0) else 0
        val scale = if (scales != null && i < scales.length) scales(i) else 0
        val (lo, hi) = (space.min(i), space.max(i))
        (0 to n).map { s =>
          val t = if (n == 0) 0.0 else s.toDouble / n
          val v = scale match {
            case 1 => lo + (hi - lo) * t * t
            case 2 =>
              val shift = if (lo <= 0) 1 - lo else 0.0
              math.exp(math.log(lo + shift) + t * (math.log(hi + shift) - math.log(lo + shift))) - shift
            case _ => lo + (hi - lo) * t
          }
          space.format(i, v)
        }.distinct
      }
    }
    axes.zipWithIndex.foldLeft(Seq(Map[String, String]())) { case (acc, (axis, i)) =>
      for (m <- acc; v <- axis) yield m + (space.names(i) -> v)
    }
  }

  override def run(method: String, names: Array[String], types: Array[String], values: Array[Array[String]],
                   minValues: Array[Double], maxValues: Array[Double], steps: Array[Double], scales: Array[Int],
                   f: Map[String, String] => Double): Map[String, String] = {
    val space = new ParameterSpace(names, types, values, minValues, maxValues)
    grid(space, steps, scales).map(p => (p, f(p))).minBy(_._2)._1
  }
}

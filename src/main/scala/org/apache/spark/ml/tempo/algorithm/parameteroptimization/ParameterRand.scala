package org.apache.spark.ml.tempo.algorithm.parameteroptimization

import scala.util.Random

/**
  * Random search with Hyperband's schedule: for a most `maxIterPerConf` rounds per configuration and
  * reduction factor `eta`, the brackets s = smax..0 (smax = floor(log_eta(maxIterPerConf))) draw
  * ceil((smax + 1) / (s + 1) * eta^s) random configurations each. The sub-process has no smaller
  * budget to be trained with, so each configuration is trained once, fully, and the best of all is kept.
  */
class ParameterRand extends Parameter {

  private var seed = 0L
  private var eta = 3
  private var maxIterPerConf = 9

  def setSeed(value: Long): this.type = { seed = value; this }
  def setEta(value: Int): this.type = { eta = value; this }
  def setMaxIterPerConf(value: Int): this.type = { maxIterPerConf = value; this }

  /** Configurations Hyperband draws, over all brackets. */
  def configurations: Int = {
    require(eta >= 2, s"eta must be at least 2, not $eta")
    val sMax = math.floor(math.log(math.max(maxIterPerConf, 1)) / math.log(eta) + 1e-9).toInt
    (0 to sMax).map(s => math.ceil((sMax + 1).toDouble / (s + 1) * math.pow(eta, s)).toInt).sum
  }

  override def run(method: String, names: Array[String], types: Array[String], values: Array[Array[String]],
                   minValues: Array[Double], maxValues: Array[Double], steps: Array[Double], scales: Array[Int],
                   f: Map[String, String] => Double): Map[String, String] = {
    val space = new ParameterSpace(names, types, values, minValues, maxValues)
    val rnd = new Random(seed)
    val seen = scala.collection.mutable.LinkedHashMap[Map[String, String], Double]()
    (0 until configurations).foreach { _ =>
      val p = space.point(Seq.fill(space.size)(rnd.nextDouble()))
      if (!seen.contains(p)) seen(p) = f(p)
    }
    seen.minBy(_._2)._1
  }
}

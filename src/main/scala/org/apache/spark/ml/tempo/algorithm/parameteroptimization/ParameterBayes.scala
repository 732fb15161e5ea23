package org.apache.spark.ml.tempo.algorithm.parameteroptimization

import breeze.linalg.{DenseMatrix, DenseVector, cholesky}
import org.apache.commons.math3.distribution.NormalDistribution

import scala.util.Random

/**
  * Bayesian optimisation with a Gaussian process: `initNum` random configurations, then `propNum`
  * more, each the candidate (of [[Candidates]] random points) with the largest expected improvement
  * on the smallest error so far. The process runs on the parameters' positions in [0, 1] with a
  * squared-exponential kernel whose length scale best explains the errors seen (marginal likelihood).
  */
class ParameterBayes extends Parameter {

  val Candidates = 500
  val LengthScales = Seq(0.1, 0.2, 0.5, 1.0)
  val Noise = 1e-6

  private var seed = 0L
  private var initNum = 5
  private var propNum = 10

  def setSeed(value: Long): this.type = { seed = value; this }
  def setInitNum(value: Int): this.type = { initNum = value; this }
  def setPropNum(value: Int): this.type = { propNum = value; this }

  private def kernel(a: Array[Double], b: Array[Double], l: Double): Double =
    math.exp(-a.indices.map(i => (a(i) - b(i)) * (a(i) - b(i))).sum / (2 * l * l))

  /** The posterior (mean, standard deviation) at `x` of the process through `xs`, `ys` (standardised). */
  class Posterior(xs: Seq[Array[Double]], ys: Seq[Double], val l: Double) {
    private val n = xs.length
    private val k = DenseMatrix.tabulate(n, n)((i, j) => kernel(xs(i), xs(j), l) + (if (i == j) Noise else 0.0))
    private val chol = cholesky(k)
    private val alpha = solve(DenseVector(ys.toArray))

    /** K^-1 y through the Cholesky factor L (K = L L^T). */
    private def solve(y: DenseVector[Double]): DenseVector[Double] = {
      val z = DenseVector.zeros[Double](n)
      for (i <- 0 until n) z(i) = (y(i) - (0 until i).map(j => chol(i, j) * z(j)).sum) / chol(i, i)
      val x = DenseVector.zeros[Double](n)
      for (i <- (0 until n).reverse) x(i) = (z(i) - (i + 1 until n).map(j => chol(j, i) * x(j)).sum) / chol(i, i)
      x
    }

    def logLikelihood: Double = -0.5 * (DenseVector(ys.toArray) dot alpha) - (0 until n).map(i => math.log(chol(i, i))).sum

    def apply(x: Array[Double]): (Double, Double) = {
      val ks = DenseVector(xs.map(kernel(_, x, l)).toArray)
      val variance = 1 + Noise - (ks dot solve(ks))
      (ks dot alpha, math.sqrt(math.max(variance, 1e-12)))
    }
  }

  override def run(method: String, names: Array[String], types: Array[String], values: Array[Array[String]],
                   minValues: Array[Double], maxValues: Array[Double], steps: Array[Double], scales: Array[Int],
                   f: Map[String, String] => Double): Map[String, String] = {
    val space = new ParameterSpace(names, types, values, minValues, maxValues)
    val rnd = new Random(seed)
    val seen = scala.collection.mutable.LinkedHashMap[Map[String, String], Double]()
    def random() = space.point(Seq.fill(space.size)(rnd.nextDouble()))
    def evaluate(p: Map[String, String]): Unit = if (!seen.contains(p)) seen(p) = f(p)
    (0 until math.max(initNum, 1)).foreach(_ => evaluate(random()))
    val normal = new NormalDistribution()
    (0 until propNum).foreach { _ =>
      val xs = seen.keys.toSeq.map(space.coordinates)
      val raw = seen.values.toSeq
      val mean = raw.sum / raw.size
      val sd = math.sqrt(raw.map(y => (y - mean) * (y - mean)).sum / raw.size)
      val ys = raw.map(y => if (sd > 0) (y - mean) / sd else 0.0)
      val gp = LengthScales.map(l => new Posterior(xs, ys, l)).maxBy(_.logLikelihood)
      val best = ys.min
      val candidates = Seq.fill(Candidates)(random()).filterNot(seen.contains)
      if (candidates.nonEmpty) {
        evaluate(candidates.maxBy { p =>
          val (mu, sigma) = gp(space.coordinates(p))
          val z = (best - mu) / sigma
          (best - mu) * normal.cumulativeProbability(z) + sigma * normal.density(z)
        })
      }
    }
    seen.minBy(_._2)._1
  }
}

package org.apache.spark.ml.tempo.algorithm.classification.l1l2sparseiteration

import org.apache.spark.ml.tempo.algorithm.classification.{ClassifierSupport, Kernels}

import scala.util.Random

/**
  * Core of the L1/L2 sparse iteration learners (classification here, the regression operator
  * uses it with the squared loss): a linear model f(x) = Σ w_j·φ_j(x) + b over the features
  * (linear kernel) or over kernel values K(s_j, x) against basis rows s_j, fitted by proximal
  * gradient descent on (1/n)·Σ loss(f(x_i), y_i) + λ·(|w|₁ + ½|w|²), keeping after each step only
  * the `sparseK` largest |w_j| (sparseK <= 0 keeps all).
  */
object L1L2SparseIteration {

  /** Most basis rows of a kernel model, drawn at random when the data has more. */
  val MaxBasis = 1000

  /** d loss / d f of the logistic loss, y in {-1, 1}; its second derivative is at most 1/4. */
  val logistic: (Double, Double) => Double = (f, y) => -y / (1 + math.exp(y * f))

  /** d loss / d f of ½(f - y)²; second derivative 1. */
  val squared: (Double, Double) => Double = (f, y) => f - y

  def isLinear(kernelType: String): Boolean = kernelType.equalsIgnoreCase("linear")

  /** The basis rows of a kernel model (none for the linear kernel). */
  def basis(x: Array[Array[Double]], kernelType: String, seed: Long = 1L): Array[Array[Double]] =
    if (isLinear(kernelType)) null
    else if (x.length <= MaxBasis) x
    else new Random(seed).shuffle(x.toSeq).take(MaxBasis).toArray

  /** φ(x): the row itself (linear kernel, `basis` null) or its kernel values against the basis. */
  def design(x: Array[Double], basis: Array[Array[Double]], kernelType: String, kernelParam: Double): Array[Double] =
    if (basis == null) x else { val k = Kernels(kernelType, kernelParam); basis.map(k(_, x)) }

  /**
    * @param gradient  d loss / d f
    * @param curvature bound of the loss's second derivative (sets the step: stepSize / (curvature·(mean |φ|² + 1)))
    * @return (w, b)
    */
  def fit(phi: Array[Array[Double]], y: Array[Double], gradient: (Double, Double) => Double, curvature: Double,
          lambda: Double, sparseK: Int, maxIter: Int, stepSize: Double): (Array[Double], Double) = {
    val n = phi.length
    val m = phi.head.length
    val eta = stepSize / (curvature * (phi.map(r => ClassifierSupport.dot(r, r)).sum / n + 1))
    var w = new Array[Double](m)
    var b = 0.0
    var iter = 0
    var moved = Double.MaxValue
    while (iter < maxIter && moved > 1e-6) {
      val g = new Array[Double](m)
      var gb = 0.0
      for (i <- 0 until n) {
        val d = gradient(ClassifierSupport.dot(w, phi(i)) + b, y(i)) / n
        for (j <- 0 until m) g(j) += d * phi(i)(j)
        gb += d
      }
      val next = Array.tabulate(m) { j =>
        val v = w(j) - eta * (g(j) + lambda * w(j))
        math.signum(v) * math.max(math.abs(v) - eta * lambda, 0)
      }
      if (sparseK > 0 && sparseK < m) {
        val keep = next.indices.sortBy(j => -math.abs(next(j))).take(sparseK).toSet
        for (j <- 0 until m if !keep(j)) next(j) = 0
      }
      b -= eta * gb
      moved = next.indices.map(j => math.abs(next(j) - w(j))).foldLeft(eta * math.abs(gb))(math.max)
      w = next
      iter += 1
    }
    (w, b)
  }
}

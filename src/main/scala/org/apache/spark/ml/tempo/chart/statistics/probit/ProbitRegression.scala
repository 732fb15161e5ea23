package org.apache.spark.ml.tempo.chart.statistics.probit

import org.apache.commons.math3.distribution.{ChiSquaredDistribution, NormalDistribution, TDistribution}
import org.apache.spark.ml.feature.VectorAssembler
import org.apache.spark.ml.regression.GeneralizedLinearRegression
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.commons.math3.special.Erf
import org.apache.spark.sql.functions.{col, log, log10, pow, sum, udf}
import org.apache.spark.sql.types.DoubleType
import org.apache.spark.sql.{Column, DataFrame}

/**
  * Probit analysis of dose-response data: the share responding, `responseFrequency` /
  * `totalObserved`, is fitted as Phi(intercept + b . x) of the covariates x (log10 or natural log
  * of them with `transformMethod` "log10" / "ln"), a binomial GLM with probit link weighted by the
  * number observed. [[getProbit]] gives
  *  1. the parameter estimates (parameter, estimate, stdError, z, sig, lowerBound, upperBound: 95 %),
  *  2. Pearson's goodness-of-fit test (test, chiSquare, df, sig),
  *  3. with one covariate, the 95 % fiducial limits of the covariate at each response probability
  *     (probability, estimate, lowerBound, upperBound, in the covariate's own scale), widened by the
  *     heterogeneity factor with t limits when the fit test is significant at 0.15; else null,
  *  4. with one covariate, the probit-transformed responses (x: covariate as fitted, y: probit of the
  *     observed share, for shares strictly between 0 and 1); else null.
  */
class ProbitRegression extends Serializable {

  var covariate: Array[String] = Array.empty[String]
  var responseFrequency: String = _
  var totalObserved: String = _
  var transformMethod: String = "none"

  def setCovariate(value: Array[String]): this.type = { covariate = value; this }

  def setResponseFrequency(value: String): this.type = { responseFrequency = value; this }

  def setTotalObserved(value: String): this.type = { totalObserved = value; this }

  def setTransformMethod(value: String): this.type = { transformMethod = value; this }

  def getProbit(df: DataFrame): (DataFrame, DataFrame, DataFrame, DataFrame) = {
    val spark = df.sparkSession
    import spark.implicits._
    val method = Option(transformMethod).getOrElse("").toLowerCase
    val (transform, back): (Column => Column, Double => Double) =
      if (method.contains("10")) (log10(_), math.pow(10, _))
      else if (method.startsWith("ln") || method.startsWith("log") || method.contains("natural")) (log(_), math.exp)
      else (c => c, x => x)
    val xCols = covariate.indices.map("x" + _).toArray
    val data = new VectorAssembler().setInputCols(xCols).setOutputCol("features").transform(df.select(
      covariate.indices.map(i => transform(col(quote(covariate(i))).cast(DoubleType)).as(xCols(i))) ++
        Seq((col(quote(responseFrequency)).cast(DoubleType) / col(quote(totalObserved)).cast(DoubleType)).as("p"),
          col(quote(totalObserved)).cast(DoubleType).as("n")): _*))
    val model = new GeneralizedLinearRegression().setFamily("binomial").setLink("probit").setFeaturesCol("features")
      .setLabelCol("p").setWeightCol("n").setMaxIter(100).setTol(1e-10).fit(data)
    val s = model.summary
    val normal = new NormalDistribution()
    val z975 = normal.inverseCumulativeProbability(0.975)

    val names = covariate :+ "intercept"
    val est = model.coefficients.toArray :+ model.intercept
    val se = s.coefficientStandardErrors
    val coefEstimate = names.indices.map(i => (names(i), est(i), se(i), s.tValues(i), s.pValues(i),
      est(i) - z975 * se(i), est(i) + z975 * se(i))).toDF("parameter", "estimate", "stdError", "z", "sig", "lowerBound", "upperBound")

    val chi = s.residuals("pearson").select(sum(pow(col("pearsonResiduals"), 2))).head.getDouble(0)
    val dof = s.residualDegreeOfFreedom
    val chiSig = if (dof > 0) 1.0 - new ChiSquaredDistribution(dof).cumulativeProbability(chi) else Double.NaN
    val chiSquare = Seq(("Pearson goodness-of-fit", chi, dof.toDouble, chiSig)).toDF("test", "chiSquare", "df", "sig")

    if (covariate.length != 1) return (coefEstimate, chiSquare, null, null)
    val (a, b) = (model.intercept, model.coefficients(0))
    // Information matrix of (intercept, slope): sums of w, w x, w x^2 with w = n phi(eta)^2 / (mu (1 - mu)).
    val (s0, s1, s2) = data.select("x0", "n").as[(Double, Double)].rdd.map { case (x, n) =>
      val eta = a + b * x
      val mu = ProbitRegression.cdf(eta)
      val w = n * math.pow(ProbitRegression.pdf(eta), 2) / (mu * (1 - mu))
      (w, w * x, w * x * x)
    }.reduce((u, v) => (u._1 + v._1, u._2 + v._2, u._3 + v._3))
    val heterogeneous = chiSig < 0.15
    val h = if (heterogeneous) chi / dof else 1.0
    val q = if (heterogeneous) new TDistribution(dof).inverseCumulativeProbability(0.975) else z975
    val det = s0 * s2 - s1 * s1
    val (va, vb, cab) = (h * s2 / det, h * s0 / det, -h * s1 / det)
    val g = q * q * vb / (b * b)
    val probabilities = ((1 to 9) ++ (10 to 90 by 5) ++ (91 to 99)).map(_ / 100.0)
    val confidenceLimits = probabilities.map { p =>
      val m = (normal.inverseCumulativeProbability(p) - a) / b
      val centre = m + g / (1 - g) * (m + cab / vb)
      val half = if (g < 1) q / (math.abs(b) * (1 - g)) * math.sqrt(va + 2 * m * cab + m * m * vb - g * (va - cab * cab / vb))
      else Double.NaN
      (p, back(m), back(centre - half), back(centre + half))
    }.toDF("probability", "estimate", "lowerBound", "upperBound")

    val probit = udf((p: Double) => math.sqrt(2) * Erf.erfInv(2 * p - 1))
    val transformed = data.where(col("p") > 0 && col("p") < 1).select(col("x0").as("x"), probit(col("p")).as("y"))
    (coefEstimate, chiSquare, confidenceLimits, transformed)
  }
}

object ProbitRegression {
  def cdf(x: Double): Double = 0.5 * Erf.erfc(-x / math.sqrt(2))

  def pdf(x: Double): Double = math.exp(-x * x / 2) / math.sqrt(2 * math.Pi)
}

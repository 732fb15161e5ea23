/*
 * Fits a one-variable polynomial of a chosen degree by ordinary least squares, evaluates it and
 * renders it as text. fit, predict and getExpre all use one coefficient layout with the constant
 * term last, so fit's output feeds straight into the other two.
 */
package com.valdarex.tempo.chart.algorithm.fitting

import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression
import com.valdarex.tempo.chart.algorithm.fitter.exception.UnivariateFitterException

object PolynomialRegression {

  /**
    * 一元多项式回归：
    * f(x) = b0 + b1*x + b2*x^2 + ... + bk*x^k
    *
    * @param dgree 阶数
    * @return 各项的系数，结构为：Array(b1,b2,...,bk,b0)
    */
  def fit(x: Array[Double], y: Array[Double], xName: String, yName: String, dgree: Int): Array[Double] = {

    // The row for x is [x, x^2, ..., x^dgree]; for example, dgree 2 and x 3 give [3.0, 9.0]. The
    // constant term comes from the library intercept instead.
    val polynomialX = x.map(v => Array.tabulate(dgree)(f => math.pow(v, f + 1)))
    val n = x.length
    val arr = Array.tabulate(n)(f => y(f) +: polynomialX(f))
    FitterUtils.validateSampleData(polynomialX, y)
    var params: Array[Double] = null
    val regression = new OLSMultipleLinearRegression
    regression.setNoIntercept(false) //包含常数项
    regression.newSampleData(y, polynomialX)
    try {
      params = regression.estimateRegressionParameters
    }
    catch {
      case ex: Exception => throw new UnivariateFitterException("该数据集不适合多项式函数")
    }

    // The library returns [b0, b1, ..., bk]; moving b0 to the end gives [b1, ..., bk, b0].
    val coefficients = params.tail :+ params.head
    coefficients
  }

  /**
    * 一元多项式预测：
    * f(x) = b0 + b1*x + b2*x^2 + ... + bk*x^k
    *
    * @param coefficients 各项系数，结构为：Array(b1,b2,...,bk,b0)
    */
  def predict(x: Array[Double], coefficients: Array[Double]): Array[Double] = {
    val intercept = coefficients.last
    val coeff = coefficients.init
    val n = coeff.length
    val preData = x.map { v =>
      var result: Double = 0.0
      (0 until n).foreach { i =>
        result += math.pow(v, i + 1) * coeff(i)
      }
      result + intercept
    }
    preData
  }

  /**
    * 获取拟合的多项式函数表达式
    *
    * @param xName        自变量名称（X）
    * @param yName        因变量名称（Y）
    * @param coefficients 系数
    * @return 函数表达式
    */
  def getExpre(xName: String, yName: String, coefficients: Array[Double]): String = {
    val intercept = coefficients.last
    val coeff = coefficients.init
    val n = coeff.length
    var expre = ""
    var str1 = " + "
    for (i <- 0 until n) {
      // Zero-valued terms are skipped, but the constant is always printed.
      if (coeff(i) != 0) {
        val value = FitterUtils.cutOut(coeff(i))
        expre = expre + (value + "*" + xName + "^" + (i + 1) + str1)
      }
    }
    val funExpre = yName + " = " + expre + FitterUtils.cutOut(intercept)
    // A negative coefficient or constant written after " + " leaves "+ -", which becomes a single
    // minus sign.
    funExpre.replace("+ -", "- ")
  }

}

/*
 * Fits y = a*ln(x) + b by ordinary least squares and returns the coefficients as [a, b]. Any
 * non-positive x is rejected before fitting, and a solver failure is rethrown as
 * UnivariateFitterException.
 */
package com.valdarex.tempo.chart.algorithm.fitting

import com.valdarex.tempo.chart.algorithm.fitter.exception.UnivariateFitterException
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression

class LogRegression {

  /**
   * 对数回归拟合
   * y=a*ln(x)+b
   */
  def fit(x: Array[Double], y: Array[Double], xName: String, yName: String): Array[Double] = {
    val n = x.length
    //自变量值必须全部大于0
    val flag = FitterUtils.checkValuesPositive(x)
    if (!flag) {
      throw new UnivariateFitterException("对数曲线拟合要求自变量值全部大于0！")
    }
    var params: Array[Double] = null
    val regression = new OLSMultipleLinearRegression
    val features = x.map(t => Array(1.0, math.log(t)))
    // Each feature row already holds the constant column [1, ln x], so the library's own intercept
    // is off. Leaving it on would add a second constant column and make the design singular.
    regression.setNoIntercept(true)
    FitterUtils.validateSampleData(features, y)
    regression.newSampleData(y, features)
    try {
      //参数向量的结构[b,a]
      params = regression.estimateRegressionParameters
    } catch {
      case r: Exception => {
        throw new UnivariateFitterException("该数据集不适合线性拟合！")
      }
    }

    //系数向量的结构[a,b]
    val coefficients = params.tail :+ params.head
    coefficients
  }
}

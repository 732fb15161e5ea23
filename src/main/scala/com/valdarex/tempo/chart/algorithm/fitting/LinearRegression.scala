/*
 * Fits a straight line to paired x and y values by ordinary least squares, using a constant 1.0
 * column for the intercept, and returns the slope followed by the intercept.
 */
package com.valdarex.tempo.chart.algorithm.fitting

import com.valdarex.tempo.chart.algorithm.fitter.exception.UnivariateFitterException
import org.apache.commons.math3.stat.regression.OLSMultipleLinearRegression

class LinearRegression {

  def fit(x: Array[Double],y: Array[Double],xName:String,yName:String): Array[Double] = {

    val n = x.length

    var params : Array[Double] = null

    val regression = new OLSMultipleLinearRegression
    val features = x.map(t => {
      Array(1.0,t)
    })

    // the intercept is modelled by the constant 1.0 column of the features
    regression.setNoIntercept(true)
    // Each feature row has two columns, so fewer than three points throws.
    FitterUtils.validateSampleData(features,y)
    regression.newSampleData(y, features)

    try{
      params = regression.estimateRegressionParameters
    }catch {
      case e : Exception => throw new UnivariateFitterException("该数据集不适合线性拟合！")
    }
    // Parameters come back as intercept then slope, so [2.0, 3.0] becomes [3.0, 2.0].
    val coefficients = params.tail :+ params.head
    coefficients
  }

}

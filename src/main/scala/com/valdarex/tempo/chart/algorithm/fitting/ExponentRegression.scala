/*
 * Fits the curve y = a·exp(b·x) + k to paired x/y arrays by least squares using the BOBYQA
 * optimizer. fitModel fixes the choices and delegates to fitModelWithBOBYQA, whose objective
 * builds a throwaway ExponentRegression for each trial parameter array and scores it with sse.
 * Parameters are always ordered a, b, k, both in the fitted instance and in predict.
 */
package com.valdarex.tempo.chart.algorithm.fitting

import com.valdarex.tempo.chart.algorithm.fitter.exception.UnivariateFitterException
import org.apache.commons.math3.analysis.MultivariateFunction
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.BOBYQAOptimizer
import org.apache.commons.math3.optim.{InitialGuess, MaxEval, MaxIter, SimpleBounds}
/**
 * @Description: 指数函数拟合
 */
object ExponentRegression {
  /**
   * 拟合
   */
  def fitModel(originx:Array[Double],originy:Array[Double]):ExponentRegression={
    val modelType="additive"
    val method= "BOBYQA"
    // Model type and method are fixed here, so only the BOBYQA branch can run.
    method match {
      case "BOBYQA"=>fitModelWithBOBYQA(originx,originy,modelType)
      case _=>throw new UnsupportedOperationException("Currently only supports 'BOBYQA'")
    }
  }
  /**
   * 根据优化算法来拟合轨迹获得参数
   */
  def fitModelWithBOBYQA(originx:Array[Double],originy:Array[Double],modelType:String):ExponentRegression={
    var params:Array[Double]=null
    if(originx.length>1){
      // All three parameters start at the log of the absolute mean of x; for x = 1, 2, 3 that is
      // log 2 ≈ 0.693.
      val initPoint=math.log(math.abs(originx.sum/originx.length))
      // Seven interpolation points is 2n+1 for the three parameters.
      val optimizer=new BOBYQAOptimizer(7)
      val objectiveFunction = new ObjectiveFunction( new MultivariateFunction() {
        def value(params: Array[Double]): Double = {
          new ExponentRegression(modelType, params).sse(originx, originy)
        }
      })
      // 设定初始值
      val initGuess = new InitialGuess(Array[Double](initPoint, initPoint, initPoint))
      val maxIter = new MaxIter(50000)
      val maxEval = new MaxEval(50000)
      val goal = GoalType.MINIMIZE
      // The bounds span the whole Double range, so the search is effectively unbounded.
      val bounds = new SimpleBounds(Array[Double](Double.MinValue,Double.MinValue,Double.MinValue), Array[Double](Double.MaxValue,Double.MaxValue,Double.MaxValue))
      var optimal:org.apache.commons.math3.optim.PointValuePair=null
      try{
        optimal = optimizer.optimize(objectiveFunction, goal, bounds, initGuess, maxIter, maxEval)
      }catch {
        // Any optimizer failure is reported as the data not suiting an exponential curve.
        case ex:Exception=>throw new UnivariateFitterException("该数据集不适合指数函数")
      }
      params=optimal.getPoint
    }else{
      // With a single point, a = 0 and b = 0 leave a flat line at that point's y value.
      params=Array[Double](0,0,originy.head)
    }
    new ExponentRegression(modelType, params)
  }

  /**
   * 根据拟合参数生成点集
   */
  def predict(originx:Array[Double],params:Array[Double]):Array[Double]={
    val a=params(0)
    val b=params(1)
    val k=params(2)
    val preData=originx.toArray.map(x=>a*math.exp(x*b)+k)
    preData
  }

}

class ExponentRegression(val modelType:String,val params:Array[Double]) {
  // modelType must match "additive" or "multiplicative", ignoring case.
  if ((!modelType.equalsIgnoreCase("additive")) && (!modelType.equalsIgnoreCase("multiplicative"))) throw new IllegalArgumentException("Invalid model type: " + modelType)
  val additive: Boolean = modelType.equalsIgnoreCase("additive")
  /**
   * 获得参数
   */
  def getParams:Array[Double]=params

  /**
   * 计算残差平方和
   */
  def sse(originx:Array[Double],originy:Array[Double]): Double ={
    val a=params(0)
    val b=params(1)
    val k=params(2)
    val n=originx.size
    // For params (1, 0, 0), x = [0] and y = [3], the prediction is 1, the residual 2, and the sum
    // 4.
    val y=originx.toArray.map(x=>a*math.exp(b*x)+k)
    var error = 0.0
    var sqrErrors = 0.0
    for(i<-0 until n){
      error=originy(i)-y(i)
      sqrErrors+=error*error
    }
    sqrErrors
  }
}

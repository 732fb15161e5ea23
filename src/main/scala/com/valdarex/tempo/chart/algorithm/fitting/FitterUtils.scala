package com.valdarex.tempo.chart.algorithm.fitting

import java.util

import com.valdarex.tempo.chart.algorithm.fitter.exception.UnivariateFitterException
import weka.core.{Attribute, DenseInstance, Instances}

import scala.collection.mutable.ArrayBuffer

object FitterUtils {
  /**
    * check that no value is negative
    *
    * @param values collection of double value
    */
  def checkValuesPositive(values: Array[Double]): Boolean = {
    val len = values.length
    var i = -1
    var flag = true
    // An empty array yields true, zero counts as non-negative, and the loop stops at the first
    // negative value.
    while (i < len - 1 && flag) {
      i += 1
      if (values(i) < 0) {
        flag = false
      }
    }
    flag
  }

  /**
    * create weka instances for predicting
    *
    * @param arr array of value
    */
  def createWekaInstances(arr: Array[Array[Double]], colNameArr: Array[String] ): Instances ={
    val colName = colNameArr
    val colNums = colName.length
    val atts = new util.ArrayList[Attribute]
    val instance = new DenseInstance(colNums)
    //设置列名，以字段下标为列名
    for (j <- 0 until colNums) {
      // Attributes are named by column index ("0", "1", ...), so every row must have no more
      // values than colNameArr has names.
      atts.add(new Attribute(j + ""))
    }
    val instances = new Instances("FEATURES1", atts, 0)
    //封装instance
    for (vec <- arr) {
      for (n <- 0 until vec.length)
        instance.setValue(atts.get(n), vec(n))
      instances.add(instance)
    }
    instances
  }

  /**
    * Round the input value，保留六位小数
    *
    * @param value input value
    * @return new value
    */
  def cutOut(value: Double): Double = {
    // Magnitudes between 1e-6 and 1e6 keep six decimals. Others go through scientific form, e.g.
    // 1234567.891 -> 1.234568E+06 -> 1234568.0. Zero takes the scientific branch and stays 0.0.
    if (!(Math.abs(value) < 0.000001) && !(Math.abs(value) > 1000000))
      "%1.6f".format(value).toDouble
    else
      "%1.6E".format(value).toDouble
  }

  /**
    * 数据预处理，剔除空值数据
    * @param xs x values
    * @param ys y values
    * @return the x and y values that were kept
    */
  def dropNull(xs : Array[Double],ys : Array[Double]) ={

    // 去除y值为空的数据
    val purYsWithIndex : Array[(Double,Int)] = ys.zipWithIndex.filter({
      case (y, index) => !y.isNaN
    })

    val purYs: Array[Double] = purYsWithIndex.map({
      case (y, index) => y
    })
    val notNullIndex: Array[Int] =  purYsWithIndex.map({
      case (y, index) => index
    })

    // 去除x数组中y值为空的数据
    val buffer = new ArrayBuffer[Double]()
    // xs is read at the kept y indices, so xs must be at least as long as ys.
    notNullIndex.foreach((ind : Int) =>{
      buffer.append(xs(ind))
    })
    val purXs = buffer.toArray
    PurData(purXs,purYs)
  }

  def validateSampleData(x: Array[Array[Double]], y: Array[Double]) = {

    if (null == x || null == y) {
      throw new UnivariateFitterException("数据为空")
    }
    if (x.length != y.length) {
      throw new UnivariateFitterException("数据维度不匹配")
    }
    if (x.length == 0) {
      throw new UnivariateFitterException("数据不存在")
    }
    // This needs at least one more row than x has columns, so LinearRegression's two-column
    // features need three or more points.
    if (x(0).length + 1 > x.length) {
      throw new UnivariateFitterException("数据量太少无法拟合")
    }
  }

}

case class PurData(xData : Array[Double],yData : Array[Double])

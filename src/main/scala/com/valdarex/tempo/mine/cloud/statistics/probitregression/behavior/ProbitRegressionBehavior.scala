/*
 * Checks and fits a probit regression on a Spark DataFrame, then turns the fitted output into
 * chart data. execute reads the dataset from the "exa" port and rejects any constant input column.
 * It then runs ProbitRegression, keeps its four result frames in result, and passes the input on
 * to the "graph" and "exa" ports. generateGraphInsight reads result, so execute must run first on
 * the same instance; it thins the transformed-response points onto a 100 by 100 grid when there
 * are more than 10000.
 */
package com.valdarex.tempo.mine.cloud.statistics.probitregression.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.algorithm.ValueException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.statistics.probitregression.ProbitRegressionInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, MineGraphDataSet}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import org.apache.spark.ml.tempo.chart.statistics.probit.ProbitRegression
import org.apache.spark.sql.{DataFrame, Row, SparkSession}

/**
  * probit算子
  */
class ProbitRegressionBehavior extends AutoBehavior {
  /**
   * In order: coefficient estimates, chi-square and significance, confidence limits and
   * transformed responses. It stays null until execute has run.
   */
  var result: (DataFrame, DataFrame, DataFrame, DataFrame) = _

  def execute(execution: Execution): Unit = {
    println("Run " + this.getClass.getName)
    // 获取输入的数据集
    val mDset = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    if (null == mDset) {
      throw new MineException("the value of exa port is null")
    }
    val df: DataFrame = mDset.getData.asInstanceOf[DataFrame]
    //协变量
    val covariate = this.getString("covariate").split(" --> ")
    //响应频数
    val responseFrequency = this.getString("responseFrequency")
    //总观测数
    val totalObserved = this.getString("totalObserved")
    //转换方法
    val transformMethod = this.getString("transformMethod")
    //所有字段检查方差
    val allCols = (covariate.mkString(" --> ") + " --> " + totalObserved + " --> " + responseFrequency).split(" --> ")
    /*-------------计算连续性变量方差，不能为0------------*/
    Array.tabulate(allCols.length)(f => {
      val col = allCols(f)
      val xArr = df.select(allCols(f)).rdd.map {
        _.get(0).toString.toDouble
      }
      // A column whose max equals its min, for example all 1.0, has zero variance and stops the
      // run with ALG-V005 naming that column.
      if (xArr.max() == xArr.min()) {
        val ex = new ValueException("", "ALG-V005")
        ex.putCustomMessage("colName", col)
        throw ex
      }
    })
    /*-------------end-----------------*/
    //模型
    val model = new ProbitRegression()
      .setCovariate(covariate)
      .setResponseFrequency(responseFrequency)
      .setTotalObserved(totalObserved)
      .setTransformMethod(transformMethod)
    // The frames are kept for generateGraphInsight rather than sent to a port.
    result = model.getProbit(df)

    mDset.setData(df)
    // Both output ports carry the unchanged input frame; the graph port wraps it in a
    // MineGraphDataSet.
    val graphDset = new MineGraphDataSet
    graphDset.setData(mDset.getData)
    this.setOutPortValue("graph", graphDset)
    this.setOutPortValue("exa", mDset) //输出端口赋值
  }

  override def generateGraphInsight(execution: Execution, port: String): ProbitRegressionInsightData = {
    //生成页面对应的实体信息，并将数据保存在实体中
    val insightData = new ProbitRegressionInsightData(port)
    // Stops a call made before execute has filled result.
    if (null == result) {
      throw new MineException("the value of exa port is null")
    }
    val coefEstimate: DataFrame = result._1
    val countAndErrorDf = result._2
    val confidenceLimit: DataFrame = result._3
    val probitTransResponse: DataFrame = result._4

    //设置模型参数评估数据
    insightData.setCoefEstimate(MineBaseUtil.convertDfToJavaList(coefEstimate, coefEstimate.count().toInt, true))
    //卡方和显著性
    insightData.setCountAndErrorDf(MineBaseUtil.convertDfToJavaList(countAndErrorDf, 100, true))
    //置信区间
    if (null != confidenceLimit) {
      // When confidenceLimit or probitTransResponse is null, its field on insightData is left
      // unset.
      insightData.setConfidenceLimit(MineBaseUtil.convertDfToJavaList(confidenceLimit, confidenceLimit.count().toInt, true))
    }
    //原始数据和预测数据
    if (null != probitTransResponse) {
      var maxValX: Double = Double.MinValue
      var minValX: Double = Double.MaxValue
      var maxValY: Double = Double.MinValue
      var minValY: Double = Double.MaxValue
      var total: Int = 0
      val xs = (0 until probitTransResponse.schema.length).toArray
      // A single reduce finds each column's max, min and count. For example, rows (1,5) and (3,2)
      // give column 0 as (3.0,1.0,1) and column 1 as (5.0,2.0,2), so total is 2. An empty frame
      // makes reduce throw.
      val rowValue: Row = probitTransResponse.rdd.map(rowV => {
        Row.fromSeq(xs.map(x => {
          // Each cell becomes (value, value, 1) so the reduce can fold it into a running
          // max, min and count; non-numeric cells count as 0.0.
          val res: (Double, Double, Int) = rowV.get(x) match {
            case i: Double => (i, i, 1)
            case i: Int => (i.toDouble, i.toDouble, 1)
            case i: Long => (i.toDouble, i.toDouble, 1)
            case i: Float => (i.toDouble, i.toDouble, 1)
            case _ => (0.0, 0.0, 1)
          }
          res
        }))
      }).reduce((r1, r2) => {
        Row.fromSeq(xs.map(x => {
          val r1Value = r1.getAs[Tuple3[Double, Double, Int]](x)
          val r2Value = r2.getAs[Tuple3[Double, Double, Int]](x)
          // Both r2's max and r2's min are used, so partial results from other partitions merge
          // correctly.
          val vNext: Double = r2Value._1
          val vNowMax: Double = r1Value._1
          val vNowMin: Double = r1Value._2
          var vNowTotal: Int = r1Value._3
          // Only column 1 carries the point count: each merge adds the right side's count to the left side's count,
          // and every other column keeps the left count unchanged.
          if (x == 1) {
            vNowTotal = r1Value._3 + r2Value._3
          }
          (Math.max(vNowMax, vNext), Math.min(vNowMin, r2Value._2), vNowTotal)
        }))
      })
      //根据最大值和最小值来进行分组
      val tupleValueX: (Double, Double, Int) = rowValue.getAs[Tuple3[Double, Double, Int]](0)
      val tupleValueY: (Double, Double, Int) = rowValue.getAs[Tuple3[Double, Double, Int]](1)

      //如果点数量超过10000，则采用xy最大值最小值进行分组，最大分组数量为10000
      val contsCOund: Int = 100
      // Column 0 gives the x range; column 1 gives the y range and the point count.
      maxValX = tupleValueX._1
      minValX = tupleValueX._2
      maxValY = tupleValueY._1
      minValY = tupleValueY._2
      total = tupleValueY._3

      println("total=" + total + "probitTransResponse.count().toInt=" + probitTransResponse.count().toInt)
      var dfFiltered: DataFrame = probitTransResponse
      //利用xy轴最大值和最小值来进行分组
      if (total > contsCOund * contsCOund) {
        // Each axis is cut into 100 equal steps. For example, x from 0 to 10 gives xStep 0.1, so
        // x=3.47 snaps down to about 3.4.
        val xStep = (maxValX - minValX) / contsCOund
        val yStep = (maxValY - minValY) / contsCOund
        // The set drops points that land in the same grid cell, but only within one partition, so
        // a cell can still appear once per partition.
        val resRdd = probitTransResponse.rdd.mapPartitions(x => {
          //使用set去除分组后重复的点
          val listTemp: scala.collection.mutable.Set[Row] = scala.collection.mutable.Set[Row]()
          while (x.hasNext) {
            val rowNext: Row = x.next()
            val xval: Double = rowNext.get(0).asInstanceOf[Double]
            val yval: Double = rowNext.get(1).asInstanceOf[Double]
            val resX: Double = ((xval - minValX) / xStep).toLong * xStep + minValX
            val resY: Double = ((yval - minValY) / yStep).toLong * yStep + minValY
            listTemp += Row.fromSeq(Seq(resX, resY))
          }
          listTemp.toSeq.iterator
        })
        // Reuses the active session to rebuild a frame with the input schema; show() prints the
        // thinned points.
        val spark: SparkSession = SparkSession.builder().getOrCreate()
        dfFiltered = spark.createDataFrame(resRdd, probitTransResponse.schema)
        dfFiltered.show()
      }
      // With 10000 or fewer points the frame is passed on unthinned.
      insightData.setProbitTransResponse(MineBaseUtil.convertDfToJavaList(dfFiltered, dfFiltered.count().toInt, true))
    }
    return insightData
  }
}

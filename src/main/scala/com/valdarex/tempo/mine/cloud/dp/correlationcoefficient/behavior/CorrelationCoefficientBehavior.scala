/*
 * Reads a dataset from port "exa" and computes a correlation matrix over the comma-separated
 * columns in "filedNames", using the configured method. The matrix is kept in a field that
 * generateGraphInsight reads later, so execute must run first. Outputs are the input unchanged on
 * "exa", the same data as graph data on "graph", and a long table on "out" with one row per
 * unordered column pair.
 */
package com.valdarex.tempo.mine.cloud.dp.correlationcoefficient.behavior

import java.util

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.algorithm.ValueException
import com.valdarex.tempo.mine.cloud.dp.correlationcoefficient.CorCoeInsightData
import com.valdarex.tempo.mine.operator._
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, MineGraphDataSet}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import org.apache.spark.ml.tempo.chart.statistics.correlationcoefficient.CorrelationCoefficient
import org.apache.spark.mllib.linalg.Matrix
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, Row}

class CorrelationCoefficientBehavior extends AutoBehavior {

  /**
   * Shared between the two methods; it stays null until execute has computed it.
   */
  var corCoefMatrix:Matrix = null

  /** Operator execute */
  def execute(execution: Execution): Unit = {
    val mDset = this.getPortValue[MineDataSet]("exa")
    var filedNameArr = this.getString("filedNames").split(",")
    val method = this.getString("method")
    val correlationCoefficient = new CorrelationCoefficient()
    var df:DataFrame = null
    if (mDset != null) {

       df = mDset.getData().asInstanceOf[DataFrame]
      correlationCoefficient.setAbortCheck(this)
      corCoefMatrix = correlationCoefficient.getCorrelationCoefficient(df, filedNameArr, method)
    }
    val graphDset = new MineGraphDataSet
    // Null input throws ALG-E121 before any output port is set.
    if(mDset==null){
      val e = new MineException
      e.setCode("ALG-E121")
      throw e
    }
    graphDset.setData(mDset.getData())
    this.setOutPortValue("graph",graphDset)
    this.setOutPortValue("exa", mDset)
    val oriDf = mDset.getData().asInstanceOf[DataFrame]
    //build schema
    val fields= Array(StructField("column1",StringType,true),
      StructField("column2", StringType,true),
      StructField("coeffients", DoubleType, true)
    )
    val schema = StructType(fields)
    //build rdd
    var corrDf= Seq[Seq[Any]]()
    for( i <- 0 until corCoefMatrix.numRows ){
      // Starting j at i+1 keeps only the upper triangle, dropping self-correlations and mirrored
      // duplicates; names a,b,c give rows (a,b), (a,c), (b,c).
      for( j <- i+1 until corCoefMatrix.numCols){
        corrDf=corrDf.:+(Seq(filedNameArr(i),filedNameArr(j),corCoefMatrix.apply(i, j)))
      }
    }
    // The pair list is built on the driver and then distributed to form the result DataFrame.
    val rdd=oriDf.sparkSession.sparkContext.parallelize(corrDf).map(Row.fromSeq(_))
    //generate Dataframe
    val statsDf=oriDf.sparkSession.createDataFrame(rdd,schema)
    //generate meta
    val meta = new Meta
    val role = "regular"
    // Attribute indexes 0 to 2 follow the schema field order.
    var attribute = new Attribute("column1", "column1", "STRING", role, 0)
    meta.addAttribute(attribute)
    attribute = new Attribute("column2", "column2", "STRING", role, 1)
    meta.addAttribute(attribute)
    attribute = new Attribute("coeffients", "coeffients", "DOUBLE", role, 2)
    meta.addAttribute(attribute)
    //generate dataset
    val dataSet=new MineDataSet
    dataSet.setMeta(meta)
    dataSet.setData(statsDf)
    this.setOutPortValue("out", dataSet)
  }

  /** Generate insight graph */
  override def generateGraphInsight(execution: Execution, port: String) = {
    val insightData = new CorCoeInsightData(port)
    var corCoefMatrixArray = new util.ArrayList[util.ArrayList[java.lang.Double]]()
    var matrixActureSize = 0
    corCoefMatrix.rowIter.foreach(x => {
      matrixActureSize += 1
      val rowArrayList = new util.ArrayList[java.lang.Double]
      x.toArray.foreach(y => {
        // A single NaN coefficient aborts the insight with ALG-V008.
        if (y.toString.equals("NaN")) {
          throw new ValueException("", "ALG-V008")
        }
        // Each row keeps at most 400 values, yet matrixActureSize counts every row; with 500
        // columns the grid is 400 by 400 while the size reads 500.
        if (rowArrayList.size() < 400) {
          rowArrayList.add(y)
        }
      })
      if (corCoefMatrixArray.size() < 400) {
        corCoefMatrixArray.add(rowArrayList)
      }
    })
    insightData.setMatrixActureSize(matrixActureSize)
    insightData.setCorCoefMatrixArray(corCoefMatrixArray)
    var filedNames = new util.ArrayList[String]()
    // Names are read again from the parameter and capped at 400 so they match the trimmed grid.
    this.getString("filedNames").split(",").foreach(x => {
      if (filedNames.size() < 400) {
        filedNames.add(x)
      }
    })
    insightData.setFiledNames(filedNames)
    insightData.setBeginColor(this.getString("beginColor"))
    insightData.setEndColor(this.getString("endColor"))
    insightData
  }
}

/*
 * Runs an SVD step over chosen columns of the data set on the exa port, then publishes both the
 * fitted pipeline and the transformed data. doExecute fits a two-stage pipeline and stores an
 * input preview and a weight table in fields. It also replaces the data set's data and meta in
 * place. The insight methods read those fields and the exa output, so they rely on doExecute
 * having run first.
 */
package com.valdarex.tempo.mine.cloud.dp.svd.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.svd.SVDInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.commons.CommonsBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import org.apache.spark.ml.tempo.model.apply.ModelPredictor
import org.apache.spark.ml.tempo.process.cleaning.svd.{SVD, SVDModel}
import org.apache.spark.ml.{Pipeline, PipelineStage}
import org.apache.spark.mllib.linalg.DenseMatrix
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions

class SVDBehavior extends CommonsBehavior {

  /**
   * Set by doExecute before the data set is overwritten, so generateNodeInsight can show the input
   * next to the output.
   */
  var inputData = new util.ArrayList[util.ArrayList[String]]()
  /**
   * Filled by doExecute from getWeight and empty until then; generateModelInsight reports it only
   * for ports of type model.
   */
  var weight = Array[Array[String]]()

  // Builds the weight table of at most 200 rows and 100 columns, each row led by its column name;
  // truncated rows and columns are marked with "..."
  def getWeight(arr: Array[String], svd: SVDModel): Array[Array[String]] = {
    val pc: DenseMatrix = svd.v
    val row = math.min(arr.length, 200)
    val col = math.min(pc.numCols, 100)
    val resArr = Array.fill(row, col)("")
    val resArray = Array.tabulate(row) { m =>
      var tmpArr = resArr(m)
      // Writes into tmpArr, which is row m of resArr, and pairs row m of v with the column name
      // arr(m); with 3 names and 2 columns of v, each row is name, v(m,0), v(m,1).
      Array.tabulate(col)(n => tmpArr(n) = pc(m, n).toString())
      if (pc.numCols > 100) tmpArr = tmpArr :+ "..."
      arr(m) +: tmpArr
    }
    // The marker row copies the width of the first row, so it lines up whether or not a trailing
    // "..." column was added.
    if (arr.length > 200) resArray :+ Array.fill(resArray(0).length)("...") else resArray
  }

  def doExecute(execution: Execution): Unit = {
    println("Run " + getClass.getName)
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) throw new MineException("the value of exa port    is null")
    inputData = MineBaseUtil.convertDfToJavaList(mDset.getData, 10, true)
    val df = mDset.getData
    // The map values are the column names, and their order sets the row order of the weight table.
    val cols = JavaConversions.mapAsScalaMap(getMap[String, String]("cols")).toArray.map(_._2)

    val svd = new SVD("SVD")
      .setInPutCol(cols)
      .setOutPutCol(MineBaseUtil.verifyCol("SVD_Vector", df))
      .setK(getInt("k"))

    val predictor = new ModelPredictor("predictor")
    predictor.setOriginalCols(df.columns)
      .setPredictCol(svd.getOutputCol)
      .setModelType("regression")
      .setisApplymodel(false)

    val pipeline = new Pipeline()
      .setStages(Array[PipelineStage](svd, predictor))
    val model = pipeline.fit(df)

    val resDf = model.transform(df)

    // The cast relies on the SVD stage being first in setStages.
    val svdModel = model.stages(0).asInstanceOf[SVDModel]
    weight = getWeight(cols, svdModel)

    val addAttribute = updateMeta(getInt("k"), svd.getOutputCol)

    val nodeTypeId = getNode.getNodeType
    setOutPortValue("model", new Model(nodeTypeId, model))
    // Changes the incoming data set object itself and then publishes that same object on exa.
    mDset.setData(resDf)
    mDset.getMeta.addAttributeWithIndex(addAttribute)
    setOutPortValue("exa", mDset)
  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new SVDInsightData(port)
    if (getOutPortObjByCode(port).getType == "model")
      insightdata.setRelationTable(weight)
    insightdata
  }

  override def generateNodeInsight(execution: Execution): InsightData = {
    val mDset = getOutPortValue("exa").asInstanceOf[MineDataSet]
    mDset.getData
    val tabledata = MineBaseUtil.convertDfToJavaList(mDset.getData, 10, true)
    val insightdata = new SVDInsightData("node_default")
    insightdata.createFactorTable(tabledata)
    insightdata.createInputFactorTable(inputData)
    insightdata.setK(getInt("k"))
    insightdata.setMethod(getString("svdMethod"))
    insightdata.setCols(JavaConversions.mapAsScalaMap(getMap[String, String]("cols")).toArray.map(_._2).mkString(","))
    insightdata
  }

  def updateMeta(k: Int, newColName: String): Attribute = {
    val meta: Meta = new Meta()
    // For k = 2 this makes svd_0 and svd_1 with indexes 0 and 1, and the vector attribute built
    // below gets index 3.
    val addAttri = Array.tabulate(k) { ind =>
      ("svd_" + ind, new Attribute("svd_" + ind, "svd_" + ind, "double", "regular", ind))
    }
    val vecAttri = addAttri.toMap
    meta.setAttributes(JavaConversions.mapAsJavaMap(vecAttri))
    new Attribute(newColName, newColName, "TEMPO_VECTOR", "regular", k + 1, meta)
  }
}

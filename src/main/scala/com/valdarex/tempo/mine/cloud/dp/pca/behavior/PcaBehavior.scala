/*
 * Fits a Spark ML pipeline of a PCA stage and a predictor stage over the selected columns of the
 * incoming dataset, then appends the resulting vector column and publishes the transformed dataset
 * and the fitted pipeline model as outputs. `execute` must run before either insight method,
 * because it fills `inputData`, `weight` and `kValue`, which those methods only read. `getWeight`
 * turns the principal-component matrix into a string table, and `updateMeta` describes the new
 * vector column.
 */
package com.valdarex.tempo.mine.cloud.dp.pca.behavior

import java.util

import com.valdarex.tempo.com.valdarex.tempo.mine.cloud.dp.pca.PCAInsightData
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import com.valdarex.tempo.mine.operator.insight.InsightData
import org.apache.spark.ml.{Pipeline, feature}
import org.apache.spark.ml.linalg.DenseMatrix
import org.apache.spark.ml.tempo.model.apply.ModelPredictor
import org.apache.spark.ml.tempo.process.cleaning.pca.{PCA, PCAModel}
import scala.collection.JavaConversions._

class PcaBehavior extends AutoBehavior {

  var inputData: util.ArrayList[util.ArrayList[String]]
  = new util.ArrayList[util.ArrayList[String]]()
  var kValue: Int = 1
  var weight: Array[Array[String]] = Array[Array[String]]()

  /**
   * Reads the component matrix from stage 1 of the wrapped model, and prefixes each row m with
   * feature name `arr(m)`. For example, 250 features and 120 components give 200 rows, each
   * holding a name, 100 values and "...", followed by one row filled with 102 "..." cells.
   */
  def getWeight(arr: Array[String], pipModel: PCAModel): Array[Array[String]] = {
    val pc: DenseMatrix = pipModel.pipModel.stages(1).asInstanceOf[feature.PCAModel].pc
    // show at most 200 rows and 100 columns, marking truncation with "..."
    val row = math.min(arr.length, 200)
    val col = math.min(pc.numCols, 100)
    var resArr: Array[Array[String]] = Array.fill(row, col)("")
    val resArray: Array[Array[String]] = Array.tabulate(row)(m => {
      var tmpArr = resArr(m)
      Array.tabulate(col)(n => {
        // Fills row m of `resArr` as a side effect, and the tabulated result is discarded, so
        // `tmpArr` already holds the values when it is extended.
        tmpArr(n) = pc(m, n).toString
      })
      if (pc.numCols > 100) tmpArr = tmpArr :+ "..."
      arr(m) +: tmpArr
    })
    if (arr.length > 200) {
      resArray :+ Array.fill(resArray(0).length)("...")
    } else {
      resArray
    }
  }

  def execute(execution: Execution): Unit = {
    println("Run " + this.getClass.getName)
    //INPORT
    val mDset: MineDataSet
    = this.getInPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) {
      throw new MineException("the value of exa port    is null")
    }
    // Takes a snapshot of the input before `mDset` is given the transformed frame, so node insight
    // can still show the original data.
    this.inputData = MineBaseUtil.convertDfToJavaList(mDset.getData(), 10, true)

    //PARAM
    val df = mDset.getData()
    val newPcaCol = MineBaseUtil.verifyCol("Pca_Vector", df)
    val colArr = this.getMap("cols").valuesIterator.toArray
    val pca = new PCA("PCA", this).setIsPercentage(this.getBoolean("isPercentage"))
      .setPercentage(this.getDouble("percentage")).setK(this.getInt("k"))
      .setOutputCol(newPcaCol).setFeatureCols(colArr)

    val predictor = new ModelPredictor("predictor")
    predictor.setOriginalCols(df.columns)
      .setPredictCol(newPcaCol)
      .setModelType("regression")
      .setisApplymodel(false)
    val pipeline = new Pipeline().setStages(Array(pca, predictor))
    val model = pipeline.fit(df)
    //OUTPORT
    val resDf = model.transform(df)
    val pcaModel = model.stages(0).asInstanceOf[PCAModel]
    this.weight = getWeight(colArr, pcaModel)
    val nodeTypeId = this.getNode().getNodeConfigId
    val id = this.getNode().getId
    val portModel = new Model(nodeTypeId, id, model)
    this.setModelPortValue(portModel)
    // `updateMeta` also records k in `kValue` for node insight.
    val addAttribute = updateMeta(pca.kValue(), pca.getOutputCol)
    mDset.getMeta().addAttributeWithIndex(addAttribute)
    mDset.setData(resDf)
    this.setOutPortValue("exa", mDset)
  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata: PCAInsightData = new PCAInsightData(port)
    // The loading table is attached only when the requested port is a model port.
    if (this.getOutPortObjByCode(port).getType == "model") {
      insightdata.setRelationTable(weight)
    }
    insightdata
  }

  override def generateNodeInsight(execution: Execution): InsightData = {
    val mDset = this.getOutPortValue("exa").asInstanceOf[MineDataSet]
    mDset.getData()
    val tabledata = MineBaseUtil.convertDfToJavaList(mDset.getData(), 10, true)
    val insightdata = new PCAInsightData("node_default")
    insightdata.createFactorTable(tabledata)
    insightdata.createInputFactorTable(this.inputData)
    insightdata.setK(this.getInt("k"))
    insightdata.setKValue(this.kValue)
    insightdata.setIsPercentage(this.getString("isPercentage"))
    insightdata.setPercentage(this.getString("percentage"))
    // The selected column names are joined with a full-width comma.
    insightdata.setCols(this.getMap("cols").valuesIterator.toArray.mkString("，"))
    insightdata.setRelationTable(weight)
    insightdata
  }

  /**
   * Builds k double sub-attributes `pca_0` to `pca_{k-1}` with indexes 0 to k-1, and wraps them in
   * a vector attribute at index k+1. For example, k=3 gives `pca_0`, `pca_1` and `pca_2`, with the
   * vector at index 4.
   */
  def updateMeta(k: Int, newColName: String): Attribute = {
    this.kValue = k
    val meta = new Meta
    val addAttri = Array.tabulate(k) {
      ind =>
        val name = "pca_" + ind
        (name, new Attribute(name, name, "double", "regular", ind))
    }
    val vecAttri: scala.collection.immutable.Map[String, Attribute] = addAttri.toMap
    meta.setAttributes(vecAttri)
    val idx = k + 1
    new Attribute(newColName, newColName, "TEMPO_VECTOR", "regular", idx, meta)
  }
}

/*
 * Trains a k-nearest-neighbour classifier on the dataset from the "exa" port and publishes three
 * results: the fitted model, the scored dataset and a neighbour dataset. doExecute filters the
 * features, reads the parameters and passes them to KnnOperation.knnOperator, whose four-part
 * result feeds every output. generateModelInsight reads the fields that doExecute fills in, so it
 * is meaningful only after an execution. The two helpers build metadata: one for the neighbour
 * output, one for the probability vector column.
 */
package com.valdarex.tempo.mine.cloud.classification.knn.behavior

import java.util
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.cloud.classification.knn.KnnClassifictionInsightData
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.tempo.algorithm.classification.knn.{KnnOperation, MeritKNNModel}
import org.apache.spark.sql.{DataFrame, Dataset}
import scala.collection.JavaConversions._
import scala.collection.mutable

class MeritKNNBehavior extends ClassificationBehavior {

  /**
   * Set by doExecute and read later by generateModelInsight; modelTableInfo stays null until an
   * execution has run.
   */
  var modelTableInfo: util.ArrayList[util.ArrayList[String]] = null
  var isShowVarImportance: Boolean = false
  var var2Importance: scala.collection.mutable.Map[String, Double] = mutable.Map()

 def doExecute(execution: Execution): Unit ={
     //get data
     val mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id: String = this.getNode.getId
    val df: DataFrame = mDset.getData.asInstanceOf[Dataset[org.apache.spark.sql.Row]]

    //参数初始化标签列，特征列
    val label = getLabel(mDset)
    val featuresTemp = getFeature(mDset)

    var features =  new scala.collection.mutable.ArrayBuffer[String]
    // Keeps only the configured features that exist in the data, in their original order; for
    // example, [a, b, z] against columns a and b gives [a, b].
    featuresTemp.map(x=>{
      if(df.columns.contains(x)){
        features.append(x)
      }
    })

     // A missing label stops the run with error code ALG-E112 before any training starts.
     if(label == null) {
       val e: MineException = new MineException()
       e.setCode("ALG-E112")
       throw  e
     }

    val standardization = getString("standardization")
    val normalMinValue = getDouble("normalMinValue")
    val normalMaxValue = getDouble("normalMaxValue")
    val idCol = getIdColName(mDset)

    val distanceMode = getString("distanceMode")
    val kNum = getInt("kNum")

    // Both a null and an empty search method fall back to "auto".
    var searchMethod = getString("searchMethod")
    if (searchMethod == null){
      searchMethod = "auto"
    }else{
      if (searchMethod == "")
        searchMethod = "auto"
    }

    isShowVarImportance = getBoolean("isShowVarImportance")

    // The result tuple holds the pipeline model, the scored data, the neighbour data and the
    // variable-importance map, in that order.
    val modelPip =   KnnOperation.knnOperator(features.toArray,label,df,standardization,
         normalMinValue,normalMaxValue,idCol,distanceMode,kNum,searchMethod,isShowVarImportance)
    var2Importance = modelPip._4

    //set model and meta out
    val nodeTypeId = this.getNode.getNodeConfigId
    val model: Model = new Model(nodeTypeId, id, modelPip._1)
    this.setModelPortValue(model)

    val meta = mDset.getMeta.clone
    // The KNN model is taken from the second-to-last pipeline stage, so this depends on the stage
    // layout that knnOperator builds.
    val algModel =  modelPip._1.asInstanceOf[PipelineModel].stages(modelPip._1.asInstanceOf[PipelineModel].stages.length - 2 ).asInstanceOf[MeritKNNModel]
    val probAttribute = getVecMeta(algModel.getLabelMap.size(), algModel.getProbsCol);
    // The prediction column gets the next position after all input columns, so with 5 input
    // columns its index is 5.
    meta.addAttribute(new Attribute(algModel.getPredictCol, "prediction", "STRING", "regular", df.columns.length))
    meta.addAttribute(probAttribute)
    mDset.setMeta(meta)
    mDset.setData(modelPip._2)
    // The table shown in the model insight comes from the neighbour data, passed with a limit of
    // 100.
    modelTableInfo = MineBaseUtil.convertDfToJavaList(modelPip._3, 100, true)

    //设置输出
    this.setOutPortValueBySCode("exa", mDset)
    this.setOutPortValueBySCode("out", getNeighbourDataset(modelPip._3))
    // The empty foreach runs a Spark action, so both result datasets are computed during this
    // execution.
    modelPip._2.foreach(x=>{})
    modelPip._3.foreach(x=>{})

  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {

    val insightdata = new KnnClassifictionInsightData(port)
    val portType =  getOutPortObjByCode(port).getType
    // Table and importance data are attached only for ports of type "model"; any other port gets
    // an insight object with nothing set.
    if ("model".equals(portType)){
        insightdata.setModelTableInfo(modelTableInfo)
      if (isShowVarImportance) {
        insightdata.setVar2Importance(var2Importance)
      }
    }
    insightdata
  }

  //拼接源数据集和邻居数据集
  def getNeighbourDataset(neightbourDf: DataFrame): MineDataSet = {
    // Reads the same input port again, so its metadata supplies every original attribute.
    val mDset: MineDataSet = getInPortValue("exa").asInstanceOf[MineDataSet]
    val oridf = mDset.getData.asInstanceOf[Dataset[org.apache.spark.sql.Row]]
    var oriNames = oridf.schema.map(_.name).toArray
    val cDset: MineDataSet = new MineDataSet()
    val attributes: util.HashMap[String, Attribute] = new util.HashMap[String, Attribute]
    val neightbourDfNames = neightbourDf.schema.map(_.name).toArray
    //所有的原始列
    val oriAttrs = mDset.getMeta.getAttributes
    oriAttrs.map(f=>{attributes.put(f._1,f._2)})
    //所有预测的列
    neightbourDfNames.foreach(x=>{
      // Only columns added by the KNN step get new attributes, and all of them are marked SILENT.
      if(!oriNames.contains(x)) {
        var attr:Attribute = null
        // Column names containing "_距离" are typed DOUBLE; every other new column is STRING.
        if(x.contains("_距离")){
          attr = new Attribute(x, x, "DOUBLE", "regular", 0)
        }else{
          attr = new Attribute(x, x, "STRING", "regular", 0)
        }
        attr.setOutPutType(Attribute.OutputType.SILENT)
        attributes.put(x,attr)
      }
    })

    val meta = new com.valdarex.tempo.mine.operator.datameta.Meta
    meta.setAttributes(attributes)
    cDset.setMeta(meta)
    cDset.setData(neightbourDf)
    cDset
  }

  //多列转化成一列，
  def getVecMeta(k: Int, newColName: String): Attribute ={
    val meta = new com.valdarex.tempo.mine.operator.datameta.Meta
    // Builds one DOUBLE child per class; for k = 3 that gives probability_0, probability_1 and
    // probability_2, at indexes 0 to 2.
    val addAttri = (0 until k).map(ind => {
      val attr = new Attribute(s"probability_$ind", s"probability_$ind", "DOUBLE", "regular", ind)
      (s"probability_$ind", attr)
    }).toArray
    val vecAttri =addAttri.toMap
    meta.setAttributes(vecAttri)
    // The vector attribute wraps the children under the given name, at position k + 1, which is 4
    // when k = 3.
    val attr: Attribute = new Attribute(newColName, newColName, "TEMPO_VECTOR", "regular", k + 1, meta);
    attr
  }

}

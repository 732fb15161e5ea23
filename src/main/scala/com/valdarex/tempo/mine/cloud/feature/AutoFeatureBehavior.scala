/*
 * Automatic feature generation on the "exa" input dataset: it keeps the configured features that
 * exist in the frame, requires a label, and hands them with node settings to AutoFeatureOperator.
 * The operator's model goes to the model port. Its frame, cut back to the original columns plus
 * the new vector column, replaces the dataset's data, and a matching meta attribute is added.
 * doExecute must run before generateModelInsight, which returns the insight doExecute builds last.
 */
package com.valdarex.tempo.mine.cloud.feature

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.fp.FeatureProjectBehavior
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.tempo.feature.autofeature.AutoFeatureOperator
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.sql.DataFrame
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.cloud.fp.autofeature.AutoFeatureInsight

import scala.collection.JavaConversions.asScalaBuffer
import scala.collection.mutable.ArrayBuffer
/**
  * 特征选择
  */
class AutoFeatureBehavior extends FeatureProjectBehavior {

  /**
   * Set in doExecute and read by generateModel to pick the vector column.
   */
  private var verctorColName: String = null
  private var outModelInsight: InsightData = null

  override def doExecute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    val id = getNode.getId
    val dataframe = mDset.getData.asInstanceOf[DataFrame]

    val label = this.getLabel(mDset)

    val featuresTemp = this.getFeature(mDset)
    var features = new ArrayBuffer[String]()
    // Drops configured features missing from the frame and keeps the configured order, e.g. a,b,z
    // against columns a,b,label yields a,b.
    featuresTemp.map {x =>
      if(dataframe.columns.contains(x)){
        features.append(x)
      }
    }

    // A null label raises ALG-E112 before any operator work starts.
    if (label == null) {
      val e = new MineException()
      e.setCode("ALG-E112")
      throw e
    }

    val minStd = getDouble("minStd")
    val maxNomPre = getDouble("maxNomPre")
    val minNomPre = getDouble("minNomPre")

    val minNom = getInt("minNom")
    val seed = getLong("seed")
    val maxIter = getInt("maxIter")
    val convergenceTol = getDouble("convergenceTol")
    val stepSize = getDouble("stepSize")
    val gbdtMaxDepth = getInt("gbdtMaxDepth")
    val maxBin = getInt("maxBin")
    val tag = getInt("tag")
    val binNum = getInt( "binNum")

    val autoFeatureVecCol = this.getString("vectorCol")

    val datapipModel = AutoFeatureOperator.autoFeatureOperator(dataframe, features.toArray,
      label, minStd, maxNomPre, minNomPre, minNom,binNum, seed, autoFeatureVecCol, maxIter, convergenceTol,
      stepSize, gbdtMaxDepth, maxBin, tag)

    val returnDF = datapipModel._1

    // The first row's vector is read only for its length; an empty result frame makes head fail.
    val autoFeatureVecColValue = returnDF.select(autoFeatureVecCol).take(1).head(0).asInstanceOf[Vector]
    val autoFeatureVecColLength = autoFeatureVecColValue.size

    val nodeTypeId = getNode.getNodeConfigId
    //设置模型信息
    this.setModelPortValue(new Model(nodeTypeId, id, datapipModel._2))
    this.verctorColName = autoFeatureVecCol
    //数据结果保持不变
    val names = dataframe.schema.fieldNames ++ Array(autoFeatureVecCol)
    // Keeps the original column order with the vector column appended, dropping any other columns
    // the operator added.
    val df = datapipModel._1.select(names.head, names.tail: _*)

    //需要修改meta 新列名信息
    val addAttribute = updateMeta(autoFeatureVecColLength, autoFeatureVecCol)
    mDset.getMeta.addAttributeWithIndex(addAttribute)
    mDset.setData(df)
    setOutPortValue("exa", mDset)

    outModelInsight = generateModel()
  }

  /**
    * 更新向量化的meta信息
    */
  def updateMeta(k :Int, newColName : String): Attribute ={
    val meta = new Meta()
    //新增属性信息
    val addAttri = Array.tabulate(k)(ind => (s"aFVec_${ind}" -> new Attribute(s"aFVec_${ind}",s"aFVec_${ind}","double","regular",ind)))
    val vecAttri = addAttri.toMap
    import scala.collection.JavaConversions.mapAsJavaMap
    meta.setAttributes(vecAttri)
    // The vector attribute takes index k + 1 and carries the child meta.
    new Attribute(newColName, newColName, "TEMPO_VECTOR", "regular", k + 1, meta)
  }

  def generateModel(): InsightData = {
    val insight = new AutoFeatureInsight()
    insight.setPort("model")
    val mDset = this.getOutPortValue("exa").asInstanceOf[MineDataSet]
    val dataset = mDset.getData.asInstanceOf[DataFrame]
    import scala.collection.JavaConversions.seqAsJavaList
    // At most 100 rows are sampled; the dimension comes from the first, and each row becomes its
    // first 50 values joined by commas.
    val head = dataset.select(verctorColName).head(100)
    val first = head(0).getAs[Vector](0)
    insight.setDimension(first.size)
    insight.setVectorCol(verctorColName)
    val rows = seqAsJavaList(head.map{ x =>
      x.getAs[Vector](0).toArray.take(50).mkString(",")
    }.toList)
    insight.setValues(rows)
    insight
  }

  /**
   * Both arguments are ignored; this returns the insight cached by the last doExecute, null before
   * any run.
   */
  override def generateModelInsight(execution: Execution, port : String): InsightData = {
    outModelInsight
  }

}

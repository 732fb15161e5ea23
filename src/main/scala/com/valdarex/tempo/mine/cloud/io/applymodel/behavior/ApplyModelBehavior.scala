/*
 * Applies a trained Spark PipelineModel to the dataset on the "unl" in-port and publishes the
 * result on "exa", passing the model through on "model". doExecute checks both inputs and passes
 * some producer types through untransformed. It handles a leading vector-autoregression stage on
 * its own and unwraps Bagging or Voting ensembles. It then calls check on each pipeline to give
 * its first stage the apply-time feature and label columns, which must happen before transform
 * runs. After transforming, it extends the meta for new columns, and the private helpers build
 * vector attributes whose nested Meta names each slot.
 */
package com.valdarex.tempo.mine.cloud.io.applymodel.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.algorithm.AttributeException
import com.valdarex.tempo.mine.cloud.applymodel.behavior.ApplyModelParentBehavior
import com.valdarex.tempo.mine.cloud.io.applymodel.ApplymodelInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.Attribute.OutputType
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import org.apache.spark.ml.feature._
import org.apache.spark.ml.tempo.algorithm.dataprocess.classification.{C50PreprocessorModel, ClassificationPreprocessModel}
import org.apache.spark.ml.tempo.algorithm.dataprocess.clustering.ClusterPreprocessModel
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocessModel
import org.apache.spark.ml.tempo.algorithm.meta.bagging.BaggingModel
import org.apache.spark.ml.tempo.algorithm.meta.voting.VotingModel
import org.apache.spark.ml.tempo.algorithm.textmining.util.TextUtilDict
import org.apache.spark.ml.tempo.algorithm.textmining.vsm.VsmModel
import org.apache.spark.ml.tempo.algorithm.timeseries.vectorautoreg.VectorAutoRegModel
import org.apache.spark.ml.tempo.control.loop.LoopModel
import org.apache.spark.ml.tempo.feature.autofeature.{GBDTFeatureModel, MeritAutoFeatureModel}
import org.apache.spark.ml.tempo.model.apply.ModelPredictor
import org.apache.spark.ml.tempo.process.cleaning.factor.FactorAnalysisModel
import org.apache.spark.ml.tempo.process.cleaning.pca.PCAModel
import org.apache.spark.ml.tempo.process.cleaning.svd.SVDModel
import org.apache.spark.ml.{PipelineModel, Transformer}

import scala.collection.JavaConversions

class ApplyModelBehavior extends ApplyModelParentBehavior {

  /**
   * Overwritten on every doExecute call with the producer node id of the model being applied.
   */
  var producerNodeId =""

  def doExecute(execution: Execution): Unit = {

    val mDset = this.getInPortValue("unl").asInstanceOf[MineDataSet]
    val modelMeta = this.getInPortValue("model").asInstanceOf[Model]
    // Both inputs are checked before anything dereferences them: a missing dataset raises ALG-E136
    // and a missing model raises ALG-E137.
    if (mDset == null) {
      val e = new MineException()
      e.setCode("ALG-E136")
      throw e
    }
    if (modelMeta == null) {
      val e = new MineException()
      e.setCode("ALG-E137")
      throw e
    }
    producerNodeId = modelMeta.getProducerNodeId
    // Matched against the pass-through list below, and against "lda" here and in check.
    var producerNodeConfigId = modelMeta.getProducerNodeTypeId
    // 当前版本暂不支持的操作符
    val noModelApplyAlgArr = Array("fpgrowth", "apriori", "ma", "sarima","halfsparsear","ewma","x11","x12")
    // For these producer types the dataset and model are forwarded unchanged and nothing is
    // transformed.
    if (noModelApplyAlgArr.contains(producerNodeConfigId)) {
      setOutPortValue("exa", mDset)
      setOutPortValue("model", modelMeta)
      return
    }
    val model = modelMeta.getData.asInstanceOf[PipelineModel]
    val df = mDset.getData.asInstanceOf[org.apache.spark.sql.Dataset[org.apache.spark.sql.Row]]
    var meta: Meta = mDset.getMeta
    // Taken before the transform so that columns added by the model can be detected later.
    val oriColumns = df.columns
    // A leading vector-autoregression stage is applied by itself. Its output replaces the data of
    // the incoming MineDataSet, and the meta is left untouched.
    if (model.stages.apply(0).uid.startsWith("VectorAutoRegression")) {
      val algModel = model.stages.apply(0).asInstanceOf[VectorAutoRegModel]
      val resultDf = algModel.transform(df)

      mDset.setData(resultDf)

      setOutPortValue("exa", mDset)
      setOutPortValue("model", modelMeta)

      return
    }
    // For ensembles this is switched to the first member's stages, so every later uid test on
    // modelStages(0) looks at that member's first stage rather than the ensemble stage.
    var modelStages: Array[Transformer] = model.stages
    // The outer last stage is cast to ModelPredictor and put in apply mode, and every member
    // pipeline goes through check so that each preprocessing stage receives the apply columns.
    if (model.stages(0).uid.startsWith("Bagging")) {
      val bagging = model.stages(0).asInstanceOf[BaggingModel]
      model.stages(model.stages.length-1).asInstanceOf[ModelPredictor].setisApplymodel(true)
      val m = bagging.models.apply(0)
      bagging.models.foreach{ x =>
        check(df,x,producerNodeConfigId,mDset)
      }
      modelStages = m.stages
    }else if (model.stages(0).uid.startsWith("Voting")) {
      val voting = model.stages(0).asInstanceOf[VotingModel]
      model.stages(model.stages.length-1).asInstanceOf[ModelPredictor].setisApplymodel(true)
      val m = voting.models.apply(0)
      voting.models.foreach{ x =>
        check(df,x,producerNodeConfigId,mDset)
      }
      modelStages = m.stages
    }else{
      // A plain pipeline is checked as a whole.
      check(df,model,producerNodeConfigId,mDset)
    }

    /**
      * 从模型中获取中间表字段
      * 此方法对应于applymodel对MIDDLE_COLUMNS属性的处理
      *
      * @param model 建模生成的模型
      * @return
      */
    def getDsMiddleCols(model: PipelineModel): java.util.ArrayList[String] = {
      val cols: java.util.ArrayList[String] = new java.util.ArrayList[String]()

      val stages = model.stages
      val stageSize = stages.size
      // 按照正常逻辑 PreprocessorModel 里面最多两个stage

      if (stageSize >= 3) {
        val s0 = stages(0)
        s0 match {
          case model:RegressionPreprocessModel=>{
            cols.add(model.getFeatureVec)

            if (stageSize == 4) {
              val s1 = stages(1)
              s1 match {
                case model:StandardScalerModel=>{
                  cols.add(model.getOutputCol)
                }
                case model:MinMaxScalerModel=>{
                  cols.add(model.getOutputCol)
                }
                case _ =>
              }
            }
          }
          case _ =>
        }
      }
      cols
    }

    val df1 = model.transform(df)
    val mineDataset = new MineDataSet
    // Computed from the outer model, so for Bagging or Voting, whose first stage is the ensemble,
    // the list is empty.
    mineDataset.setMiddleColumns(getDsMiddleCols(model))
    // update meta
    if (producerNodeConfigId == "lda" || modelStages(0).uid.contains("C50ClassificationPreprocess") || modelStages(0).uid.contains("ClassificationPreprocess")) {
      val newColumns = df1.columns
      var index = oriColumns.length
      println("here it is!")
      for (i <- 0 until newColumns.length) {
        val column = newColumns(i)
        if (!oriColumns.contains(column)) {
          var role = "regular"
          var name = column
          var label = column
          var attri: Attribute = null
          if (column.contains("prediction")) {
            attri = new Attribute(name, label, "STRING", role, index)
          } else if (column.contains("probability")) {
            attri = new Attribute(name, label, "STRING", role, index)
          } else {
            attri = new Attribute(name, label, "DOUBLE", role, index)
            attri.setOutPutType(OutputType.SILENT)
          }

          println("name:" + attri.getName + ", role:" + attri.getRole + ", type:" + attri.getType + ", index:" + attri.getIndex)
          meta.addAttribute(attri)
          index = index + 1
        }

      }
      mineDataset.setMeta(meta)
      mineDataset.setData(df1)

    }
    //如果模型中有 meritAutoFeature 则更新MetaData
    if (modelStages(0).uid.contains("MeritAutoFeature")) {
      val autoFeatureModel = modelStages(0).asInstanceOf[MeritAutoFeatureModel]
      val autoFeatureVecCol = autoFeatureModel.getautoFeatureVec
      val autoFeatureVecColValue = df1.select(autoFeatureVecCol).take(1).head(0).asInstanceOf[org.apache.spark.ml.linalg.Vector]
      val autoFeatureVecColLength = autoFeatureVecColValue.size
      val addAttribute = updatefpMeta(autoFeatureVecColLength, autoFeatureVecCol)
      meta.addAttributeWithIndex(addAttribute)
      mineDataset.setMeta(meta)
      mineDataset.setData(df1)
    }
    // This if/else sets the final meta and data, replacing what the earlier blocks set. Only the
    // GBDT branch uses `meta`; otherwise the input's getMeta is used.
    if (modelStages(0).uid.contains("GBDTFeature")) {
      val gBDTFeature = modelStages(0).asInstanceOf[GBDTFeatureModel]
      val autoFeatureVecCol = gBDTFeature.getGbtGeneratedFeaturesCol
      val autoFeatureVecColValue = df1.select(autoFeatureVecCol).take(1).head(0).asInstanceOf[org.apache.spark.ml.linalg.Vector]
      val autoFeatureVecColLength = autoFeatureVecColValue.size
      val addAttribute = updatefpMeta(autoFeatureVecColLength, autoFeatureVecCol)
      meta.addAttributeWithIndex(addAttribute)
      mineDataset.setMeta(meta)
      mineDataset.setData(df1)
    }else {
      mineDataset.setMeta(mDset.getMeta)
      mineDataset.setData(df1)
    }

    setOutPortValue("exa", mineDataset)
    setOutPortValue("model", modelMeta)
  }

  /**
   * Prepares one pipeline for apply mode. The last stage, if it is a ModelPredictor, is given the
   * input's column names. The first stage is configured according to a substring of its uid. The
   * C50 test must precede the plain ClassificationPreprocess test, because the C50 uid contains
   * that text too.
   */
  def check(df:org.apache.spark.sql.DataFrame,model:PipelineModel,producerNodeConfigId:String,mDset:MineDataSet): Unit ={
    //TODO 获取算法的类型，进行相应的处理，区分为分类，回归，聚类算法
    val modelStages = model.stages
    val stagesNums = modelStages.length

    var modelPredictor: ModelPredictor = null
    model.stages(stagesNums - 1) match {
      case x: ModelPredictor => modelPredictor = x.setisApplymodel(true).setOriginalCols(df.columns)
      case _ =>
    }
    // in the data's column order, as the model was trained (getFeature follows the meta's HashMap)
    var featuresCol = JavaConversions.asScalaBuffer(getFeature(mDset)).sortBy(df.columns.indexOf(_))
    if (producerNodeConfigId == "lda") {
      //上一步为lda模型，对新数据进行转换时，不需要赋值变量
    } else {
      if (modelStages(0).uid.contains("C50ClassificationPreprocess")) {
        val processModel = modelStages(0).asInstanceOf[C50PreprocessorModel]

        processModel.setApplyInputCols(featuresCol.toArray)
          .setApplyLabelCol(getLabel(mDset))
          .setIsAssess(false)
      } else if(modelStages(0).uid.contains("LoopModel")){//TODO 是否应该进行区分，子算法为聚类/分类/回归

        val processModel = modelStages(0).asInstanceOf[LoopModel]
      }else if (modelStages(0).uid.contains("ClassificationPreprocess")) {
        val processModel = modelStages(0).asInstanceOf[ClassificationPreprocessModel]


        processModel.setApplyInputCols(featuresCol.toArray)
          .setApplyLabelCol(getLabel(mDset))
          .setIsAssess(false)
      } else if(modelStages(0).uid.contains("RegressionPreprocess")){

        val processModel = modelStages(0).asInstanceOf[RegressionPreprocessModel]

        processModel
          .setApplyInputCols(featuresCol.toArray)
          .setApplyLabelCol(getLabel(mDset))
          .setIsAssess(false)
      }else if (modelStages(0).uid.contains("MeritAutoFeature")) {
        val autoFeatureModel = modelStages(0).asInstanceOf[MeritAutoFeatureModel]
        autoFeatureModel.setApplyInputCols(featuresCol.toArray)
        autoFeatureModel.setIsApply(true)
      }else if (modelStages(0).uid.contains("GBDTFeature")) {
        val gBDTFeature = modelStages(0).asInstanceOf[GBDTFeatureModel]
        gBDTFeature.setApplyInputCols(featuresCol.toArray)
        gBDTFeature.setIsApply(true)
      } else if (modelStages(0).uid.contains("PCA") || modelStages(0).uid.contains("FactorAnalysis") || modelStages(0).uid.contains("SVD")) {
        val addAttribute =
          modelStages(0) match {
            // The wrapper's second inner stage is Spark's own PCAModel, which supplies k and the
            // output column.
            case model: PCAModel => val pca = model.pipModel.stages(1).asInstanceOf[org.apache.spark.ml.feature.PCAModel]
              updateMeta(pca.getK, pca.getOutputCol)
            case model: FactorAnalysisModel => updateMeta(model.getK, model.getOutputCol)
            case model: SVDModel => updateMeta(model.getK, model.getOutputCol)
          }
        mDset.getMeta.addAttributeWithIndex(addAttribute)
      } else {
        modelStages(0) match {
          case model: VsmModel =>
            // Collects the vocabulary to the driver so that each vector slot can be named after a
            // feature.
            val fea = model
              .model
              .rdd
              .map(row => row.getAs[String](TextUtilDict.VSM_MODEL_FEATURE))
              .collect
            val addAttribute = updateVsmMeta(fea, model.getVectorCol)
            mDset.getMeta.addAttributeWithIndex(addAttribute)

          case processModel: ClusterPreprocessModel=> processModel.setApplyInputCols(featuresCol.toArray)

          case _ =>
        }
      }
    }
    // Runs after the stages are configured: an input that already has a "prediction" column, in
    // any letter case, is rejected with ALG-C008.
    if (df.columns.map(_.toLowerCase).contains("prediction"))
      throw new AttributeException("", "ALG-C008", "")
  }

  /**
   * Counts the attributes whose role is "prediction". The map is used only for its side effect on
   * the counter. Example: roles regular, prediction, prediction give 2.
   */
  def getPropertyCount(mDset: MineDataSet): Int = {
    import scala.collection.JavaConversions._
    val metas = mDset.getMeta.getAttributes
    var features = 0
    metas.map(f => {
      val role = f._2.getRole
      if (role == "prediction") features += 1
    })
    features
  }

  override def generateModelInsight(execution: Execution, port: String): ApplymodelInsightData = {

    val applymodelInsightData = new ApplymodelInsightData(port)
    // The insight is the one the model carried in from its producer, wrapped for this port.
    applymodelInsightData.setAlgNodeModelInsightInfo(this.getOneInPortValueBySCode("model").asInstanceOf[Model].getInsightData)
    applymodelInsightData
  }

  /**
   * Slots get indices 0..n-1 and the vector attribute gets index n. Example: ["a","b"] gives slots
   * 0 and 1 and vector index 2. Duplicate names collapse in toMap, and an empty array yields index
   * 0.
   */
  private def updateVsmMeta(fea: Array[String], colName: String): Attribute = {
    val meta = new Meta
    var index: Int = -1
    val addAttri = fea.map(k => {
      index += 1
      (k,new Attribute(k, k, "double", "prediction", index))
    })
    val vecAttri: Map[String, Attribute] = addAttri.toMap
    meta.setAttributes(scala.collection.JavaConversions.mapAsJavaMap(vecAttri))
    new Attribute(colName, colName, "TEMPO_VECTOR", "regular", index+1, meta)
  }

  /**
   * Builds slots factor_0 to factor_{k-1}, while the vector attribute itself takes index k+1.
   * Example: k=3 gives factor_0..factor_2 and index 4.
   */
  private def updateMeta(k: Int, newColName: String): Attribute = {
    val meta = new Meta
    val addAttri = Array.tabulate(k)( ind => {
      ("factor_" + ind,new Attribute("factor_" + ind, "factor_" + ind, "double", "regular", ind))
    })
    val vecAttri: Map[String, Attribute] = addAttri.toMap
    meta.setAttributes(scala.collection.JavaConversions.mapAsJavaMap(vecAttri))
    new Attribute(newColName, newColName, "TEMPO_VECTOR", "regular", k+1, meta)
  }

  /**
    * 为AutoFeature 生成的 FPVec 构建元数据
    */
  private def updatefpMeta(k: Int, newColName: String): Attribute = {
    val meta = new Meta
    val addAttri = Array.tabulate(k)(ind => {
      ("aFVec_" + ind, new Attribute("aFVec_" + ind, "aFVec_" + ind, "double", "regular", ind))
    })
    val vecAttri: Map[String, Attribute] = addAttri.toMap
    meta.setAttributes(scala.collection.JavaConversions.mapAsJavaMap(vecAttri))
    new Attribute(newColName, newColName, "TEMPO_VECTOR", "regular", k + 1, meta)
  }

}

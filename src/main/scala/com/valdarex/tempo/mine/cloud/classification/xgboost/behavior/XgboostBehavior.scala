/*
 * Trains an XGBoost classifier on the dataset from the "exa" port, then sends the model to the
 * model port and the transformed data back out on "exa". doExecute stores variable importance,
 * model attributes and the tree text in fields, and generateModelInsight later reads them. So
 * doExecute must run before generateModelInsight, or those fields stay empty or null.
 */
package com.valdarex.tempo.mine.cloud.classification.xgboost.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.cloud.classification.xgboost.XgboostInsightData
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.tempo.algorithm.classification.xgboost.XGBoostOperator
import org.apache.spark.sql.DataFrame

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer

class XgboostBehavior extends ClassificationBehavior {

    /**
     * Set from the node parameter on each run, and also passed to the operator.
     */
    var isShowVarImportance: Boolean = false
    var var2Importance: scala.collection.mutable.Map[String, Double] = scala.collection.mutable.Map[String, Double]()
    var modelAttrMap: scala.collection.mutable.Map[String, String] = null
    var tree: String = null

    def doExecute(execution: Execution): Unit = {
        val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
        val id = this.getNode.getId
        val df = mDset.getData.asInstanceOf[DataFrame]
        val label = getLabel(mDset)
        val featuresTemp = getFeature(mDset)
        val features = ArrayBuffer[String]()
        // Keeps only features that exist as DataFrame columns, in their original order, and drops
        // the rest silently: features [a, b, z] on columns [a, b] give [a, b].
        featuresTemp.map(x => {
            if (df.columns.contains(x)) {
                features += x
            }
        })
        // The label is checked only after feature filtering and before any hyperparameter is read.
        if (label == null) {
            val e = new MineException
            e.setCode("ALG-E112")
            throw e
        }
        val maxDepth = this.getInt("maxDepth")
        val maxLeafNodes = this.getInt("maxLeafNodes")
        val alpha = this.getDouble("alpha")
        val lambda = this.getDouble("lambda")
        val round = this.getInt("round")
        val eta = this.getDouble("eta")
        this.isShowVarImportance = this.getBoolean("isShowVarImportance")

        // The result tuple holds the model, the transformed data, importance pairs, an attribute
        // map and the tree text.
        val modelPip = XGBoostOperator.xgbOperator(features.toArray, label, df,
            "None", 0.0, 1.0,
            maxDepth, maxLeafNodes, alpha, lambda, round, eta, this.isShowVarImportance)

        // Importance pairs may be null, and a repeated name overwrites the earlier value.
        if (modelPip._3 != null) {
            modelPip._3.foreach(f => {
                var2Importance.put(f._1, f._2)
            })
        }

        this.modelAttrMap = modelPip._4
        this.tree = modelPip._5

        val nodeTypeId = this.getNode.getNodeConfigId
        val model = new Model(nodeTypeId, id, modelPip._1)
        this.setModelPortValue(model)
        // Reuses the input dataset object, replacing its data before it is republished.
        mDset.setData(modelPip._2)
        // forces evaluation of the transformed data
        modelPip._2.count()
        this.setOutPortValue("exa", mDset)
    }

    override def generateModelInsight(execution: Execution, port: String): InsightData = {
        val insightdata = new XgboostInsightData(port)
        // Only ports of type "model" are filled; any other port gets an empty insight.
        if (this.getOutPortObjByCode(port).getType == "model") {
            if (this.isShowVarImportance) {
                insightdata.setVar2Importance(mutableMapAsJavaMap(this.var2Importance))
            }
            insightdata.setModelAttrMap(mutableMapAsJavaMap(this.modelAttrMap))
            insightdata.setTree(this.tree)
        }
        insightdata
    }
}

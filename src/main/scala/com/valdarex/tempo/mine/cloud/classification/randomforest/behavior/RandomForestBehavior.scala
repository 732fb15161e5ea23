/*
 * Trains a random forest classifier on the data set arriving at the "exa" port and keeps what it
 * learned for later insight requests. doExecute filters the features, checks the label, reads the
 * parameters and runs the operator, then stores the tree text and importance map in fields and
 * publishes a model and the transformed data. generateModelInsight only reads those fields, so it
 * reflects the most recent doExecute run; before any run it sees an empty tree string.
 */
package com.valdarex.tempo.mine.cloud.classification.randomforest.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.classification.behavior.ClassificationBehavior
import com.valdarex.tempo.mine.cloud.classification.randomforest.RandomforestInsightData
import com.valdarex.tempo.mine.operator.datameta.{MineDataSet, Model}
import com.valdarex.tempo.mine.operator.insight.InsightData
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.tempo.algorithm.classification.randomforest.RandomForestClassifierOperator
import org.apache.spark.sql.DataFrame

import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.collection.JavaConversions._

class RandomForestBehavior extends ClassificationBehavior{
    /**
      * 模型树结构
      */
    var treeString = ""

    /**
      * 变量重要度
      */
    var var2Importance = mutable.Map[String, Double]()

    /**
      * 是否显示变量重要度
      */
    var isShowVarImportance = false

    /**
      * 节点执行
      *
      * @param execution
      */
    def doExecute(execution: Execution): Unit = {
        val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
        val id = getNode().getId
        val df = mDset.getData.asInstanceOf[DataFrame]
        val label = getLabel(mDset)
        val featuresTemp = getFeature(mDset)
        var features = new ArrayBuffer[String]()
        // keep only the features that exist as columns of the input data
        featuresTemp.map(x => {
            if(df.columns.contains(x)){
                features.append(x)
            }
        })
        // The label check runs only after feature filtering; a missing label aborts the run with a
        // MineException carrying code ALG-E112.
        if (label == null) {
            val e = new MineException
            e.setCode("ALG-E112")
            throw e
        }
        val numTrees = getInt("numTrees")
        val maxDepth = getInt("maxDepth")
        val featureSubsetStrategy = getString("featureSubsetStrategy")
        val impurity = getString("impurity")

        val seed = getLong("seed")
        isShowVarImportance = getBoolean("isShowVarImportance")

        // The operator returns a tuple: _1 is wrapped in the Model, _2 is the transformed
        // DataFrame, _3 is the tree text and _4 the importance map.
        val modelPip = new RandomForestClassifierOperator()
          .randomForestClassifierOperator(features.toArray, label, df, numTrees, maxDepth, featureSubsetStrategy, impurity, seed, isShowVarImportance)
        treeString = modelPip._3
        var2Importance = modelPip._4
        val nodeTypeId = getNode.getNodeConfigId
        setModelPortValue(new Model(nodeTypeId,id,modelPip._1))
        // The same MineDataSet object is updated in place and passed on through the "exa" output
        // port.
        mDset.setData(modelPip._2)

        // show(150) prints up to 150 rows, which forces Spark to evaluate the transformed data
        // here.
        modelPip._2.show(150)
        setOutPortValue("exa", mDset)
    }


    /**
      * 生成模型信息，不需要可不重写
      *
      * @param execution
      * @return 模型信息
      */
    override def generateModelInsight(execution: Execution, port: String): InsightData = {
        val portType=getOutPortObjByCode(port).getType
        val insightdata = new RandomforestInsightData(port)
        // Ports of any type other than "model" get an insight that holds only the port code.
        if(portType == "model"){
            insightdata.setTreeString(treeString)
            // The flag comes from the last doExecute run; the map is converted to a Java map
            // through JavaConversions.
            if(isShowVarImportance){
                insightdata.setVar2Importance(mutableMapAsJavaMap(var2Importance))
            }
        }
        insightdata
    }
}

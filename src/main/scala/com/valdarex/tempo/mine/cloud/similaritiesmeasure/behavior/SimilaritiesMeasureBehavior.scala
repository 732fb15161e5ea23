/*
 * Runs a similarity-measure operator over a dataset taken from the "exa" port. execute validates
 * the configured ID column and calls similaritiesMeasureOperator, which fits a
 * preprocessing-plus-similarity Spark pipeline on the selected feature columns. The resulting
 * frame is published both as a graph dataset and as a tabular dataset described by
 * ID1/ID2/similarity metadata. generateGraphInsight reads the "graph" port that execute fills, so
 * it depends on execute having run first.
 */
package com.valdarex.tempo.mine.cloud.similaritiesmeasure.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.algorithm.ValueException
import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.graph.util.GraphBehavior
import com.valdarex.tempo.mine.cloud.similaritiesmeasure.SimilaritiesMeasureInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, MineGraphDataSet}
import org.apache.spark.ml.tempo.algorithm.dataprocess.clustering.ClusterPreprocess
import org.apache.spark.ml.tempo.algorithm.other.similarity.SimilaritiesMeasure
import org.apache.spark.ml.{ Pipeline, PipelineModel }
import org.apache.spark.sql.types.LongType
import org.apache.spark.sql.{ DataFrame, Dataset }

import scala.collection.mutable.ArrayBuffer

class SimilaritiesMeasureBehavior extends GraphBehavior {

	def execute(execution: Execution): Unit = {
		// 获取算子的输入输出接口数据
		val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
		val id = getNode.getId

        // 获取算子自身的参数变量
        val df = mDset.getData.asInstanceOf[DataFrame]
        val label = getString("idColumnName")
        if (label == null) {
            throw new Exception("未设置标识属性")
        }
        // id列不唯一或者没有id列
        val idColCount = checkIdColUnique(df, label)
        val exp = new ValueException("", "ALG-C006")
        if(idColCount == 0) {
            exp.putCustomMessage("info", " : 未找到设置的ID列！")
            throw exp
        } else if(idColCount > 1) {
            exp.putCustomMessage("info", " : ID列名(不区分大小写)不唯一！")
            throw exp
        }
        MineBaseUtil.verifyIdIsUnique(df, label ) // 在算法中验证ID唯一
        val features = extractColumnNamesById("similaritiesmeasure_self_var")
		if (label == null || features.isEmpty){
			throw new Exception("未设置标识属性")
		}

        val method = getString("method")

		// 算法操作
		val modelPip = similaritiesMeasureOperator(features.toArray().map(_.toString), label, df, method)

		// The same frame feeds the "graph" and "out" ports, and the input dataset is passed
		// through unchanged on "exa".
		val graphDset = new MineGraphDataSet()
		graphDset.setData(modelPip._2)
		setOutPortValue("graph", graphDset)
		setOutPortValue("exa", mDset)

		// Column positions 0 to 2 are declared here rather than read from the frame, so they must
		// match what SimilaritiesMeasure outputs.
		val meta = new Meta()
        val role = "regular"
		var attribute = new Attribute("ID1", "ID1", "STRING", role, 0)
		meta.addAttribute(attribute)
        attribute = new Attribute("ID2", "ID2", "STRING", role, 1)
        meta.addAttribute(attribute)
        attribute = new Attribute("similarity", "similarity", "DOUBLE", role, 2)
        meta.addAttribute(attribute)

		val dataSet = new MineDataSet

		dataSet.setMeta(meta)

		val statsDf = modelPip._2
		dataSet.setData(statsDf)

		setOutPortValue("out", dataSet)

	}

	// 检查id列是否唯一
	def checkIdColUnique(df: DataFrame, idCol: String): Int = {
		var count = 0
		val cols = df.columns
		for(col <- cols) {
			println("df col:" + col.toUpperCase + ", idCol: " + idCol.toUpperCase)
			if(col.toUpperCase().equals(idCol.toUpperCase)){
				count += 1
			}
		}
		count
	}

	def similaritiesMeasureOperator(features: Array[String],
									label: String,
									dataframe: Dataset[_],
									method: String
									): (PipelineModel, DataFrame) = {

		// Rows with a null in any column, not only the feature columns, are dropped before
		// fitting.
		val df = dataframe.na.drop()
		val dateCols: ArrayBuffer[String] = ArrayBuffer[String]()
		// 日期和时间戳类型的特征列转换为长整型
		for(x <- df.select(features.head, features.tail: _*).dtypes) {
			if(x._2 == "DateType" || x._2 == "TimestampType") {
				dateCols += x._1
			}
		}
		// Column order and names are kept, and only the collected date or timestamp columns are
		// cast to LongType.
		val newDf = df.select(df.columns.map{x => if(dateCols.contains(x)) df(x).cast(LongType).alias(x) else df(x)}: _*)

		val processer = new ClusterPreprocess("dataprocess")
			.setFeatureCols(features)
		// The preprocessor is fitted first so its feature-vector column name can be handed to
		// SimilaritiesMeasure.
		val processModel = processer.fit(newDf)
		var pipeline: Pipeline = null
		var similaritiesMeasure: SimilaritiesMeasure = null

		processModel.setFeatureInputCols(features)
				.setFeatureOutputCol("feaVec")
		similaritiesMeasure = new SimilaritiesMeasure()
				.setFeatureCols(processModel.getFeatureVec)
				.setLabelCol(label)
				.setMethod(method)

		pipeline = new Pipeline().setStages(Array(processModel, similaritiesMeasure))

		// processModel is already a fitted model, so the pipeline keeps it as is and fits only the
		// similarity stage.
		val model = pipeline.fit(newDf)
		val modelDf = model.transform(newDf)
		(model, modelDf)

	}

	override def generateGraphInsight(execution: Execution, port: String): SimilaritiesMeasureInsightData = {
		val insightData = new SimilaritiesMeasureInsightData(port)
		val mDset = getOutPortValue("graph").asInstanceOf[MineGraphDataSet]
		// The port is null until execute has set it.
		if (mDset == null) throw new MineException("the value of exa port is null")
		val dataDf = mDset.getData.asInstanceOf[DataFrame]
		val dataset = MineBaseUtil.convertDfToJavaList(dataDf, 100, false)
		insightData.setDataset(dataset)

		val features = extractColumnNamesById("similaritiesmeasure_self_var")
		insightData.setSelfVarColumnName(features)

		val onlyRightHalf = getString("onlyRightHalf")
		// Boolean.valueOf gives true only for "true" in any case. Null or any other text gives
		// false.
		insightData.setOnlyRightHalf(java.lang.Boolean.valueOf(onlyRightHalf))

		insightData.setIdColumnName(getString("idColumnName"))
		insightData
	}
}

/*
 * Runs regression cross-validation as a control node. It reads the node's embedded sub-process
 * XML, marks its process element with subInsight="on", and splits each input port's DataFrame into
 * numFolds train/validation pairs. The sub-process runs on each training part to collect a
 * PipelineModel, then runs once more on the full data to produce the published model and dataset.
 * Each fold model scores its validation part, and util turns the predictions into nine error
 * metrics per fold, plus a final row of their averages. Results stay in the behavior's mutable
 * fields, so execute must run before generateModelInsight reads them.
 */
package com.valdarex.tempo.mine.cloud.regression.regcrossvalidation.behavior

import java.io.StringReader
import javax.xml.parsers.SAXParserFactory

import com.valdarex.tempo.mine.cloud.regression.regcrossvalidation.RegcrossvalidationInsightData
import com.valdarex.tempo.mine.server.executor.Executor
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet, Model}
import com.valdarex.tempo.mine.operator.impl.{ControlBehavior, ControlNodeImpl}
import com.valdarex.tempo.mine.operator.vectorutils.VectorSupport
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.ml.tempo.algorithm.classification.crossvalidation.CrossValidation
import org.apache.spark.mllib.evaluation.RegressionMetrics
import org.apache.spark.sql.DataFrame
import org.dom4j.io.SAXReader
import org.apache.spark.rdd.RDD
import breeze.linalg._
import org.apache.spark.ml.tempo.algorithm.dataprocess.regression.RegressionPreprocessModel
import org.apache.spark.ml.feature.{MinMaxScalerModel, StandardScalerModel}

import scala.collection.mutable.ArrayBuffer
import scala.xml.transform.{RewriteRule, RuleTransformer}
import scala.xml.{Elem, Node, Null, UnprefixedAttribute, XML}

/**
  * 回归交叉验证
  */
class RegcrossvalidationBehavior extends ControlBehavior {

	/**
	 * Model from the full-data run; execute reads it without a null check after the runs to build
	 * the output model and the middle columns.
	 */
	var classifiers: Model = null
	/**
	 * One row of nine metrics per fold, in getErrorEvaluation's order, followed by a single row of
	 * column means that execute appends after the folds.
	 */
	var errorEvaluation = ArrayBuffer[Array[Double]]()
	/**
	 * One [training rows, validation rows] pair per fold, appended in split order.
	 */
	var numTrainAndValition = ArrayBuffer[Array[Int]]()
	/**
	 * Last MineDataSet returned by the full-data run; it is republished on every key stored in
	 * dataPorts.
	 */
	var mDset: MineDataSet = null
	var modelPorts: ArrayBuffer[String] = null
	var dataPorts: ArrayBuffer[String] = null

	def execute(execution: Execution): Unit = {
		// numFolds sets the number of splits and is also the divisor for the averaged metrics row.
		val numFolds = getInt("numFolds")
		modelPorts = new ArrayBuffer[String]()
		dataPorts = new ArrayBuffer[String]()
		val currentNode = getNode.asInstanceOf[ControlNodeImpl]

		val inScopes = currentNode.getInScope
		val outScopes = currentNode.getOutScope

		val subProcessXML = currentNode.getContentXML
		// 解析子流程时不加载外部实体
		val reader = new SAXReader()
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false)
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
		// The dom4j document is discarded, so malformed sub-process XML fails here before any
		// Spark work starts.
		reader.read(new StringReader(subProcessXML))
		val parserFactory = SAXParserFactory.newInstance()
		parserFactory.setNamespaceAware(false)
		parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
		parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
		// Parses the same XML again into scala.xml, without namespace handling and with external
		// entities disabled.
		val xml = XML.withSAXParser(parserFactory.newSAXParser()).loadString(subProcessXML)
		// RuleTransformer visits every node, so each element labelled process gains
		// subInsight="on", and the rewritten tree is serialized for Executor.
		val rule = new RuleTransformer(new ProcessInsinght("insight"))
		val paramXml = rule.transform(xml)
		val subProcess = paramXml(0).toString
		// 交叉验证的方法获取 训练数据  和校验数据
		val cv = new CrossValidation(numFolds, 1234L)

		val pipeArr = new ArrayBuffer[org.apache.spark.ml.PipelineModel]
		// Reassigned for each input port, so only the last port's validation parts reach the
		// scoring step.
		var validationArr = new Array[org.apache.spark.sql.Dataset[org.apache.spark.sql.Row]](numFolds)
		var splitData: Array[(DataFrame, DataFrame)] = Array()
		var label = ""

		val inParam = new java.util.HashMap[String, Object]()
		val outParam = new java.util.HashMap[String, Object]()

		//out port init
		for (i <- 0 to outScopes.size() - 1) {
			val port = outScopes.get(i)
			// Every output scope is pre-registered with a null value before the sub-process runs.
			outParam.put(port, null)
		}

		var orgCols: Array[String] = null
		var meta: Meta = null
		if (inScopes.size() > 0) {
			for (i <- 0 to inScopes.size() - 1) {
				val port = inScopes.get(i)
				val inDataSet = getInPortValue(port).asInstanceOf[MineDataSet]
				meta = inDataSet.getMeta
				var inDataFrame: DataFrame = inDataSet.getData.asInstanceOf[DataFrame]
				label = util.getLabel(inDataSet)
				orgCols = inDataFrame.schema.fieldNames
				splitData = cv.getRegressionSplitData(inDataFrame)
				validationArr = splitData.map(_._2)
				splitData.foreach(childDataFrame => {
					// Each count() runs a separate Spark job, so every fold costs two extra jobs.
					numTrainAndValition.append(Array(childDataFrame._1.count().toInt, childDataFrame._2.count().toInt))
					//子流程输入
					val childMineDataSet = new MineDataSet
					childMineDataSet.setData(childDataFrame._1)
					childMineDataSet.setMeta(inDataSet.getMeta)
					// Replaces the previous fold's entry for this port, so each run sees only one
					// fold's training data.
					inParam.put(port, childMineDataSet)
					if (subProcess != null) {
						val result = Executor.excute(subProcess, inParam, outParam)
						if (result != null) {
							val keys = result.keySet()
							for (j <- 0 to keys.size() - 1) {
								val key = keys.toArray()(j).asInstanceOf[String]
								result.get(key) match {
									case model: Model =>
										val pipleModel = model.getData.asInstanceOf[org.apache.spark.ml.PipelineModel]
										// Appended in fold order, so pipeArr(i) lines up with
										// validationArr(i) in the zip below.
										pipeArr.append(pipleModel)
									case _ =>
								}
							}
						}
					}
				})
			}
			// A second pass on the unsplit data. Later result keys overwrite classifiers and
			// mDset, while modelPorts and dataPorts keep every key.
			for (i <- 0 to inScopes.size() - 1) {
				val port = inScopes.get(i)
				val inDataSet = getInPortValue(port).asInstanceOf[MineDataSet]
				val inDataFrame: DataFrame = inDataSet.getData.asInstanceOf[DataFrame]
				val mineDataSet = new MineDataSet
				mineDataSet.setData(inDataFrame)
				mineDataSet.setMeta(inDataSet.getMeta)
				inParam.put(port, mineDataSet)
				if (subProcess != null) {
					val result = Executor.excute(subProcess, inParam, outParam)
					if (result != null) {
						val keys = result.keySet()
						for (j <- 0 to keys.size() - 1) {
							val key = keys.toArray()(j).asInstanceOf[String]
							result.get(key) match {
								case model: Model =>
									classifiers = model
									modelPorts = modelPorts :+ key
								case mDataset: MineDataSet =>
									mDset = mDataset
									dataPorts = dataPorts :+ key
								case _ =>
							}
						}
					}
				}
			}
		}

		// zip stops at the shorter array; for example, 3 models and 3 validation sets give 3
		// pairs.
		val modeldata = pipeArr.toArray.zip(validationArr)
		val res = ArrayBuffer[org.apache.spark.sql.Dataset[org.apache.spark.sql.Row]]()
		val vs = new VectorSupport(meta)

		modeldata.foreach { x =>
			val (piplineModel, data) = x
			val df = vs.getDf(data)
			val ds = piplineModel.transform(df)
			res.append(vs.cleanDf(ds))
		}

		res.toArray.map { f =>
			// Picks the first new column whose name contains "prediction". If no such column
			// exists, indexing the empty array throws.
			val predictionCol = f.schema.fieldNames.filter(x => !orgCols.contains(x) && x.contains("prediction"))(0)
			val predictionAndLabels = f.select(predictionCol, label).
				rdd.map(row => (row.get(0).toString.toDouble, row.get(1).toString.toDouble))
			val regressionMetric = new RegressionMetrics(predictionAndLabels)
			errorEvaluation.append(util.getErrorEvaluation(regressionMetric, predictionAndLabels))
		}
		// With 3 folds this is a 3x9 matrix. Summing over Axis._0 gives column sums, so
		// first-column values 1, 2 and 3 average to 6 / 3 = 2.
		val bm = DenseMatrix(errorEvaluation.toArray: _*)
		errorEvaluation append (sum(bm, Axis._0).t.toArray.map(x => x / numFolds))
		val nodeTypeId = getNode.getNodeConfigId
		val id = getNode.getId
		// Wraps the full-data pipeline under this node's config id and id, then copies the
		// producer details and insight from classifiers.
		val model = new Model(nodeTypeId, id, classifiers.getData)
		model.setProducerNodeLabel(classifiers.getProducerNodeLabel)
		model.setProducerNodeId(classifiers.getProducerNodeId)
		model.setInsightData(classifiers.getInsightData)
		modelPorts.foreach(port => {
			this.setPortValue(port, model)
		})
		val baseModel = classifiers.getData.asInstanceOf[org.apache.spark.ml.PipelineModel]

		if (mDset != null) {
			mDset.setMiddleColumns(getDsMiddleCols(baseModel))
		}

		dataPorts.foreach(port => {
			this.setPortValue(port, mDset)
		})
	}

	/**
	 * With three or more stages, stage 0 must be a RegressionPreprocessModel, whose feature vector
	 * column is listed. With exactly four stages, a StandardScaler or MinMaxScaler output column
	 * at stage 1 is added too. For example, [preprocess, StandardScaler, x, y] yields [featureVec,
	 * scaler output].
	 */
	def getDsMiddleCols(model: org.apache.spark.ml.PipelineModel): java.util.ArrayList[String] = {
		var cols: java.util.ArrayList[String] = new java.util.ArrayList[String]()
		val stages = model.stages
		if(stages.size>=3){
			val procModel = stages.apply(0).asInstanceOf[RegressionPreprocessModel]
			cols.add(procModel.getFeatureVec)
			if(stages.size==4){
				stages.apply(1) match {
					case stdModel : StandardScalerModel => cols.add(stdModel.getOutputCol)
					case mmModel: MinMaxScalerModel => cols.add(mmModel.getOutputCol)
					case _ =>
				}
			}
		}
		cols
	}

	/**
	 * Converts the stored Scala rows to Java lists. These are set only when the port's type is
	 * "model"; other ports get an insight holding just the port.
	 */
	override def generateModelInsight(execution: Execution, port: String): RegcrossvalidationInsightData = {
		val insightdata = new RegcrossvalidationInsightData(port)
		val portType = getOutPortObjByCode(port).getType()
		val numTrainAndValitionList = numTrainAndValition.map(x => {
			val row = new java.util.ArrayList[Integer]()
			x.foreach(x => row.add(x))
			row
		})
		val errorEvaluations = errorEvaluation.map(x => {
			val row = new java.util.ArrayList[java.lang.Double]()
			x.foreach(x => row.add(x))
			row
		})
		if ("model".equals(portType)) {
			import collection.JavaConversions._
			insightdata setNumTrainAndValition numTrainAndValitionList
			insightdata setErrorEvaluations errorEvaluations.toList
		}
		insightdata
	}
}

object util {

	/**
	 * Returns null for null or attribute-less metadata. Otherwise it returns a new Meta holding
	 * only attributes whose role is prediction or label.
	 */
	def getUsedColsMeta(sourceMeta: Meta): Meta = {
		if (sourceMeta == null || sourceMeta.getAttributes.size() <= 0) {
			return null
		}
		val meta1 = new Meta
		val sourceAtrrs = sourceMeta.getAttributes
		val attrs = new java.util.HashMap[String, Attribute]
		meta1.setAttributes(attrs)
		val keySet = sourceAtrrs.keySet().toArray().map(x => x.toString)
		keySet.foreach { key =>
			val attr = sourceAtrrs.get(key)
			if (attr.getRole.equals("prediction") || attr.getRole.equals("label")) {
				attrs.put(key, attr)
			}
		}
		meta1
	}

	/**
	 * 获取特征列名
	 */
	def getFeature(mDset: MineDataSet): ArrayBuffer[String] = {
		// Collects names of prediction-role attributes, expanding a TEMPO_VECTOR attribute into
		// its inner attribute names. The order follows HashMap key iteration.
		val metas = getUsedColsMeta(mDset.getMeta).getAttributes
		val features = new ArrayBuffer[String]
		val keySet = metas.keySet().toArray().map(x => x.toString)
		keySet.foreach { key =>
			val attr = metas.get(key)
			if (attr.getRole.equals("prediction")) {
				if ("TEMPO_VECTOR".equals(attr.getType)) {
					val meta = attr.getTempoVectorMeta
					val vectorAttrs = meta.getAttributes
					val vetorKeySet = vectorAttrs.keySet().toArray().map(x => x.toString)
					vetorKeySet.foreach { vectorkey =>
						val vectorAttr = vectorAttrs.get(vectorkey)
						features.append(vectorAttr.getName)
					}
				} else {
					features.append(attr.getName)
				}
			}
		}
		features
	}

	/**
	 * 获取目标列名
	 */
	def getLabel(mDset: MineDataSet): String = {
		// Returns the name of a label-role attribute that is not TEMPO_VECTOR, or "" if there is
		// none. With several candidates, HashMap order decides which one wins.
		val metas = getUsedColsMeta(mDset.getMeta).getAttributes
		val keySet = metas.keySet().toArray().map(x => x.toString)
		val labelKey = keySet.find { key =>
			val attr = metas.get(key)
			attr.getRole.equals("label") && !attr.getType.equals("TEMPO_VECTOR")
		}
		labelKey.map(key => metas.get(key).getName).getOrElse("")
	}

	/**
	 * Returns error variance, MSE, RMSE, MAE, max and min absolute error, and mean, max and min
	 * relative error. For example, pred 5 and label 4 give absolute error 1 and relative error
	 * 0.25. Each aggregate runs its own Spark job.
	 */
	def getErrorEvaluation(regressionMetric: RegressionMetrics, predAndLabel: RDD[(Double, Double)]): Array[Double] = {
		val MSE = regressionMetric.meanSquaredError
		val rmse = Math.sqrt(MSE)
		val absoluteErrs = predAndLabel.map { item =>
			val (pred, label) = (item._1, item._2)
			Math.abs(pred - label)
		}

		val error = predAndLabel.map { item =>
			val (pred, label) = (item._1, item._2)
			pred - label
		}
		// RDD variance divides by n, so errors of 1 and -1 give a variance of 1.
		val errorVar = error.variance()
		val nonZeroLabel = predAndLabel.filter(_._2 != 0.0D)
		// Relative errors use only rows with a non-zero label; if every label is zero, all three
		// relative metrics are reported as 0.
		val isLabelAllZero = if (nonZeroLabel.count().toInt == 0) true else false
		val meanRelative = if (isLabelAllZero) 0 else nonZeroLabel.map { item =>
			val (pred, label) = (item._1, item._2)
			// The divisor is the label's magnitude, so the ratio is never negative; for example,
			// pred 3 and label -2 give 2.5.
			Math.abs(pred - label) / Math.abs(label)
		}.mean()

		val minRelative = if (isLabelAllZero) 0 else nonZeroLabel.map { item =>
			val (pred, label) = (item._1, item._2)
			Math.abs(pred - label) / Math.abs(label)
		}.min()

		val maxRelative = if (isLabelAllZero) 0 else nonZeroLabel.map { item =>
			val (pred, label) = (item._1, item._2)
			Math.abs(pred - label) / Math.abs(label)
		}.max()

		val maxAbsolute = absoluteErrs.max()

		val minAbsolute = absoluteErrs.min()

		Array(errorVar, MSE, rmse, regressionMetric.meanAbsoluteError,
			maxAbsolute, minAbsolute, meanRelative, maxRelative, minRelative)
	}

}

/**
 * Rewrite rule that leaves every node unchanged except elements labelled process. Those are
 * returned with subInsight="on"; % replaces any existing attribute of that name.
 */
class ProcessInsinght(name: String) extends RewriteRule {
	override def transform(n: Node): Seq[Node] = n match {
		case e: Elem if e.label == "process" => {
			val attributes = e.attributes
			val child = e.child
			val nattr = new UnprefixedAttribute("subInsight", "on", Null)
			e % nattr
		}
		case _ => n
	}
}

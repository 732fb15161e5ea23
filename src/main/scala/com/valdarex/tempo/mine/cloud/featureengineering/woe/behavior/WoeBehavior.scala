/*
 * Reads a dataset from the "exa" input port, parses numeric and categorical bin definitions from
 * JSON parameters, and optionally checks that a saved model path exists. It then configures a
 * MeritChiMerge estimator and fits it on that data. The fitted model transforms the data, which is
 * written back into the same MineDataSet with new metadata and sent to the "exa" output port,
 * while the model itself goes to the model port. The model is also serialized to the JSON string
 * in woeModelStr, which generateModelInsight reads, so execute must run first for a model insight
 * to carry content.
 */
package com.valdarex.tempo.mine.cloud.featureengineering.woe.behavior

import java.io.File

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.base.utils.OsUtils
import com.valdarex.tempo.mine.cloud.featureengineering.woe.WoeInsightData
import com.valdarex.tempo.mine.operator.datameta._
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import com.valdarex.tempo.mine.operator.utils.HdfsUtil
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.insight.InsightData
import net.sf.json.{JSONArray, JSONObject}
import org.apache.commons.lang.StringUtils
import org.apache.spark.ml.tempo.process.cleaning.bin._
import org.apache.spark.sql.Dataset

import scala.collection.JavaConversions._
import scala.collection.mutable

/**
 * WOE行为类
 */
class WoeBehavior extends PreprocessBehavior {

  /**
   * Holds the JSON form of the most recently fitted model; it stays empty until execute reaches
   * the end of fitting.
   */
  var woeModelStr = "";
  /**
   * 逻辑处理主方法
   */
  def execute(execution: Execution): Unit = {
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet];
    // A missing input value stops execution with a MineException before any parameter is parsed.
    if (mDset == null) {
      throw new MineException("the value of exa port is null");
    }

    val dataDf = mDset.getData.asInstanceOf[Dataset[_]];

    val inputCols = getString("inputCols").split(",");

    // Every comma-separated entry must parse as an Int, otherwise toInt throws a
    // NumberFormatException.
    val binRules = getString("binRules").split(",").map { f => f.toInt };

    var modelPath: String = null;
    // modelPath stays null when woeModel is unset, which later skips the existence check.
    if (getString("woeModel") != null) modelPath = getString("woeModel");

    val numBinInfoStr = getString("numBinInfos");
    val numBinInfoJSONArray = JSONArray.fromObject(numBinInfoStr);
    val numBinInfos = mutable.ArrayBuffer[NumBinInfo]();
    val numBinSize = numBinInfoJSONArray.size();
    // Each array element is an object mapping column names to arrays of groups shaped [name,
    // lower, upper]. A blank lower bound becomes Double.MinValue and a blank upper bound becomes
    // Double.MaxValue, so ["g1", "", "10"] yields g1 -> (Double.MinValue, 10.0). A repeated group
    // name keeps only its last bounds.
    for (i <- 0 until numBinSize) { //numbINinfo的list
      val numBinInfoJson = numBinInfoJSONArray.getJSONObject(i);
      val numBinIter = numBinInfoJson.keys();
      while (numBinIter.hasNext()) {
        val colName = numBinIter.next().toString();
        var bins = new mutable.HashMap[String, (Double, Double)]();
        val groupJsonArray = numBinInfoJson.getJSONArray(colName);
        for (j <- 0 until groupJsonArray.size()) {
          val group = groupJsonArray.getJSONArray(j);
          val group1 = StringUtils.trim(group.getString(1));
          val group2 = StringUtils.trim(group.getString(2));
          if (group1.length() == 0) {
            bins.put(group.getString(0), (Double.MinValue, group.getDouble(2)));
          }
          else if (group2.length() == 0) {
            bins.put(group.getString(0), (group.getDouble(1), Double.MaxValue));
          }
          else {
            bins.put(group.getString(0), (group.getDouble(1), group.getDouble(2)));
          }

        }
        val numBinInfo = new NumBinInfo(colName, bins.toMap);
        numBinInfos.append(numBinInfo);
      }
    }

    val charBinInfoStr = getString("charBinInfos");
    val charBinInfoJSONArray = JSONArray.fromObject(charBinInfoStr);
    val charBinInfos = mutable.ArrayBuffer[CharBinInfo]();
    val charBinSize = charBinInfoJSONArray.size();

    // Each element is an array whose positions 0 to 3 hold the column name, a flag parsed with
    // toBoolean, a string, and an object mapping group names to member values. They are passed to
    // CharBinInfo in that order.
    for (i <- 0 until charBinSize) { //charbininfo的list
      val charBinInfoJson = charBinInfoJSONArray.getJSONArray(i);
      var bins = new mutable.HashMap[String, Array[String]]();
      val charbins = charBinInfoJson.getJSONObject(3);
      val it = charbins.keys();
      while (it.hasNext()) {
        val goupName = it.next().toString();
        val groupData = charbins.getJSONArray(goupName);
        val groupDatas = new mutable.ArrayBuffer[String]();
        for (j <- 0 until groupData.length) {
          groupDatas.append(groupData.get(j).toString());
        }
        bins.put(goupName, groupDatas.toArray);

      }
      val charBinInfo = new CharBinInfo(charBinInfoJson.get(0).toString(), charBinInfoJson.get(1).toString().toBoolean, charBinInfoJson.get(2).toString(), bins.toMap);
      charBinInfos.append(charBinInfo);
    }

    val isLoadModel = getBoolean("isLoadWoeModel");

    if (isLoadModel && modelPath != null) {
      if (OsUtils.isWindows) {
        var windowsModelSaveRootPath = modelPath;
        if (modelPath.startsWith("file:///")) {
          windowsModelSaveRootPath = modelPath.replace("file:///", "");
        }
        else if (modelPath.startsWith("file:/")) {
          windowsModelSaveRootPath = modelPath.replace("file:/", "");
        }

        val file = new File(windowsModelSaveRootPath);
        if (!file.exists()) {
          val e = new MineException();
          e.setCode("ALG-E128")
          throw e;
        }
      }
      else {
        {
          // On other systems the path is looked up through HDFS; either kind of miss raises a
          // MineException with code ALG-E128.
          if (!HdfsUtil.pathIsExist(modelPath)) {
            val e = new MineException();
            e.setCode("ALG-E128");
            throw e;
          }
        }
      }
    }

    val isSuperviseBin = getBoolean("isSuperviseBin");
    val minBinNum = getInt("minbiningnum");
    val minX2value = getDouble("minchisquare");
    val stopRule = getInt("stopRule");

    val label = getString("label");
    val goodName = getString("goodName");
    val equFreq: java.util.Map[String, java.util.List[String]] = getMapList("equfreqMap");
    // The original map keys are discarded: each value list supplies the key from its first element
    // and an Int from its second. When two lists share a first element, only one entry survives.
    val equfreqMap = mapAsScalaMap(equFreq).map(f => {
      val f2 = f._2;
      (f2(0), f2(1).toInt);
    }).toMap
    val positiveValue = getDouble("posInifnity");
    val nagetiveValue = getDouble("neInifnity");
    val isReplace = getBoolean("isReplaceInifnity");


    val chiMerge = new MeritChiMerge("MeritChiMerge")
      .setInputCols(inputCols)
      .setBinRules(binRules)
      .setNumBinInfos(numBinInfos.toArray)
      .setEqufreqMap(equfreqMap)
      .setCharBinInfos(charBinInfos.toArray)
      .setIsLoad(isLoadModel)
      .setIsSuperviseBin(isSuperviseBin)
      .setMinBinNum(minBinNum)
      .setMinX2value(minX2value)
      .setStopRule(stopRule)
      .setGoodName(goodName)
      .setModelPath(modelPath)
      .setLabelName(label)
      .setPositiveValue(positiveValue)
      .setNagetiveValue(nagetiveValue)
      .setIsReplace(isReplace)

    val woemodel = chiMerge.fit(dataDf);

    val outPutDf = woemodel.transform(dataDf);
    // The fitted model is turned into a map and then into JSON, so the model insight can be served
    // without refitting.
    val woeModelMap = MeritChiMergeModel.convertWoeModel2Map(woemodel);
    woeModelStr = JSONObject.fromObject(woeModelMap).toString();

    // The incoming dataset object is reused: its metadata and data are replaced in place before it
    // is sent out on "exa".
    val newMeta = getMeta("newMetadata");
    mDset.setMeta(newMeta);
    mDset.setData(outPutDf);
    setOutPortValue("exa", mDset);
    val nodeTypeId = this.getNode.getNodeConfigId;
    val id = this.getNode.getId;
    val portModel = new Model(nodeTypeId, id, woemodel);
    setModelPortValue(portModel);

  }

  override def generateModelInsight(execution: Execution, port: String): InsightData = {
    val insightdata = new WoeInsightData(port);
    // Only ports of type "model" receive the JSON string; for any other port, the insight is
    // returned without it.
    if (this.getOutPortObjByCode(port).getType == "model") {
      insightdata.setWoeModelStr(woeModelStr);
    }
    insightdata;
  }
}

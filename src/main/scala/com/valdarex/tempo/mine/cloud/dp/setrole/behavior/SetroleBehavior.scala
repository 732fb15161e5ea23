/*
 * Applies column roles from the "metadata" parameter to the dataset on the exa input port and
 * sends that dataset to both the exa and ori outputs. If a column was given the "id" role, it
 * first checks that the column's values are unique. generateNodeInsight builds a
 * SetroleInsightData from two things: the earlier roles in "preMetadata" and the roles the dataset
 * currently holds, with current column names grouped by role. It reads the exa input again rather
 * than the outputs.
 */
package com.valdarex.tempo.mine.cloud.dp.setrole.behavior

import java.util

import com.valdarex.tempo.mine.base.utils.MineBaseUtil
import com.valdarex.tempo.mine.cloud.dp.SetroleInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, AttributeUtil, MineDataSet}
import com.valdarex.tempo.mine.operator.exception.MetaNotFoundException
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import org.apache.log4j.Logger

class SetroleBehavior extends PreprocessBehavior {

  val LOGGER = Logger.getLogger("SetroleBehavior")

  /**
    * 获取算子 exa 输入口的数据集
    */
  def getMineDset(): MineDataSet = {
    this.getInPortValue("exa").asInstanceOf[MineDataSet]
  }

  /**
    * 算子执行方法，所有算子处理的逻辑写在当前方法中
    *
    * @param execution 算子的执行环境上下文
    */
  def execute(execution: Execution) {
    //输入数据集
    val mDset = this.getMineDset
    // Only array-form entries can set this, so a one-value entry giving "id" skips the uniqueness
    // check; with several id entries the last one wins.
    var idColumn: String = null;
    if (mDset == null) {
      throw new Exception("the value of exa port    is null")
    }

    //算子的参数
    val metas = this.getMapList("metadata")

    import scala.collection.JavaConversions.mapAsScalaMap

    metas.map(f => {
      val key = f._1
      val value = f._2
      // A one-element list is the role for the column named by the key; longer lists are parsed as
      // an attribute whose key must be a numeric index, or parseInt throws NumberFormatException.
      if (value.size() == 1) {
        //列名称
        mDset.getMeta.setRole(key, value.get(0))
      } else {
        val index = Integer.parseInt(key);
        val attribute = AttributeUtil.extractAttributeFormArray(index, value);
        mDset.getMeta.setRole(attribute.getName, attribute.getRole)
        if (attribute.getRole.equals("id")) {
          idColumn = attribute.getName;
        }

      }

    });
    if (idColumn != null) {
      MineBaseUtil.verifyIdIsUnique(mDset.getData(), idColumn);
    }
    // One dataset object feeds both output ports.
    this.setOutPortValue("exa", mDset)
    this.setOutPortValue("ori", mDset)
  }

  /**
    * 生成算子执行洞察内容，以备前端算子执行结果功能使用
    *
    * @param execution 算子执行上下文环境
    * @return Insight
    */
  override def generateNodeInsight(execution: Execution): SetroleInsightData = {
    val mDset = this.getMineDset()
    val setrole = new SetroleInsightData("node_default")
    try {
      val preMetadata = this.getMapList("preMetadata")
      val source = new util.HashMap[String, String]()
      //原角色
      import scala.collection.JavaConversions.mapAsScalaMap
      preMetadata.foreach(f => {
        val metaList = f._2
        val filedName = metaList.get(0)
        // Each preMetadata list holds the name at index 0 and the role at index 3; a shorter list
        // throws an index error that the catch below does not handle.
        val filedRole = metaList.get(3)
        source.put(filedName, filedRole)
      });

      setrole.setSourceRole(source)

      var inputNameList: util.ArrayList[String] = new util.ArrayList[String]()
      var outputNameList: util.ArrayList[String] = new util.ArrayList[String]()
      var regularNameList: util.ArrayList[String] = new util.ArrayList[String]()
      var idNameList: util.ArrayList[String] = new util.ArrayList[String]
      var wordsegNameList: util.ArrayList[String] = new util.ArrayList[String]
      val target = new util.HashMap[String, String]()

      // Each attribute joins at most one list, so "prediction" counts as input and "label" as
      // output; other roles appear only in the target map.
      mDset.getMeta.getAttributes.map(item => {
        val attr = item._2
        val name = attr.getName
        if (attr.getRole.equals("prediction")) {
          inputNameList.add(name)
        } else if (attr.getRole.equals("label")) {
          outputNameList.add(name)
        } else if (attr.getRole.equals("regular")) {
          regularNameList.add(name)
        } else if (attr.getRole.equals("id")) {
          idNameList.add(name)
        } else if (attr.getRole.equals("wordseg")) {
          wordsegNameList.add(name)
        }

        target.put(attr.getName, attr.getRole)
      })

      setrole.setInputNameList(inputNameList)
      setrole.setOutputNameList(outputNameList)
      setrole.setRegularNameList(regularNameList)
      setrole.setTargetRole(target)
      setrole.setIdNameList(idNameList)
      setrole.setWordsegNameList(wordsegNameList)
    } catch {
      // Only MetaNotFoundException is caught, so the insight may be returned partly filled.
      case ex: MetaNotFoundException => LOGGER.error("" + ex.getMessage + "; meta name is " + ex.getMetaName)
    }

    setrole

  }

}

/*
 * Balances class counts in a Spark dataset taken from the "exa" input port and puts the result
 * back on that port. execute reads the method, the conditions and an optional seed, parses each
 * condition, and passes it to Balance either by absolute size or by ratio. A title table is
 * recorded before and after balancing. generateNodeInsight builds its profile from fields that
 * execute sets, so execute must run first.
 */
package com.valdarex.tempo.mine.cloud.dp.balance.behavior

import java.util

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.dp.balance.BalanceInsightData
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import com.valdarex.tempo.mine.operator.Execution
import org.apache.spark.sql.{Dataset, Row}

import com.valdarex.tempo.mine.operator.datameta.MineDataSet

import scala.collection.JavaConversions._
import org.apache.spark.ml.tempo.process.cleaning.balance.Balance

class BalanceBehavior extends PreprocessBehavior{
  /**
   * Both fields are filled only by execute and are read later by generateNodeInsight.
   */
  var balanceMethod = ""
  var balanceConditions:util.List[String] = null
  def execute(execution:Execution): Unit ={
    val mDset = getInPortValue("exa").asInstanceOf[MineDataSet]
    if(mDset == null) {
      throw new MineException("the value of exa port is null")
    }
    balanceConditions = getList[String]("balanceConditions")
    balanceMethod = getString("balanceMethod")
    // Used when no seed parameter is set.
    var seed = 123456
    if(getString("seed") != null){
      seed = getInt("seed")
    }
    val dataset=mDset.getData.asInstanceOf[Dataset[Row]]
    var fieldLables = dataset.columns.toList
    addInsightTitleTable(extractTitleTable(fieldLables, dataset))
    println(dataset.count())
    // each condition is "field,value,amount"
    val resDf = balanceMethod match{
      case "AbsoluteNum" =>
        // A condition with fewer than three comma-separated parts fails on indexing, and a
        // non-integer amount fails in toInt. For example, "label,1,500" becomes ("label","1",500).
        val params = balanceConditions.map( f =>f.split(",")).map(x => (x(0), x(1), x(2).toInt)).toArray
        Balance.balanceBySize(dataset,params,seed)
      case "RelativeProportion" =>
        val params = balanceConditions.map( f =>f.split(",")).map(x => (x(0), x(1), x(2).toDouble)).toArray
        Balance.balanceByRatio(dataset,params,seed)
      case _ =>
        val e = new MineException()
        e.setCode("ALG-E119")
        throw e
    }

    fieldLables = resDf.columns.toList
    addInsightTitleTable(extractTitleTable(fieldLables, resDf))
    // The input MineDataSet is reused with its data replaced, so the out port carries the same
    // wrapper object.
    mDset.setData(resDf)
    setOutPortValue("exa", mDset)
  }
  override def generateNodeInsight(execution:Execution):BalanceInsightData = {
    val insightData = new BalanceInsightData("node_default")
    insightData.setTitleTables(getInsightTitleTables)
    insightData.putViewDesc("method", "balance." + balanceMethod)
    insightData.addChildLocaleKey("AbsoluteNum")
    insightData.addChildLocaleKey("RelativeProportion")
    var profile = "balance.profile1balance." + balanceMethod + "balance.profile2"
    var i = 0
    // Only the value and amount go into the profile. For "y,a,100" and "y,b,50" it appends
    // a（100）；b（50）。, and only the last condition ends with 。.
    for(a <- balanceConditions.map( f =>f.split(","))){
      i = i +1
      if(i != balanceConditions.size()){
        profile = profile + a(1) + "（" + a(2) + "）；"
      }else{
        profile = profile + a(1) + "（" + a(2) + "）。"
      }
    }
    insightData.setProfile(profile)
    insightData.addProfileLocaleKeyLabel("balance.AbsoluteNum")
    insightData.addProfileLocaleKeyLabel("balance.RelativeProportion")
    insightData.addProfileLocaleKeyLabel("balance.profile1")
    insightData.addProfileLocaleKeyLabel("balance.profile2")
    return insightData
  }
}

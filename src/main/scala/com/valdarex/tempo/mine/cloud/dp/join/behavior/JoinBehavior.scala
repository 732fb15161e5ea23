/*
 * Joins two MineDataSets from the leftexa and rightexa ports on configured key pairs and publishes
 * the result, with a matching Meta, on the exa port. execute first gives column names found in
 * both inputs a _leftDf or _rightDf suffix. It then joins on the AND of the key equalities and
 * folds keys that share a name on both sides back into one plain column. getNewMeta applies the
 * same naming rules to attribute metadata so data and meta agree. getJoinMap unpacks the
 * joinConditions rows into parallel arrays, which execute and the insight text from
 * generateNodeInsight and getJoinConditions both use.
 */
package com.valdarex.tempo.mine.cloud.dp.join.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.cloud.dp.join.JoinInsightData
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, Meta, MineDataSet}
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import org.apache.spark.sql.catalyst.plans.{FullOuter, JoinType, RightOuter}
import org.apache.spark.sql.functions.coalesce
import org.apache.spark.sql.types.{StructField, StructType}
import scala.collection.JavaConversions._
import scala.collection.mutable

class JoinBehavior extends PreprocessBehavior {
  def execute(execution: Execution): Unit = {
    println("Run " + this.getClass.getName)

    var mDsetLeft = getInPortValue("leftexa").asInstanceOf[MineDataSet]
    var mDsetRight = getInPortValue("rightexa").asInstanceOf[MineDataSet]
    if(mDsetLeft!=null && mDsetRight!=null){
      val joinConditions=getMapList("joinConditions")
      // joinLeftColl and joinRightColl are arrays held in this fresh map, so the updates below
      // change them in place; index i of each forms one key pair.
      val joinMap=getJoinMap(joinConditions)
      val joinLeftColl=joinMap("left")
      val joinRightColl=joinMap("right")

      var leftDf=mDsetLeft.getData
      var rightDf=mDsetRight.getData

      // Input title tables are recorded before renaming, so they show the original column names.
      addInsightTitleTable(extractTitleTable(leftDf.columns.toList, leftDf))
      addInsightTitleTable(extractTitleTable(rightDf.columns.toList, rightDf))
      val leftcols=leftDf.columns
      val rightcols=rightDf.columns

      val joinSameColArr =Array[String]()
      // A name present in both inputs gets _leftDf here and _rightDf below so Spark can resolve
      // each side. If it is also a join key, only the first matching slot is renamed, because
      // indexOf finds only the first.
      val leftColNew=leftcols.map(x=>{
        if(rightcols contains(x)) {
          if(joinLeftColl.contains(x)){
            joinLeftColl.update(joinLeftColl.indexOf(x),x+"_leftDf")
          }
          x+"_leftDf"
        }else{
          x
        }
      })
      val rightColNew=rightcols.map(x=>{
        if(leftcols contains(x)){
          if(joinRightColl.contains(x)){
            joinRightColl.update(joinRightColl.indexOf(x),x+"_rightDf")
          }
          x+"_rightDf"
        }else{
          x
        }
      })

      leftDf=leftDf.toDF(leftColNew: _*)
      rightDf=rightDf.toDF(rightColNew:_*)

      val newColsR=rightDf.columns
      val newColsL=leftDf.columns
      // Suffixes any key slot whose name is no longer among the renamed columns, such as a second
      // occurrence of a shared key that the update above left plain.
      val joinRightCollNew=joinRightColl.map(x=>{
        if(newColsR contains(x)) x
        else x+"_rightDf"
      })
      val joinLeftCollNew=joinLeftColl.map(x=>{
        if(newColsL contains(x)) x
        else x+"_leftDf"
      })



      // All key pairs are ANDed; reduce throws on an empty key list, so at least one condition
      // with a non-empty left column is needed.
      val joinExprs =joinLeftCollNew.zip(joinRightCollNew)
        .map{case (x,y)=> leftDf(x) === rightDf(y)}
        .reduce(_ && _)
      // The joinType string goes straight to Spark's join, so it must be a join type Spark
      // accepts.
      var resDf = leftDf.join(rightDf,joinExprs,getString("joinType"))

      //get the same columns and drop the right columns and rename the left same columns name
      val sameCols=joinLeftColl.zip(joinRightColl).filter(x=>x._1.replace("_leftDf", "") == x._2.replace("_rightDf", "")).map(x=>x)

      // With left [id, name], right [id, age] and condition id = id, the inputs became [id_leftDf,
      // name] and [id_rightDf, age]. The pair (id_leftDf, id_rightDf) is kept, and the join yields
      // [id_leftDf, name, id_rightDf, age].
      if(sameCols.length>0){
        val leftSameCols=sameCols.map(x=>x._1)
        val rightSameCols=sameCols.map(x=>x._2)
        // In a right or full join a right row without a left match has only the right copy of the
        // key, so the left copy takes it there.
        if (Seq(RightOuter, FullOuter).contains(JoinType(getString("joinType"))))
          // The right copy is cast to the left copy's type so coalesce gets one result type.
          sameCols.foreach { case (l, r) => resDf = resDf.withColumn(l, coalesce(resDf(l), resDf(r).cast(resDf.schema(l).dataType))) }
        // The right copy is then redundant, so it is dropped and the left copy gets its plain name
        // back. The example ends as [id, name, age].
        resDf = resDf.drop(rightSameCols:_*)
        val schema=resDf.schema
        // Only left copies of same-named keys lose their suffix; other shared columns keep both
        // suffixed copies. Rebuilding over the same rows with a new schema keeps each field's type
        // and nullability.
        val schemaNew = StructType(schema.fields.map(x => if (leftSameCols.contains(x.name)) StructField(x.name.replace("_leftDf", ""), x.dataType, x.nullable) else x))
        resDf = resDf.sparkSession.createDataFrame(resDf.rdd, schemaNew)
      }

      val mineDataSetNew=new MineDataSet
      // The meta is derived from the input metas, not from resDf, so it relies on getNewMeta
      // applying the same rules.
      mineDataSetNew.setMeta(getNewMeta(mDsetLeft.getMeta,mDsetRight.getMeta))
      mineDataSetNew.setData(resDf)
      addInsightTitleTable(extractTitleTable(resDf.columns.toList, resDf))
      setOutPortValue("exa", mineDataSetNew)

      execution.status("RUNNING")
    }else{
      // Reached when either input port holds no data set.
      throw new MineException("the value of exa port is null")
    }
  }

  def getNewMeta(leftMeta:Meta,rightMeta:Meta):Meta={
    val joinConditions=getMapList("joinConditions")
    var attributes=mutable.Map[String,Attribute]()
    var sameNameTemp=Array[String]()
    var sameNameCondition=Array[String]()
    // Collects condition rows whose left and right columns have the same name, which are the keys
    // execute merges into one column.
    for((a,b)<-joinConditions if(b(0)==b(2))){
      sameNameCondition=sameNameCondition:+b(0)
    }

    for((a,b)<-leftMeta.getAttributes){
      val newAtt=b.clone()
      var leftName=newAtt.getName
      var flag=false
      for((x,y)<-rightMeta.getAttributes){
        if(leftName==y.getName) flag=true
      }
      if(flag){
        sameNameTemp=sameNameTemp:+leftName
        // A shared name that is not a same-named key gets the suffix on both name and label; a
        // same-named key keeps its plain name.
        if(sameNameCondition.indexOf(leftName)< 0){
          leftName=newAtt.getName+"_leftDf"
          newAtt.setName(newAtt.getName+"_leftDf")
          newAtt.setLabel(newAtt.getLabel+"_leftDf")
        }
      }
      attributes += (leftName -> newAtt)
    }
    for((a,b)<-rightMeta.getAttributes){
      val newAtt=b.clone()
      var rightName=newAtt.getName
      // A name also seen on the left is added only as a suffixed copy; a same-named key is skipped
      // because the left attribute already stands for it.
      if(sameNameTemp.indexOf(rightName)> -1){
        if(sameNameCondition.indexOf(rightName)< 0){
          rightName=newAtt.getName+"_rightDf"
          newAtt.setName(newAtt.getName+"_rightDf")
          newAtt.setLabel(newAtt.getLabel+"_rightDf")
          attributes += (rightName -> newAtt)
        }
      }else{
        attributes += (rightName -> newAtt)
      }
    }
    var meta= new Meta
    meta.setAttributes(attributes)
    meta
  }

  def getJoinMap( joinConditions: mutable.Map[String, java.util.List[String]]):mutable.Map[String,Array[String]]={
    val result=  mutable.Map[String, Array[String]]()
    var left=Array[String]()
    var leftName=Array[String]()
    var expression=Array[String]()
    var right=Array[String]()
    var rightName=Array[String]()
    var _type=Array[String]()
    // Rows with an empty left column are skipped. Each kept row adds one element to each of the
    // six arrays, from positions 0 to 5, so index i lines up across them.
    for ( (a,b)<-joinConditions if(b(0)!="")){
      left=left:+b(0)
      expression=expression:+b(1)
      right=right:+b(2)
      _type=_type:+b(3)
      leftName=leftName:+b(4)
      rightName=rightName:+b(5)
    }
    result+=("left"->left)
    result+=("expression"->expression)
    result+=("right"->right)
    result+=("_type"->_type)
    result+=("leftName"->leftName)
    result+=("rightName"->rightName)
    result
  }

  /**
   * Title tables come from those added through addInsightTitleTable, which execute calls. The view
   * description, profile label and child locale key all name the join type as <joinType>_join.
   */
  override def generateNodeInsight(execution: Execution): JoinInsightData = {
    var joinInsightData: JoinInsightData = new JoinInsightData("node_default")
    joinInsightData.setTitleTables(this.getInsightTitleTables())
    val mergedMetaNames=getList("mergedMetaNames")
    val joinConditions=getMapList("joinConditions")
    val joinMap=getJoinMap(joinConditions)
    val mDsetLeft = getInPortValue("leftexa").asInstanceOf[MineDataSet]
    val mDsetRight = getInPortValue("rightexa").asInstanceOf[MineDataSet]

    joinInsightData.putViewDesc("joinTypeName", "join." + getString("joinType") +"_join")
    joinInsightData.putViewDesc("mergedCol", mergedMetaNames.mkString(","))
    val profile=getJoinConditions(joinMap)
    joinInsightData.putViewDesc("conditionName",profile)

    joinInsightData.setProfile(profile)
    joinInsightData.addProfileLocaleKeyLabel("join.lefttable")
    joinInsightData.addProfileLocaleKeyLabel("join.righttable")
    joinInsightData.addProfileLocaleKeyLabel("join." + getString("joinType") +"_join")

    addLocaleKeyList(joinInsightData, getString("joinType"))
    joinInsightData
  }

  /**
   * With leftName [id, dt], expression [=, <], rightName [uid, day] and _type [AND, OR], the
   * result is "join.lefttable.id=join.righttable.uid OR join.lefttable.dt<join.righttable.day".
   * The first row's _type is never used.
   */
  def getJoinConditions(joinMap:mutable.Map[String,Array[String]]):String={
    var conditionName=""
    for(i <- 0 until joinMap("left").length)
      if(joinMap("left")(i)!=""){
        if(!conditionName.equals("")) conditionName = conditionName + " " + joinMap("_type")(i) + " "
        conditionName=conditionName+"join.lefttable"+"."+joinMap("leftName")(i) + joinMap("expression")(i) +"join.righttable"+"."+joinMap("rightName")(i)
      }
    conditionName
  }

  /**
   * These child locale keys lack the "join." prefix that the profile labels carry.
   */
  def addLocaleKeyList(joinInsightData: JoinInsightData, joinType: String): Unit = {
    joinInsightData.addChildLocaleKey(joinType +"_join")
    joinInsightData.addChildLocaleKey("lefttable")
    joinInsightData.addChildLocaleKey("righttable")

  }
}

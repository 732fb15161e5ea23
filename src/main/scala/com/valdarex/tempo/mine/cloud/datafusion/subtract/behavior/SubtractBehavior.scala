/*
 * Removes from a master dataset every row that matches some row of a comparison dataset, then
 * writes what is left to the out port with the metadata parameter. execute reads both inputs and
 * the JSON parameters and pairs each comparison field with a master field by position. It collects
 * the chosen comparison columns to the driver and picks one of three filter methods from the list
 * of and/or methods. Each filter method broadcasts the collected rows. In a row filter on the
 * master, it compares every master row with each comparison row field by field, by declared type,
 * and keeps the row only when no comparison row matches.
 */
package com.valdarex.tempo.mine.cloud.datafusion.subtract.behavior

import java.sql.Timestamp

import com.valdarex.tempo.mine.cloud.datafusion.subtract.behavior.SubtractUtils._
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta._
import com.valdarex.tempo.mine.operator.impl.PreprocessBehavior
import net.sf.json.JSONArray
import org.apache.spark.sql.{DataFrame, Dataset, Row}

import scala.collection.mutable.ArrayBuffer
import scala.util.control.Breaks._

/**
 * Holds no state of its own: ports and parameters come through inherited members, and execute
 * passes every value to the filter methods as arguments.
 */
class SubtractBehavior extends PreprocessBehavior
{
  override def execute(execution: Execution): Unit = {
    //取数
    val mDset1 = getInPortValue("exa1").asInstanceOf[MineDataSet]
    val mDset2 = getInPortValue("exa2").asInstanceOf[MineDataSet]
    val masterDf = mDset1.getData.asInstanceOf[Dataset[Row]]
    var comparsionDf = mDset2.getData.asInstanceOf[Dataset[Row]]
    val meta = getMeta("metadata")

    //取参
    val comparsionFileds = getString("comparsionFileds")
    val masterFileds = getString("masterFileds")
    val methods = getString("methods")
    val commonFiledTypes = getString("filedTypes")
    var comparsionFiledArr = new ArrayBuffer[String]()
    var methodArr = new ArrayBuffer[String]()
    var commonFiledTypeArr = new ArrayBuffer[String]()
    var comparsionFiled2MasterMap:Map[String, String] = Map()

    val comparsionFiledArray = JSONArray.fromObject(comparsionFileds).toArray()
    val masterFiledArray = JSONArray.fromObject(masterFileds).toArray()
    // Fields pair by position: the i-th comparison field maps to the i-th master field, so the
    // master list needs at least as many entries or indexing fails. A repeated comparison field
    // stays twice in the list, but the map keeps only its last master name.
    for(i <- 0.until(comparsionFiledArray.length)){
      val comparsionFiled = comparsionFiledArray(i).toString
      val masterFiled = masterFiledArray(i).toString
      comparsionFiledArr.append(comparsionFiled)
      comparsionFiled2MasterMap += (comparsionFiled -> masterFiled)
    }
    JSONArray.fromObject(methods).toArray().foreach(x => methodArr.append(x.toString))
    // Types are also read by position, and the filter methods index them with the same j as the
    // field list, so this list needs at least as many entries as the fields.
    JSONArray.fromObject(commonFiledTypes).toArray().foreach(x => commonFiledTypeArr.append(x.toString))


    // Only the compared columns are kept before collect, which limits what is pulled to the driver
    // and broadcast; the whole selection must still fit in driver memory, and head throws when no
    // comparison field is given.
    comparsionDf = comparsionDf.select(comparsionFiledArr.head, comparsionFiledArr.tail:_*)
    val comparsionArr = comparsionDf.collect()


    var filterDf: Dataset[Row]=null
    //根据methods确定处理方法
    if(countArrayValueFun(methodArr,"and") == methodArr.length){ //全and处理
      filterDf = processAllAndSubtract(masterDf, comparsionArr, comparsionFiledArr, commonFiledTypeArr, comparsionFiled2MasterMap)
    }else if(countArrayValueFun(methodArr,"or") == methodArr.length){ //全or处理
      filterDf = processAllOrSubtract(masterDf, comparsionArr,comparsionFiledArr, commonFiledTypeArr,comparsionFiled2MasterMap)
    }else{ //and or混合处理
      filterDf = processMixSubtract(masterDf, comparsionArr, comparsionFiledArr, commonFiledTypeArr, methodArr,comparsionFiled2MasterMap)
    }

    //返回值
    val outDataSet = new MineDataSet
    outDataSet.setMeta(meta)
    outDataSet.setData(filterDf)
    setOutPortValue("out", outDataSet)
  }

  /**
    * 全and处理
    */
  def processAllAndSubtract(masterDf: DataFrame, comparsionArr: Array[Row], commonFiledArr: ArrayBuffer[String], commonFiledTypeArr: ArrayBuffer[String],comparsionFiled2MasterMap:Map[String, String])={
    //广播变量
    val sparkSession = masterDf.sparkSession
    val sc = sparkSession.sparkContext
    // Broadcasting sends the collected rows to executors once rather than inside every task
    // closure; each filter call reads them through value.
    val comparsionDataBd = sc.broadcast(comparsionArr)
    // A master row survives only if no comparison row equals it on every listed field. Example
    // with fields id and name: master (1, a) against (1, b) gives [true, false] and is skipped,
    // then against (1, a) gives [true, true], which is recorded, so the row is dropped.
    val filterDf = masterDf.filter((masterRow: Row) => {
      val comparsionData = comparsionDataBd.value
      var bRowFlagArr = ArrayBuffer[Array[Boolean]]()

      //遍历对比数据,所有字段比较
      breakable {
        for (comparsionRow <- comparsionData) {
          var bTempFlagArr = new Array[Boolean](commonFiledArr.length)

          breakable {
            // The inner breakable catches the break on the first unequal field, leaving the later
            // flags false, and the outer loop goes on to the next comparison row.
            for (j <- 0.until(commonFiledArr.length)) {
              val fieldName = commonFiledArr(j)
              val fieldType = commonFiledTypeArr(j)
              bTempFlagArr(j) = false
              // get throws if a field has no master mapping; names here come from the same parsed
              // list as the map keys.
              val masterFiledName=comparsionFiled2MasterMap.get(fieldName).get
              fieldType match {
                //相等，标记为true，不等退出循环
                case "STRING" | "TEXT" => {
                  // Scala == on strings is null safe, so two null values count as equal.
                  if (masterRow.getAs[String](masterFiledName) == comparsionRow.getAs[String](fieldName)) {
                    bTempFlagArr(j) = true
                  } else {
                    //退出循环
                    break
                  }
                }
                case "INT" => {
                  if (masterRow.getAs[Int](masterFiledName) == comparsionRow.getAs[Int](fieldName)) {
                    bTempFlagArr(j) = true
                  } else {
                    //退出循环
                    break
                  }
                }
                case "LONG" => {
                  if (masterRow.getAs[Long](masterFiledName) == comparsionRow.getAs[Long](fieldName)) {
                    bTempFlagArr(j) = true
                  } else {
                    //退出循环
                    break
                  }
                }
                case "DOUBLE" => {
                  if (masterRow.getAs[Double](masterFiledName) == comparsionRow.getAs[Double](fieldName)) {
                    bTempFlagArr(j) = true
                  } else {
                    //退出循环
                    break
                  }
                }
                case "FLOAT" => {
                  if (masterRow.getAs[Float](masterFiledName) == comparsionRow.getAs[Float](fieldName)) {
                    bTempFlagArr(j) = true
                  } else {
                    //退出循环
                    break
                  }
                }
                case "TIMESTAMP" => {
                  if (masterRow.getAs[Timestamp](masterFiledName) == comparsionRow.getAs[Timestamp](fieldName)) {
                    bTempFlagArr(j) = true
                  } else {
                    //退出循环
                    break
                  }
                }
                // An unknown type leaves its flag false, so in this mode such a field stops every
                // comparison row from matching and the master row is kept.
                case _ => {}
              }
            }
          }

          //如果没有false，说明全and符合，保留，结束比较
          if(!bTempFlagArr.contains(false)) {
            bRowFlagArr += bTempFlagArr
            //结束循环
            break
          }
        }
      }
          bRowFlagArr.length == 0
    })
    filterDf
  }

  /**
    * 全or处理
    */
  def processAllOrSubtract(masterDf: DataFrame, comparsionArr: Array[Row], commonFiledArr: ArrayBuffer[String], commonFiledTypeArr: ArrayBuffer[String],comparsionFiled2MasterMap:Map[String, String]) = {
    //广播变量
    val sparkSession = masterDf.sparkSession
    val sc = sparkSession.sparkContext
    val comparsionDataBd = sc.broadcast(comparsionArr)

    // A master row is dropped as soon as one listed field equals that field in any comparison row.
    // Example: master (1, a) and comparison row (2, a) give [false, true], so the row is dropped.
    val filterDf = masterDf.filter((masterRow: Row) => {
      val comparsionData = comparsionDataBd.value
      var bRowFlagArr = ArrayBuffer[Array[Boolean]]()

      //遍历对比数据
      breakable {
        for (comparsionRow <- comparsionData) {
          var bTempFlagArr = new Array[Boolean](commonFiledArr.length)

          breakable {
            // Here break fires on the first equal field, so fields after it are not checked and
            // stay false; unequal fields just continue the loop.
            for (j <- 0.until(commonFiledArr.length)) {
              val fieldName = commonFiledArr(j)
              val fieldType = commonFiledTypeArr(j)
              bTempFlagArr(j) = false
              val masterFiledName=comparsionFiled2MasterMap.get(fieldName).get
              fieldType match {
                //相等，标记为true，结束循环
                case "STRING" | "TEXT" => {
                  if (masterRow.getAs[String](masterFiledName) == comparsionRow.getAs[String](fieldName)) {
                    bTempFlagArr(j) = true
                    //退出循环
                    break
                  }
                }
                case "INT" => {
                  if (masterRow.getAs[Int](masterFiledName) == comparsionRow.getAs[Int](fieldName)) {
                    bTempFlagArr(j) = true
                    //退出循环
                    break
                  }
                }
                case "LONG" => {
                  if (masterRow.getAs[Long](masterFiledName) == comparsionRow.getAs[Long](fieldName)) {
                    bTempFlagArr(j) = true
                    //退出循环
                    break
                  }
                }
                case "DOUBLE" => {
                  // DOUBLE compares string forms, and the comparison value is read as Any. A
                  // stored double 1.0 gives "1.0" on both sides and matches, while an integer 1 in
                  // the comparison column gives "1" against "1.0" and does not; a null comparison
                  // value becomes null and never matches.
                  if (masterRow.getAs[Double](masterFiledName).toString.equals(Option(comparsionRow.getAs[Any](fieldName)).map(_.toString).orNull)) {
                    bTempFlagArr(j) = true
                    //退出循环
                    break
                  }
                }
                case "FLOAT" => {
                  if (masterRow.getAs[Float](masterFiledName) == comparsionRow.getAs[Float](fieldName)) {
                    bTempFlagArr(j) = true
                    //退出循环
                    break
                  }
                }
                case "TIMESTAMP" => {
                  if (masterRow.getAs[Timestamp](masterFiledName) == comparsionRow.getAs[Timestamp](fieldName)) {
                    bTempFlagArr(j) = true
                    //退出循环
                    break
                  }
                }
                case _ => {}
              }
            }
          }

          //如果有true,说明有一个字段or满足，保留，结束比较
          if(bTempFlagArr.contains(true)) {
            bRowFlagArr += bTempFlagArr
            //结束循环
            break
          }
        }
      }
        // Works as an emptiness check, since at most one flag array is ever recorded.
        bRowFlagArr.length <= 0
    })
    filterDf
  }


  /**
    * and or混合处理
    */
  def processMixSubtract(masterDf: DataFrame, comparsionArr: Array[Row], commonFiledArr: ArrayBuffer[String], commonFiledTypeArr: ArrayBuffer[String], methodArr: ArrayBuffer[String],comparsionFiled2MasterMap:Map[String, String]) = {
    //广播变量
    val sparkSession = masterDf.sparkSession
    val sc = sparkSession.sparkContext
    val comparsionDataBd = sc.broadcast(comparsionArr)

    // Every field of each comparison row is compared without an early exit. Rows whose flags pass
    // the checks below are collected, and the master row is dropped when any collected flag array
    // folds to true under the methods list.
    val filterDf = masterDf.filter((masterRow: Row) => {
      val comparsionData = comparsionDataBd.value
      var bRowFlagArr = ArrayBuffer[Array[Boolean]]()

      breakable {
        for (comparsionRow <- comparsionData) {
          var bTempFlagArr = new Array[Boolean](commonFiledArr.length)
          //遍历每一列
          for (j <- 0.until(commonFiledArr.length)) {
            val fieldName = commonFiledArr(j)
            val fieldType = commonFiledTypeArr(j)
            bTempFlagArr(j) = false
            val masterFiledName=comparsionFiled2MasterMap.get(fieldName).get
            fieldType match {
              //相等，标记为true
              case "STRING" | "TEXT" => {
                if (masterRow.getAs[String](masterFiledName) == comparsionRow.getAs[String](fieldName)) {
                  bTempFlagArr(j) = true
                }
              }
              case "INT" => {
                if (masterRow.getAs[Int](masterFiledName) == comparsionRow.getAs[Int](fieldName)) {
                  bTempFlagArr(j) = true
                }
              }
              case "LONG" => {
                if (masterRow.getAs[Long](masterFiledName) == comparsionRow.getAs[Long](fieldName)) {
                  bTempFlagArr(j) = true
                }
              }
              case "DOUBLE" => {
                if (masterRow.getAs[Double](masterFiledName) == comparsionRow.getAs[Double](fieldName)) {
                  bTempFlagArr(j) = true
                }
              }
              case "FLOAT" => {
                if (masterRow.getAs[Float](masterFiledName) == comparsionRow.getAs[Float](fieldName)) {
                  bTempFlagArr(j) = true
                }
              }
              case "TIMESTAMP" => {
                if (masterRow.getAs[Timestamp](masterFiledName) == comparsionRow.getAs[Timestamp](fieldName)) {
                  bTempFlagArr(j) = true
                }
              }
              case _ => {}
            }
          }

          // 去重后长度不变且含true，保留并跳出循环
          if (bTempFlagArr.distinct.length == bTempFlagArr.length && bTempFlagArr.distinct.contains(true)) {
            bRowFlagArr += bTempFlagArr
            //结束循环
            break
          } else if (bTempFlagArr.distinct.length != bTempFlagArr.length || !bTempFlagArr.distinct.contains(false)) {
            bRowFlagArr += bTempFlagArr
          }
        }
      }
      if (bRowFlagArr.length == 0) {
        true
      }

      //过滤
      var resFlagArr = new ArrayBuffer[Boolean]()
      breakable {
        // Flags fold left to right with no precedence: x(0) starts the value and method m joins in
        // flag m + 1. Example: methods [and, or] on flags [true, false, true] give (true and
        // false) or true, which is true, so the master row is dropped. The methods list must be
        // shorter than the field list, or x(m + 1) runs past the end.
        for (x <- bRowFlagArr) {
          var initFlag = x(0)
          for (m <- 0.until(methodArr.length)) {
            if (methodArr(m).equals("and")) {
              initFlag = initFlag && x(m + 1)
            } else {
              initFlag = initFlag || x(m + 1)
            }
          }
          resFlagArr.append(initFlag)
          // Stopping at the first true fold is enough, since one true already drops the master
          // row.
          if(initFlag) break
        }
      }
      // An empty record list, or one where every fold is false, keeps the master row.
      !resFlagArr.contains(true)
    })
    filterDf
  }
}

/*
 * Computes statistics for numeric DataFrame columns in two Spark passes. statNumberMMSNN emits
 * per-column max, min, sum, non-null and null counts under packed integer keys, reduces them by
 * key and collects them grouped by column index. statNumAvgStdDev takes that collected array,
 * derives each column's average and a one-tenth-of-range step, then rescans the rows to sum
 * squared deviations and count values per bucket. encodeKey/decodeKey pack column index and
 * statistic type into one Int, and encodeStepNumber folds a bucket number into the type.
 */
package com.valdarex.tempo.mine.operator.statsutils

import org.apache.spark.sql.DataFrame
import scala.math.{ max, min }
import scala.collection.mutable.ArrayBuffer

//数字类型属性的统计类
object NumberStater {

  val nullKey: Int = 0 //为空的key
  val notNullKey: Int = 1 //非空的key
  val maxKey: Int = 2 //最大值的key
  val minKey: Int = 3 //最小值的key
  val sumKey: Int = 4 //和的key
  val avgKey: Int = 5 //平均值的key
  val stepKey: Int = 6 //分段的key
  val stddevKey: Int = 7 //标准差的key
  /**
   * Bucket number for values outside the ten buckets, and for nulls or all-null columns;
   * encodeStepNumber(11) gives 612.
   */
  val overIntervalKey: Int = 11 //超出max,min十等分之外的区间值

  val mapStatType = Map(nullKey -> "nullKey", notNullKey -> "notNullKey", maxKey -> "maxKey", minKey -> "minKey", sumKey -> "sumKey", avgKey -> "avgKey", stepKey -> "stepKey", stddevKey -> "stddevKey")

  /**
   * Types are stored as vType+1 below this multiplier, so a type code must stay under 9999; bucket
   * codes peak at 612.
   */
  val magicNum: Int = 10000

  /**
   * Multiplier for bucket codes: bucket 3 becomes 6*100+4 = 604.
   */
  val magicNumForStep: Int = 100

  /**
    * 数字类属性求 最小值，最大值，和，去null数量
    * 返回：每个属性的每个统计值数组
    * 属性列编号
    * 统计值编码的含义
    */
  def statNumberMMSNN(allNumAttrs: Seq[(String, Int, Boolean)], dfStat: DataFrame) = {

    val statNumberInfo = scala.collection.immutable.Map[Int, Double]() //统计后的结果map
    val statDisInfoCache = scala.collection.immutable.Map[(Int, String), Long]() //字符和时间类型统计结果map

    //数字类型属性的 最大值、最小值、和、非空数量、null数量，key 为 encodeKey(列下标, 统计类型)
    //求 最小值，最大值，和，去null数量
    val numGroupByed = dfStat.rdd.flatMap { x =>
      // Per row and column, a null emits one null-count entry, otherwise four entries (max, min,
      // sum, non-null count).
      var arr2 = ArrayBuffer[(Int, (Int, Double))]()
      allNumAttrs.foreach { attr =>
        val colIdex = attr._2
        val vT = x.get(colIdex) //参数下标从0开始
        if (vT == null) { //为null
          val nullFullKey = encodeKey(colIdex, nullKey)
          arr2.append((nullFullKey, (nullKey, 1.0)))
        } else {
          // The value is parsed through its string form, so every non-null value must print as a
          // number.
          val vd = vT.toString.toDouble
          val maxFullKey = encodeKey(colIdex, maxKey)
          val max = (maxFullKey, (maxKey, vd))
          val minFullKey = encodeKey(colIdex, minKey)
          val min = (minFullKey, (minKey, vd))
          val sumFullKey = encodeKey(colIdex, sumKey)
          val sum = (sumFullKey, (sumKey, vd))
          val notNullFullKey = encodeKey(colIdex, notNullKey)
          val notNull = (notNullFullKey, (notNullKey, 1.0))
          arr2.append(max)
          arr2.append(min)
          arr2.append(sum)
          arr2.append(notNull)
        }
      }
      arr2
    }.reduceByKey { (x, y) =>
      // Both sides share one key and so one type tag; max and min keep the extreme, every other
      // type (sum and both counts) adds.
      x._1 match {
        case `maxKey` => (x._1, max(x._2, y._2))
        case `minKey` => (x._1, min(x._2, y._2))
        case _ => (x._1, x._2 + y._2)
      }

    }.map {
      x =>
        // Restoring the column index lets groupByKey gather all of a column's (type, value) pairs
        // into one entry.
        val deedX = decodeKey(x._1) // (colIndex, rType)
        (deedX._1, (x._2._1, x._2._2))
    }.groupByKey().collect()

    numGroupByed

  }

  /**
    * 求数字类型属性的平均值、分段数据及方差
    *              分成十份
    * 返回：((属性列下标, 统计类型), 统计值)形式的数组，统计类型为方差或分段编码
    * @param allNumAttrs:Seq[(属性名, 列下标, 标志)]
    * @param nomGroupByed:最小值，最大值，和，去null数量求出的每个统计值数组
    */
  //数字类型属性的平均值及分段数据
  def statNumAvgStdDev(df: DataFrame, nomGroupByed: Array[(Int, Iterable[(Int, Double)])], allNumAttrs: Seq[(String, Int, Boolean)]) = {
    val numdataSchemaWithIndex = allNumAttrs.map(f => (f._2, f._1)).toMap //(属性下标，属性列名)

    val numDataMap = nomGroupByed.flatMap(f => f._2.map(f1 => (((f._1, f1._1)), f1._2))).toMap //结果
    val stepNum = 10 //分段数十等分
    val numDataWithAvgStep = nomGroupByed.map { f =>
      val max = numDataMap.get((f._1, maxKey)).getOrElse(Double.NaN)
      // A column with no non-null values never got a maxKey entry; Double.equals treats NaN as
      // equal to itself, so such columns keep only their null count.
      if (!max.equals(Double.NaN)) {
        val min = numDataMap.get((f._1, minKey)).get
        val sum = numDataMap.get((f._1, sumKey)).get
        val notNullCount = numDataMap.get((f._1, notNullKey)).get
        val avg = sum / notNullCount
        // Example: min 0, max 50 gives step 5.
        val step = (max - min) / stepNum
        (f._1, f._2 ++ Array((avgKey, avg), (stepKey, step), (maxKey, max), (minKey, min)))
      } else {
        (f._1, f._2)
      }
    }.flatMap(f => f._2.map(f1 => ((f._1, f1._1), f1._2))).toMap
    val rddStdDev = df.rdd.flatMap { x =>
      allNumAttrs.flatMap { f =>
        val vT = x.get(f._2) //根据属性下标取数值
        val avg = numDataWithAvgStep.get((f._2, avgKey)).getOrElse(Double.NaN)
        val step = numDataWithAvgStep.get((f._2, stepKey)).getOrElse(Double.NaN)
        val maxv = numDataWithAvgStep.get((f._2, maxKey)).getOrElse(Double.NaN)
        val minv = numDataWithAvgStep.get((f._2, minKey)).getOrElse(Double.NaN)
        val numKeyStdDev = encodeKey(f._2, stddevKey)
        // Nulls, and every value of an all-null column, add 0 to the deviation sum and count once
        // in the overflow bucket.
        if (vT == null || avg.equals(Double.NaN)) {
          val v1: (Int, Double) = (numKeyStdDev, 0.0)
          val numKeyStep = encodeKey(f._2, NumberStater.encodeStepNumber(NumberStater.overIntervalKey))
          val v2: (Int, Double) = (numKeyStep, 1.0)
          Array[(Int, Double)](v1, v2)
        } else { //该条件下才有方差
          val v = vT.toString.toDouble
          val value = v match {
            // With min 0 and step 5, v = 12 lands in bucket 3. The first case has no lower bound,
            // so values below min fall in bucket 1; the last includes max. If max equals min, step
            // is 0 and every value reaches bucket 10.
            case x if (x < minv + step) => 1
            case x if (minv + step <= x && x < minv + step * 2) => 2
            case x if (minv + step * 2 <= x && x < minv + step * 3) => 3
            case x if (minv + step * 3 <= x && x < minv + step * 4) => 4
            case x if (minv + step * 4 <= x && x < minv + step * 5) => 5
            case x if (minv + step * 5 <= x && x < minv + step * 6) => 6
            case x if (minv + step * 6 <= x && x < minv + step * 7) => 7
            case x if (minv + step * 7 <= x && x < minv + step * 8) => 8
            case x if (minv + step * 8 <= x && x < minv + step * 9) => 9
            case x if (minv + step * 9 <= x && x <= maxv) => 10
            case _ => overIntervalKey
          }
          val v1: (Int, Double) = (numKeyStdDev, (v - avg) * (v - avg))
          val numKeyStep = encodeKey(f._2, NumberStater.encodeStepNumber(value))
          val v2: (Int, Double) = (numKeyStep, 1.0)
          Array[(Int, Double)](v1, v2)
        }
      }
    }.reduceByKey((x, y) => x + y).map {
      f =>
        val (colIndex, rType) = decodeKey(f._1)
        // Summed squared deviations are divided by n-1 (no square root is taken); with one value
        // or no count the sum is kept. Bucket counts pass through unchanged.
        val nNullCount = numDataWithAvgStep.get((colIndex, notNullKey)).getOrElse(1.0) //属性不为null的数量
        var stddevVal = f._2
        if (nNullCount > 1) {
          stddevVal = f._2 / (nNullCount - 1)
        }
        if (rType == stddevKey) //属性的数字总方差
        {
          ((colIndex, rType), stddevVal)
        } else
          ((colIndex, rType), f._2)
    }.collect()

    rddStdDev
  }

  /**
    * 获取分段编码值，原分段值+1，再+分段标识量
    * @param value 编码
    */
  def encodeStepNumber(value: Int): Int = {
    val valueAN = value + 1
    NumberStater.stepKey * magicNumForStep + valueAN
  }

  /**
    * 获取分段原编码值，%100-1
    * @param value 编码
    */
  def decodeStepNumber(value: Int): Int = {
    value % magicNumForStep - 1
  }

  /**
    * 获取联合编码值，将属性列下标+1，统计类型+1，然后属性列下标再乘以万加上统计类型
    * @param vColIndex 列下标
    * @param vType     统计类型
    */
  def encodeKey(vColIndex: Int, vType: Int): Int = { //Integer 4个字节 -21亿~21亿
    // The shift by one keeps index 0 and type 0 apart from zero; keys overflow Int once
    // vColIndex+1 exceeds about 214748.
    val vColIndexAn = vColIndex + 1
    val vTypeAn = vType + 1
    vColIndexAn * magicNum + vTypeAn
  }

  /**
    * 返回(属性列下标，统计类型)
    * @param key 联合编码值
    *            将编码值% 10000 - 1得到统计类型 ，还原编码值再/10000 -1 得到属性列下标
    */
  def decodeKey(key: Int) = {
    // Example: 40005 gives type 5-1 = 4 (sumKey) and column 4-1 = 3.
    val vType = key % magicNum
    val colIndex = (key - vType) / magicNum
    (colIndex - 1, vType - 1)
  }
  def decodeKeyToColIndex(key: Int) = {
    val (colIndex, vType) = decodeKey(key)
    colIndex
  }
  def decodeKeyToValueType(key: Int) = {
    val (colIndex, vType) = decodeKey(key)
    vType
  }
}

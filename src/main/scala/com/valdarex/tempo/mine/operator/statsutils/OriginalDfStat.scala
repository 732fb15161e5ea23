/*
 * Computes per-column summary statistics for a Spark DataFrame, covering string and numeric
 * columns, optionally limited to the names in needStatColumn. stat times statAll, which splits the
 * schema into string and numeric columns with their schema positions. It runs statNom and
 * statNumber on them and reassembles the results in the DataFrame's column order. Numeric figures
 * come from two NumberStater passes, one for min/max/sum/counts and one for variance and bucket
 * counts, turned into a ten-bucket histogram. String figures come from one RDD pass that counts
 * each value plus null and non-null markers.
 */
package com.valdarex.tempo.mine.operator.statsutils

import java.util.Date

import com.valdarex.tempo.mine.operator.datameta.Attribute
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.{NumericType, StringType}

import scala.collection.mutable

/**
  * 单个属性的统计结果
  */
case class Statinfo(var attrName: String,
                    var dtype: String,
                    var naNums: Long,
                    var distribution: Array[String],
                    var max: String,
                    var min: String,
                    var stdOrPer: String,
                    var notNullNums: Long,
                    var sum: String,
                    var uniqueNums: Long)

/**
  * 以DataFrame的原始格式进行统计
  */
class OriginalDfStat(var df: DataFrame, needStatColumn: Array[String] = null) extends Serializable {

  /**
   * Column name to Spark dtype name such as "IntegerType"; statNumber reads it to fill each
   * numeric Statinfo's dtype.
   */
  val types: Map[String, String] = df.dtypes.toMap

  def stat(): Array[Statinfo] = {
    val start = new Date
    val res = statAll(df)
    val end = new Date
    if (needStatColumn != null) {
      println("Temp--static column：" + needStatColumn.mkString(",") + " used " + (end.getTime - start.getTime) / 1000.0 + " seconds")
    } else {
      println("Temp--static column：" + df.schema.map(_.name).mkString(",") + " used " + (end.getTime - start.getTime) / 1000.0 + " seconds")
    }
    res
  }

  /**
   * Matches on the dtype name string; DecimalType names carry precision, e.g. "DecimalType(10,2)",
   * hence the contains test. Names matching no case throw a MatchError.
   */
  def sparkSqlTypesToJsTypes(sparkSqlType: String): String = {
    sparkSqlType match {
      case "StringType" => Attribute.TYPE_STRING
      case "IntegerType" => Attribute.TYPE_INT
      case "ShortType" => Attribute.TYPE_INT
      case "ByteType" => Attribute.TYPE_INT
      case "LongType" => Attribute.TYPE_LONG
      case "DoubleType" => Attribute.TYPE_DOUBLE
      case "FloatType" => Attribute.TYPE_FLOAT
      case "TimestampType" => Attribute.TYPE_TIMESTAMP
      case e: String if (e.contains("DecimalType")) => Attribute.TYPE_DOUBLE
    }
  }

  def statAll(df: DataFrame): Array[Statinfo] = {
    // Tuples are (name, schema position, isNominal); the position is used both to read Row fields
    // and to key the aggregated results.
    var allNomAttrs: Seq[(String, Int, Boolean)] = Seq() //Seq(String, Index, IsNomial)
    var allNumAttrs: Seq[(String, Int, Boolean)] = Seq()
    // map is used only for its side effects; columns that are neither string nor numeric get no
    // statistics.
    df.schema.map(x => {
      if (x.dataType.isInstanceOf[StringType] && (needStatColumn == null || needStatColumn.contains(x.name))) {
        allNomAttrs :+= (x.name, df.schema.indexOf(x), true)
      } else if (x.dataType.isInstanceOf[NumericType] && (needStatColumn == null || needStatColumn.contains(x.name))) {
        allNumAttrs :+= (x.name, df.schema.indexOf(x), false)
      }
      x
    })

    val nomInfo: mutable.Map[String, Statinfo] = statNom(allNomAttrs, df)
    val numInfo: mutable.Map[String, Statinfo] = statNumber(allNumAttrs, df)
    var resInfo: Array[Statinfo] = Array()
    // Either map is null when there were no columns of that kind, so both are checked before
    // lookup.
    df.columns.map(x => {
      if (numInfo != null && numInfo.contains(x)) resInfo :+= numInfo(x) else if (nomInfo != null && nomInfo.contains(x)) resInfo :+= nomInfo(x)
    })
    resInfo
  }

  /*
   *数值型属性的统计和分布情况
   */
  def statNumber(allNumAttrs: Seq[(String, Int, Boolean)], dfStat: DataFrame): mutable.Map[String, Statinfo] = {
    // Returns null rather than an empty map when there are no numeric columns; statAll relies on
    // its null check.
    if (allNumAttrs.length == 0) return null

    var statNumberInfo: mutable.Map[String, Statinfo] = mutable.Map() //输出结果
    var statDisInfoCache: mutable.Map[String, mutable.Map[String, Int]] = mutable.Map()

    if (allNumAttrs.length == 0) return null
    //初始化
    allNumAttrs.map(p => {

      val newInfo = Statinfo(p._1, sparkSqlTypesToJsTypes(types(p._1)), 0, Array(), "", "", "", 0, "", 0)
      statNumberInfo += (p._1 -> newInfo)

      statDisInfoCache += (p._1 -> mutable.Map[String, Int]())

    })
    val start = System.currentTimeMillis();

    val numGroupByed = NumberStater.statNumberMMSNN(allNumAttrs, dfStat)
    // Results from NumberStater are keyed by schema position, so this reverses the position back
    // to the column name.
    val intToNameMap = allNumAttrs.map(f => (f._2, f._1)).toMap

    numGroupByed.foreach(f => {
      val attName = intToNameMap(f._1)
      var curStatInfo = statNumberInfo(attName)
      curStatInfo.max = ""
      f._2.foreach(f1 => {
        // Each key fills one field; getNumberValue trims a trailing ".0", so a max of 5.0 is
        // stored as "5".
        if (f1._1 == NumberStater.minKey) curStatInfo.min = getNumberValue(f1._2.toString) else if (f1._1 == NumberStater.maxKey) curStatInfo.max = getNumberValue(f1._2.toString) else if (f1._1 == NumberStater.sumKey) curStatInfo.sum = getNumberValue(f1._2.toString) else if (f1._1 == NumberStater.nullKey) curStatInfo.naNums = f1._2.toLong else if (f1._1 == NumberStater.notNullKey) curStatInfo.notNullNums = f1._2.toLong
      })
    })

    /*
     *计算均值和标准差，并且计算得到分布的计数
     */
    val rddStdDev = NumberStater.statNumAvgStdDev(dfStat, numGroupByed, allNumAttrs)

    // Keys are (schema position, stat key). Keys unknown to mapStatType are encoded bucket
    // numbers, stored as bucket count. Any other key is treated as a variance and square-rooted,
    // e.g. 4.0 gives "2".
    rddStdDev.foreach(f => {

      val attName = intToNameMap(f._1._1)

      val curStatInfo = statNumberInfo(attName)

      val vType = NumberStater.mapStatType.get(f._1._2)
      if (vType == None) {
        //不是固定的key，那么就是分布情况
        val interval = NumberStater.decodeStepNumber(f._1._2)
        val curStatDisInfoCache = statDisInfoCache(attName)
        curStatDisInfoCache += (interval.toString -> f._2.toInt)
      } else {
        curStatInfo.stdOrPer = getNumberValue(Math.sqrt(f._2).toString)
      }
    })

    //格式化分布情况
    statNumberInfo.map(f => {
      val curStat = statNumberInfo(f._1)
      // Columns with no non-null values keep an empty distribution.
      if (curStat.notNullNums > 0) {
        var tempArray: Array[String] = Array()
        var curStatDisInfoCache = statDisInfoCache(f._1)

        var isFirst = true
        // Ten equal-width buckets by upper bound: min 0 and max 50 give step 5 and bounds 5, 10,
        // …, 50, looked up as bucket keys "1" to "10".
        val step: Double = (curStat.max.toDouble - curStat.min.toDouble) / 10
        val sect = Array.tabulate(10)(i => (curStat.min.toDouble + (i + 1) * step))

        var loopI = 0
        var totalNum = curStat.naNums + curStat.notNullNums
        val distribution = sect.map(x => {
          loopI += 1
          val tmpF = if (curStatDisInfoCache.contains(loopI.toString)) curStatDisInfoCache(loopI.toString) else 0
          if (isFirst) {
            isFirst = false
            // Only the first entry carries the lower bound, e.g. "0.0 5.0 3 0.3" when 3 of 10
            // non-null values fall there. totalNum minus naNums equals notNullNums.
            curStat.min.toDouble + " " + x + " " + tmpF + " " + tmpF.toDouble / (totalNum - curStat.naNums)
          } else {
            x + " " + tmpF + " " + tmpF.toDouble / (totalNum - curStat.naNums)
          }
        })
        curStat.distribution = distribution
      }
      f
    })

    statNumberInfo
  }

  //如果结尾是.0的话，去掉尾巴
  def getNumberValue(value: String): String = {
    // "12.0" becomes "12"; "1.05" and "12" are returned unchanged.
    if (value.endsWith(".0")) value.substring(0, value.length - 2) else value
  }

  /*
  *字符型（枚举）：
  *1、唯一值总数
  *2、最大频次和最小频次以及对应的属性值(属性值最多展示100字符)
  *3、频次分布：对频次进行倒排序后，只要前20个数据
  *4、缺失值总数
  */

  val notNullKeyIndex = 200000
  /**
   * These offsets are added to a column position so null and non-null marker counts share the
   * integer key space with value counts. Positions must stay below 100000 to decode correctly.
   */
  val nullKeyIndex = 100000

  def encodeNom(value: Int, key: Int): Int = (key + value)
  def decodeNom(value: Int, key: Int): Int = (value - key)

  def statNom(allNomAttrs: Seq[(String, Int, Boolean)], dfStat: DataFrame): mutable.Map[String, Statinfo] = {
    if (allNomAttrs.length == 0) return null

    var statNomInfo: mutable.Map[String, Statinfo] = mutable.Map() //输出结果
    var statDisInfoCache: mutable.Map[String, Array[(String, Int)]] = mutable.Map()

    //初始化
    val nomDataMap = allNomAttrs.map(p => {

      val newInfo = Statinfo(p._1, Attribute.TYPE_STRING, 0, Array(), "", "", "", 0, "", 0)
      statNomInfo += (p._1 -> newInfo)

      statDisInfoCache += (p._1 -> Array())
      (p._2, p._1)
    }).toMap

    // Runs a separate Spark job; the count caps how many entries each group keeps.
    val rowNum = dfStat.count().toInt

    //1、拼接数据，形成按照属性位置索引后的（位置索引, 分组标识=》值）的格式
    //2、对每一行的每一列（只循环字符型属性）后转成格式为：（（索引_index，值），次数）的rdd
    //3、按照（（索引_index，值），次数）进行reduceByKey，累加次数
    //4、把第一步中的结果再map成：（（索引_index，值），次数  => （索引_index, （值，次数）)的格式，并按照索引进行分组
    //5、最后收集结果
    val nomGroupByed = dfStat.rdd.flatMap(x => {
      // Per row, each string column yields ((position, value), 1) plus a non-null marker, or only
      // a null marker. Empty strings count as null.
      var arr2 = scala.collection.mutable.ArrayBuffer[((Int, String), Long)]()
      allNomAttrs.foreach(attr => {
        val vT = x.get(attr._2)
        if (vT != null && vT != "") {
          val vs = vT.asInstanceOf[String]
          arr2.append(((attr._2, vs), 1L))
          arr2.append(((encodeNom(attr._2, notNullKeyIndex), "1"), 1L))//有效个数
        } else {
          arr2.append(((encodeNom(attr._2, nullKeyIndex), "1"), 1L))//空个数
        }
      })
      arr2
    }).reduceByKey(_ + _).map(x => (x._1._1, (x._1._2, x._2))).groupByKey().map(f => {
      (f._1, f._2.take(rowNum))
    }).collect()

    nomGroupByed.foreach(f => {
      var attName = ""
      // The 200000 test must come first because every not-null key is also at least 100000.
      if (f._1 >= notNullKeyIndex) {
        attName = nomDataMap(decodeNom(f._1, notNullKeyIndex))
      } else if(f._1 >= nullKeyIndex){
        attName = nomDataMap(decodeNom(f._1, nullKeyIndex))
      } else {
        attName = nomDataMap(f._1)
      }

      val curStat = statNomInfo(attName)
      f._2.foreach(f1 => {
        if (f._1 >= notNullKeyIndex) {
          curStat.notNullNums += f1._2//有效次数
        } else if(f._1 >= nullKeyIndex){
          curStat.naNums += f1._2 //空缺次数
        } else {
          // Each distinct value is recorded once with its total count from reduceByKey.
          statDisInfoCache(attName) :+= (f1._1, f1._2.toInt) //枚举值分布
        }
      })
    })

    //超过100个字符的值截断
    def trim(value: String): String = {
      // A 150-character value becomes its first 100 characters followed by "...".
      if (value != null && value.length > 100) value.substring(0, 100) + "..." else value
    }

    //格式化分布情况
    statDisInfoCache.map(f => {
      if (f._2.length > 0) {
        // Sorted by count, descending, so max holds the most frequent value and min the least
        // frequent, not lexical extremes.
        val sortbleCache = f._2.sortBy(f => (f._2)).reverse
        //最大最小
        val curStat = statNomInfo(f._1)
        curStat.uniqueNums = sortbleCache.length
        curStat.max = trim(sortbleCache(0)._1)
        curStat.min = trim(sortbleCache(sortbleCache.length - 1)._1)

        val dataCountStrArr: Array[(String, Int, String)] = sortbleCache.map(x => {
          // Share of non-null rows, e.g. 3 of 12 gives "25.00%".
          val tmpP: String = ((x._2.toDouble * 100) / (curStat.notNullNums)).formatted("%1.2f") + "%"
          (trim(x._1), x._2, tmpP)
        })

        var dataCountStr = dataCountStrArr.mkString(",")
        // With more than four distinct values this keeps the top three, "...", and the least
        // frequent. Each tuple renders as "(a,5,41.67%)".
        if (dataCountStrArr.length > 4) {
          dataCountStr = dataCountStrArr.take(3).mkString(",") + "..." + dataCountStrArr(dataCountStrArr.length - 1)
        }
        curStat.stdOrPer = dataCountStr

        // Distribution lists at most the 20 most frequent values as "value count".
        val dataCountTmp = sortbleCache.map(xx => {
          trim(xx._1) + " " + xx._2.toString
        }).take(20)

        curStat.distribution = dataCountTmp
      }
      f
    })
    statNomInfo
  }
}

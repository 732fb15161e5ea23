/*
 * Loads a file from a path into a Spark DataFrame and publishes it, wrapped with its metadata, on
 * the "out" port. The file may be JSON lines, Parquet, or delimited text. execute builds a
 * nullable schema from getColumn and findType, parses every input line into a Row of raw values,
 * then converts each value by its column's type name. An unparsable number raises a MineException
 * with a code specific to that type. An empty result raises EmptyDatasetException; otherwise
 * util.logNullColumns processes the frame before it is stored in a MineDataSet.
 */
package com.valdarex.tempo.mine.cloud.io.readhdfs.behavior

import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.exception.mine.dataset.EmptyDatasetException
import com.valdarex.tempo.mine.cloud.io.input.behavior.DataInputBehavior
import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.{Attribute, MineDataSet}
import com.valdarex.tempo.mine.operator.statsutils.MineAlgUtil
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types._

class ReadHdfsBehavior extends DataInputBehavior {

  val util = new MineAlgUtil

  /**
   * Only these four setting names map to a delimiter; the mapped value is later passed to
   * String.split, so it is used as a regex.
   */
  var splitCharMap = new java.util.HashMap[String, String]
  splitCharMap.put("comma", ",")
  splitCharMap.put("semicolon", ";")
  splitCharMap.put("space", " ")
  splitCharMap.put("tab", "\t")

  override def execute(execution: Execution): Unit = {
    val spark = SparkSession.builder().getOrCreate()
    var sc = spark.sparkContext
    val sqlContext = spark.sqlContext
    var fields: Seq[StructField] = Seq[StructField]()

    //获取字段属性
    val cols = this.getColumn

    // Schema order follows colNames, and the conversion step matches values to cols by position,
    // so file columns must be in the same order.
    for (i <- 0 until cols.length) {
      fields = fields :+ new StructField(cols.apply(i).getName, findType(cols.apply(i).getType), true)
    }

    val hdfsUrl = this.getString("filePath")
    var fileType = this.getString("fileType")
    var readTitle = this.getBoolean("readTitle")
    var splitChar = splitCharMap.get(this.getString("splitChar"))

    val rdd = spark.sparkContext.textFile(hdfsUrl)
    var nrdd: RDD[Row] = null

    //根据fileType获得rdd
    if (fileType.equals("Json")) {
      // Each line loses its first and last characters (the braces) and is split on commas outside
      // double quotes: the lookahead requires an even count of quotes after the comma. Only the
      // text after each first colon is kept, with surrounding quotes removed, so {"a":"x,y","b":2}
      // gives "x,y" and "2". Keys are dropped, so value order must match colNames.
      nrdd = rdd.map(r => {
        println(r)
        Row.fromSeq(r.substring(1, r.length - 1).split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)").map(x => {
          if (x.split(":", 2)(1).startsWith("\"") && x.split(":", 2)(1).endsWith("\""))
            x.split(":", 2)(1).substring(1, x.split(":", 2)(1).length - 1)
           else x.split(":", 2)(1)
          }).toSeq)
      })
    } else if (fileType.equals("Parquet")) {
      val tempDf = sqlContext.read.load(hdfsUrl)
      nrdd = tempDf.rdd
    } else {
      nrdd = rdd.map(r => {
        // String.split takes a regex; the limit of -1 keeps trailing empty fields, so "a,b,," gives
        // four fields.
        Row.fromSeq(r.split(splitChar, -1).toSeq)
      })
      // zipWithIndex numbers lines in file order across partitions, so index 0 is the header line
      // being removed.
      if (readTitle) {
        //读取第一行数据并去除
        nrdd = nrdd.zipWithIndex().filter(f => f._2 != 0).map(x => x._1)
      }
    }
    //根据数据类型转化数据
    nrdd = nrdd.map(r => {
      // i counts the position within the current row so each value is paired with cols(i); a row
      // with more values than cols has no attribute for the extra ones.
      var i = -1
      Row.fromSeq(r.toSeq.map(x => {
        i = i + 1
        var col = cols.apply(i)
        // A null becomes 0 for numeric types, "" for STRING and stays null for TIMESTAMP. This
        // match only has cases for the six type names listed.
        var value: Any = col.getType() match {
          case "DOUBLE" => {
            if (x == null) {
              0d
            }else {
              try {
                x.toString.toDouble
              } catch {
                case nfe: java.lang.NumberFormatException => {
                  // The offending text is attached under "filedValue"; any other throwable is
                  // rethrown unchanged.
                  val ex = new MineException
                  ex.setCode("ALG-E177")
                  ex.putCustomMessage("filedValue", x.toString)
                  throw ex
                }
                case e: Throwable => throw e
              }
            }
          }
          case "FLOAT" => {
            if (x == null) {
              0f
            }else {
              try {
                x.toString.toFloat
              } catch {
                case nfe: java.lang.NumberFormatException => {
                  val ex = new MineException
                  ex.setCode("ALG-E176")
                  ex.putCustomMessage("filedValue", x.toString)
                  throw ex
                }
                case e: Throwable => throw e
              }
            }
          }
          case "INT" => {
            if (x == null) {
              0
            }else {
              try {
                x.toString.toInt
              } catch {
                case nfe: java.lang.NumberFormatException => {
                  val ex = new MineException
                  ex.setCode("ALG-E174")
                  ex.putCustomMessage("filedValue", x.toString)
                  throw ex
                }
                case e: Throwable => throw e
              }
            }
          }
          case "LONG" => {
            if (x == null) {
              0L
            }else {
              try {
                x.toString.toLong
              } catch {
                case nfe: java.lang.NumberFormatException => {
                  val ex = new MineException
                  ex.setCode("ALG-E175")
                  ex.putCustomMessage("filedValue", x.toString)
                  throw ex
                }
                case e: Throwable => throw e
              }
            }
          }
          case "STRING" => {
            if (x == null) {
              ""
            }else {
              x.toString
            }
          }
          // A trimmed value of at most 10 characters is treated as a date, and " 00:00:00" is
          // appended before Timestamp.valueOf parses it. Longer values must already be in the full
          // timestamp form.
          case "TIMESTAMP" => {
            if (x == null) null
            else if (x.toString.trim.length <= 10) java.sql.Timestamp.valueOf(x.toString.trim  + " 00:00:00")
            else java.sql.Timestamp.valueOf(x.toString)
          }
        }
        value
      }).toSeq)
    })

    var df0 = spark.createDataFrame(nrdd, StructType(fields))
    var df = df0

    df.show()

    // take(1) fetches at most one row to test for emptiness rather than counting the whole
    // dataset.
    if (df.take(1).length == 0) {
      throw new EmptyDatasetException("the dataset is empty")
    }

    val mineDataset = new MineDataSet
    mineDataset.setMeta(this.getMeta("metadata"))
    df = util.logNullColumns(df, execution)
    mineDataset.setData(df)
    this.setOutPortValue("out", mineDataset)
  }

  /**
   * Resolves each name in colNames through the metadata, keeping list order; the result has one
   * entry per name.
   */
  def getColumn(): Array[Attribute] = {
    val meta = this.getMeta("metadata")
    val colNames = this.getList("colNames")
    var cols = Array[Attribute]()

    for (i <- 0 until colNames.size()) {
      cols = cols :+ meta.getAttribute(colNames.get(i))
    }
    cols
  }

  private def findType(t: String): DataType = t match {
    case "STRING" => StringType
    case "INT" => IntegerType
    case "DOUBLE" => DoubleType
    case "FLOAT" => FloatType
    case "LONG" => LongType
    case "TIMESTAMP" => TimestampType
    // Any unrecognised type name falls back to StringType in the schema.
    case _ => StringType
  }
}

/*
 * Converts a Spark DataFrame vector column to JSON strings keyed by attribute names, and converts
 * such strings back into vectors. The names come from an Attribute's vector metadata, which
 * getMetaInfo flattens into (index, name) pairs sorted by index. Each vector element is matched to
 * the pair at the same position. The column-level methods wrap per-value functions in UDFs and
 * replace the column in place. updateMeta rebuilds that metadata from the first row's string.
 * vectorFission collects the top rows to the driver and widens them with one double column per
 * name.
 */
package com.valdarex.tempo.mine.operator.vectorutils

import org.apache.spark.ml.linalg
import com.valdarex.tempo.mine.operator.datameta.Attribute
import com.valdarex.tempo.mine.operator.datameta.Meta
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, StringType, StructField, StructType}
import scala.collection.JavaConversions._
import com.fasterxml.jackson.databind.ObjectMapper

/** JSON parsing and writing of maps with Jackson (scala.util.parsing.json is gone from the Scala library Spark 3 ships). */
private object JSON {
  /**
   * Any string Jackson cannot read gives None. A JSON object becomes an immutable Scala Map, while
   * other values are wrapped with Option, so a JSON null also gives None.
   */
  def parseFull(str: String): Option[Any] = try {
    new ObjectMapper().readValue(str, classOf[Object]) match {
      case m: java.util.Map[_, _] => Some(m.asInstanceOf[java.util.Map[String, Any]].toMap)
      case other => Option(other)
    }
  } catch {
    case _: Exception => None
  }
}

private case class JSONObject(obj: Map[String, Any]) {
  override def toString: String = new ObjectMapper().writeValueAsString(mapAsJavaMap(obj))
}

class VectorIo {
  /**
   * The i-th element is paired with the i-th (index, name), and zip stops at the shorter side. For
   * example, [0.5, 2.0] with [(0,"a"),(1,"b")] gives {"a":"0,0.5","b":"1,2.0"}. Any input other
   * than the two Vector types throws MatchError.
   */
  private def vector2StrFun(arr: Array[(Int, String)]): Any => String = {
    vv => {
      var mapTmp = Map[String, Any]()
      (vv match {
        case v: linalg.Vector => v.toDense.toArray.toSeq
        case v: org.apache.spark.mllib.linalg.Vector => v.asML.toDense.toArray.toSeq
      }).zip(arr).foreach(x => {
        val ((i, name), d) = (x._2, x._1)
        mapTmp += (name -> (i + "," + d))
      })
      JSONObject(mapTmp).toString()
    }
  }

  /**
   * Zeros are dropped before take(len), so at most len non-zero entries are kept, with no index.
   * For example, [0.0, 3.0, 1.0] with len 1 gives {"b":"3.0"}.
   */
  private def vector2InsightFun(arr: Array[(Int, String)],len: Int): Any => String = {
    vv => {
      var mapTmp = Map[String, Any]()
      (vv match {
        case v: linalg.Vector => v.toDense.toArray.toSeq
        case v: org.apache.spark.mllib.linalg.Vector => v.asML.toDense.toArray.toSeq
      }).zip(arr).filter(_._1 != 0).take(len).foreach(x => {
        val ((i, name), d) = (x._2, x._1)
        mapTmp += (name -> d.toString)
      })
      JSONObject(mapTmp).toString()
    }
  }

  // Accepts a JSON map of name -> "index,value", otherwise a bracketed list of doubles
  private def str2VectorFun: String => linalg.SparseVector = { str =>
    // Each parsed index only sets the order, so gaps collapse. For example,
    // {"x":"5,1.0","y":"2,4.0"} becomes [4.0, 1.0].
    JSON.parseFull(str) match {
      case Some(map: Map[_, _]) => {
        val tmp: Array[Double] = map.asInstanceOf[Map[String, String]].toArray.map { x =>
          val (k, v) = (x._1, x._2)
          val tmpArr = v.split(",")
          (k, (tmpArr(0).toInt, tmpArr(1).toDouble))
        }.sortBy(_._2._1).map(_._2._2)
        linalg.Vectors.dense(tmp).toSparse
      }
      // A bracketed list parses as a JSON array rather than a map, so it lands here. For example,
      // "[1,0,2]" becomes a size-3 vector. Any parse failure yields an empty vector.
      case _ => try {
        linalg.Vectors.dense(str.replaceAll("\\[", "").replaceAll("\\]", "").split(",").map(_.toDouble)).toSparse
      } catch {
        case _: Throwable => linalg.Vectors.dense(Array[Double]()).toSparse
      }
    }
  }

  private def getMetaInfo(attribute: Attribute) = {
    // This index order is the order that both UDF builders zip against vector positions.
    attribute.getTempoVectorMeta.getAttributes.toArray.sortBy(_._2.getIndex).map(x => (x._2.getIndex.toInt, x._1))
  }

  def vector2Str(dataset: DataFrame, colName: String, attribute: Attribute): DataFrame = {
    val meta = getMetaInfo(attribute)
    println(meta.mkString(" "))
    val vector2StrUdf = udf(vector2StrFun(meta))
    dataset.withColumn(colName, vector2StrUdf(col(colName)))
  }

  def vector2Insight(dataset: DataFrame, colName: String, attribute: Attribute,len: Int): DataFrame = {
    val meta = getMetaInfo(attribute)
    val vector2StrUdf = udf(vector2InsightFun(meta,len))
    dataset.withColumn(colName, vector2StrUdf(col(colName)))
  }

  def str2Vector(dataset: DataFrame, colName: String): DataFrame = {
    val str2VectorUdf = udf(str2VectorFun)
    dataset.withColumn(colName, str2VectorUdf(col(colName)))
  }

  def updateMeta(dataset: DataFrame, colName: String): Attribute = {
    var attribute: Attribute = null
    val meta = new Meta
    try {
      val columns = dataset.columns
      // A missing column gives -1 here, so getString fails and the failure is rethrown wrapped.
      val index= columns.indexOf(colName)
      // Only the first row decides the type. An empty dataset fails here and is rethrown as
      // "dataset is null"; other failures are rethrown with their cause.
      dataset.first().getString(index) match {
        case str => {
          JSON.parseFull(str) match {
            // Every key becomes a double attribute positioned by its parsed index, and the column
            // is typed as a tempo vector. Any other string types the column as a string, with
            // position index+1.
            case Some(map: Map[_, _]) => {
              val tmp = map.asInstanceOf[Map[String, String]].toArray.map { x =>
                val (k, v) = (x._1, x._2)
                val tmpArr = v.split(",")
                (k, (tmpArr(0).toInt, tmpArr(1).toDouble))
              }.sortBy(_._2._1)

              var attriMap = Map[String, Attribute]()
              tmp.foreach(x => {
                val (k, v) = (x._1, x._2)
                attriMap += (k -> new Attribute(k, k, "double", Attribute.ROLE_PREDICTION, v._1))
              })
              meta.setAttributes(attriMap)
              attribute = new Attribute(colName, colName, Attribute.TYPE_TEMPO_VECTOR, Attribute.ROLE_PREDICTION, index+1, meta)
            }
            case _ => {
              attribute = new Attribute(colName, colName, Attribute.TYPE_STRING, Attribute.ROLE_PREDICTION, index+1)
            }
          }
        }
      }
    } catch {
      case e: NoSuchElementException => throw new Exception("dataset is null", e)
      case e: Throwable => throw new Exception(e.toString, e)
    }
    attribute
  }
}

object VectorIo {
  def getMetaInfo(attribute: Attribute) = {
    attribute.getTempoVectorMeta.getAttributes.toArray.sortBy(_._2.getIndex).map(x => (x._2.getIndex.toInt, x._1))
  }

  def vectorFission(dataset: DataFrame, colName: String, attribute: Attribute,len: Int,top:Int): DataFrame = {
    var meta = getMetaInfo(attribute)
    val index = dataset.schema.fieldIndex(colName)
    val spark = dataset.sparkSession
    // When there are more metadata names than len, each row and the schema get a trailing "..."
    // string column.
    var isMore = meta.length > len
    var extraValue = Array[String]()
    if(isMore){
      extraValue = extraValue.+:("...")
    }
    // Only the top rows are pulled to the driver. The vector cell is replaced by JSON of up to len
    // non-zero named values. Then the first len raw values, zeros included, are appended after the
    // existing fields.
    val rdd = dataset.head(top).map(x => {
      val vector = x.getAs[org.apache.spark.ml.linalg.Vector](colName).toDense.toArray
      val map = meta.zip(vector).filter(_._2 != 0).take(len).map(x=>(x._1._2,x._2)).toMap
      val value = JSONObject(map).toString()
      val old = x.toSeq.toArray
      old(index) = value
      Row.fromSeq(old.++(vector.take(len)).++(extraValue))
    }).toBuffer

    // The appended double columns take the first len metadata names, in index order.
    val vectorFileds = meta.take(len).map(x => StructField(x._2, DoubleType, nullable = true))

    val oldSchema = dataset.schema.toArray
    // The column's type becomes String because each row now holds the JSON text there.
    oldSchema(index) =StructField(colName, StringType, nullable = true)
    var extraColumn = Array[StructField]()
    if(isMore){
      extraColumn = extraColumn.+:(StructField("...", StringType, nullable = true))
    }
    spark.createDataFrame(rdd,StructType(oldSchema.++(vectorFileds).++(extraColumn)))
  }
}

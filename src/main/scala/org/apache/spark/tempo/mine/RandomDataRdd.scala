/*
 * Generates rows of synthetic values without reading source data. getPartitions splits the row
 * count into contiguous inclusive ranges. compute emits one Row per index in its range, and each
 * field comes from mapValue converted by its column type.
 */
package org.apache.spark.tempo.mine

import java.sql.Timestamp

import com.valdarex.tempo.mine.cloud.io.readsync.util.{ReadSyncParam, ReadSyncUtil}
import org.apache.spark.{Partition, SparkContext, TaskContext}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Row

import scala.reflect.ClassTag

class RandomPartition(
  idx: Int,
  val lower: Long,
  val upper: Long ) extends Partition {
  override def index: Int = idx
}

class RandomDataRdd[T: ClassTag](
  sc: SparkContext,
  numRows: Long,
  numPartitions: Int,
  params : Array[ReadSyncParam],
  mapValue: ReadSyncParam => String = rsp => ReadSyncUtil.getRandomValue(rsp)
) extends RDD[T](sc, Nil) {

  override def compute(thePart: Partition, context: TaskContext): Iterator[T] = {
    val part = thePart.asInstanceOf[RandomPartition]
    // Inclusive bounds need the +1. An empty range (upper = lower - 1, when numRows <
    // numPartitions) yields zero rows.
    val numParRows = part.upper - part.lower + 1L
    (0L until numParRows).map(_ => Row.fromSeq(mapToValues)).iterator.asInstanceOf[Iterator[T]]
  }

  def mapToValues: Array[Any] = {
    // Called once per row, so each row draws fresh values in param order.
    params.map(x => formatValue(mapValue(x),x.getColumnType))
  }

  // Splits the row range [0, numRows) evenly over the partitions; bounds are inclusive
  override protected def getPartitions: Array[Partition] = {
    (0 until numPartitions).map { i =>
      val start = ((i * numRows) / numPartitions)
      // For example, numRows=10 and numPartitions=3 give [0,2], [3,5] and [6,9].
      val end = (((i + 1) * numRows) / numPartitions) - 1
      new RandomPartition(i, start, end)
    }.toArray
  }

  def formatValue(colValue:Any, colType:String):Any = {
    if(colValue == null) ""
    else colType match {
      case "DOUBLE" => colValue.toString.toDouble
      case "FLOAT" => colValue.toString.toFloat
      // Parsing through Double accepts "3.7" and truncates it to 3.
      case "INT" => colValue.toString.toDouble.toInt
      case "LONG" => colValue.toString.toDouble.toLong
      // Expects the JDBC form yyyy-[m]m-[d]d hh:mm:ss[.f...].
      case "TIMESTAMP" => Timestamp.valueOf(colValue.toString)
      case _ => colValue
    }
  }
}

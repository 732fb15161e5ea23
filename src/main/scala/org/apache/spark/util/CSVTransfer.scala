package org.apache.spark.util

import org.apache.spark.ml.linalg.{Vector, VectorUDT}
import org.apache.spark.sql.{Dataset, Row}
import org.apache.spark.sql.types._

object CSVTransfer {

  /**
   * Rebuilds the frame with every non-atomic column as a nullable string so that it holds only
   * plain types. Vectors become bracketed text, and other complex types become empty strings. A
   * frame with no such columns is returned unchanged.
   */
  def expand(df: Dataset[Row]): Dataset[Row] = {
    // true for column types other than the plain atomic ones
    def verifyType(dataType: DataType): Boolean = dataType match {
      case ByteType | ShortType | IntegerType | LongType | FloatType | DoubleType | BooleanType | _: DecimalType | TimestampType | DateType | StringType => false
      case _ => true
    }
    val columns = df.schema.fields
    val cols = columns.filter { f => verifyType(f.dataType) }
    df.schema.printTreeString()
    if (cols.length > 0) {
      println("Start transfer rows")

      // The schema and each row map over the same columns with the same test, so their positions
      // stay aligned.
      val schema = columns.map { f =>
        if (verifyType(f.dataType)) {
          new StructField(f.name, StringType, true)
        } else {
          f
        }
      }
      val rows = df.rdd.map { row =>
        val nrow = columns.map{ f =>
          if (verifyType(f.dataType)) {
            if (f.dataType.isInstanceOf[VectorUDT]) {
              // A vector (1.0, 2.5) becomes "[1.0,2.5]".
              val v = row.getAs[Vector](f.name)
              "[" + v.toArray.mkString(",") + "]";
            } else ""
          } else row.getAs[Any](f.name)
        }
        Row.fromSeq(nrow.toSeq)
      }
      df.sparkSession.createDataFrame(rows, StructType(schema))
    } else df
  }
}

package org.apache.spark.ml.tempo.process.row.datafilter

import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.{Column, Dataset}

/**
  * Keeps the rows that meet the filter: one test per entry, on column `columnName(i)` with operator
  * `opr(i)` and the values `dataValue(i)`, read as the tempo type `dataType(i)`; the tests are joined
  * with `condition` ("or", else "and"). Operators: `=`, `!=`, `>`, `>=`, `<`, `<=` (first value),
  * `in`, `notin` (all values), `between` (first two values, inclusive), `like`, `notlike` (SQL
  * pattern), `isnull`, `notnull` (no value).
  */
class DataFilterClass {

  private var columnName: Array[String] = Array()
  private var opr: Array[String] = Array()
  private var dataValue: Array[Array[String]] = Array()
  private var dataType: Array[String] = Array()
  private var condition: String = "and"

  def setColumnName(value: Array[String]): this.type = { columnName = value; this }

  def setOpr(value: Array[String]): this.type = { opr = value; this }

  def setDataValue(value: Array[Array[String]]): this.type = { dataValue = value; this }

  def setDataType(value: Array[String]): this.type = { dataType = value; this }

  def setCondition(value: String): this.type = { condition = value; this }

  def getDataFilter(df: Dataset[_]): Dataset[_] = {
    val tests = columnName.indices.map { i =>
      val values = if (i < dataValue.length) dataValue(i) else Array[String]()
      test(col(columnName(i)), opr(i), values, sparkType(dataType(i)))
    }
    if (tests.isEmpty) df
    else df.filter(tests.reduce((a, b) => if ("or".equalsIgnoreCase(condition)) a || b else a && b))
  }

  private def test(c: Column, operator: String, raw: Array[String], valueType: String): Column = {
    lazy val values = raw.map(v => lit(v).cast(valueType))
    operator.toLowerCase match {
      case "=" | "==" => c === values(0)
      case "!=" | "<>" => c =!= values(0)
      case ">" => c > values(0)
      case ">=" => c >= values(0)
      case "<" => c < values(0)
      case "<=" => c <= values(0)
      case "in" => c.isin(values: _*)
      case "notin" => !c.isin(values: _*)
      case "between" => c.between(values(0), values(1))
      case "like" => c.cast("string").like(raw(0))
      case "notlike" => !c.cast("string").like(raw(0))
      case "isnull" => c.isNull
      case "notnull" => c.isNotNull
      case other => throw new IllegalArgumentException("unknown filter operator: " + other)
    }
  }

  /** Spark SQL type name of a tempo attribute type. */
  private def sparkType(tempoType: String): String = tempoType.toUpperCase match {
    case "INT" | "SHORT" => "int"
    case "LONG" => "bigint"
    case "DOUBLE" | "DECIMAL" => "double"
    case "FLOAT" => "float"
    case "TIMESTAMP" | "DATETIME" => "timestamp"
    case "DATE" => "date"
    case "BOOLEAN" => "boolean"
    case _ => "string"
  }
}

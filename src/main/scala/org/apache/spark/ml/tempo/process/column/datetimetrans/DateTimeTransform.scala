package org.apache.spark.ml.tempo.process.column.datetimetrans

import org.apache.spark.ml.Transformer
import org.apache.spark.ml.param.ParamMap
import org.apache.spark.ml.tempo.support.OperatorSupport.quote
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Column, DataFrame, Dataset}
import org.json4s.DefaultFormats
import org.json4s.jackson.JsonMethods.parse

/**
  * Date-time conversions of columns. `colTransMethod` is a JSON object from each input column to
  * its output column, e.g. {"birth":"birth1"}; the input is read as a timestamp (dates and text
  * "yyyy-MM-dd HH:mm:ss" too). The one conversion set on the instance is applied:
  *  - date2num: `direct2Num` "true" gives the milliseconds since 1970-01-01 00:00:00 UTC, else
  *    `date2NumRules` {"part": p} the part p: year, quarter, month, week (of the year), day (of the
  *    month), dayofweek (1 = Sunday), dayofyear, hour, minute or second;
  *  - interval2num / interval2integer / interval2double / interval2float / interval2str: the rules
  *    {"unit": u, "ref": r} give the time from r to the value in units u (millisecond, second,
  *    minute, hour, day, week, month, year; months and years by calendar) as long / int / double /
  *    float / text, whole types cut towards zero; r is "now", a column of the data or a date-time;
  *  - date2str: `direct2Str` "true" gives the text "yyyy-MM-dd HH:mm:ss", else `date2StrRules`
  *    {"pattern": p} the text in the date-time pattern p;
  *  - cutdate: the value cut down to the start of its `cutPart` (year, quarter, month, week, day,
  *    hour, minute, second);
  *  - formatdate: text in the pattern `transFormat` read as a timestamp.
  */
class DateTimeTransform(override val uid: String) extends Transformer {

  private var colTransMethod = "{}"
  private var direct2Num: String = _
  private var date2NumRules: String = _
  private var intervalRules: (String, DataType) = _
  private var direct2Str: String = _
  private var date2StrRules: String = _
  private var cutPart: String = _
  private var transFormat: String = _
  private var kind = ""

  def setColTransMethod(value: String): this.type = { colTransMethod = value; this }
  def setDirect2Num(value: String): this.type = { direct2Num = value; kind = "date2num"; this }
  def setDate2NumRules(value: String): this.type = { date2NumRules = value; kind = "date2num"; this }
  def setInterval2LongRules(value: String): this.type = interval(value, LongType)
  def setInterval2IntRules(value: String): this.type = interval(value, IntegerType)
  def setInterval2DoubleRules(value: String): this.type = interval(value, DoubleType)
  def setInterval2FloatRules(value: String): this.type = interval(value, FloatType)
  def setInterval2StrRules(value: String): this.type = interval(value, StringType)
  def setDirect2Str(value: String): this.type = { direct2Str = value; kind = "date2str"; this }
  def setDate2StrRules(value: String): this.type = { date2StrRules = value; kind = "date2str"; this }
  def setCutPart(value: String): this.type = { cutPart = value; kind = "cutdate"; this }
  def setTransFormat(value: String): this.type = { transFormat = value; kind = "formatdate"; this }

  private def interval(rules: String, to: DataType): this.type = { intervalRules = (rules, to); kind = "interval"; this }

  private def outType: DataType = kind match {
    case "date2num" if "true".equalsIgnoreCase(direct2Num) => LongType
    case "date2num" => IntegerType
    case "interval" => intervalRules._2
    case "date2str" => StringType
    case _ => TimestampType
  }

  private def rules(json: String): Map[String, String] = {
    implicit val formats: DefaultFormats.type = DefaultFormats
    if (json == null || json.trim.isEmpty) Map.empty else parse(json).extract[Map[String, Any]].mapValues(String.valueOf).toMap
  }

  private def convert(df: DataFrame, in: String): Column = {
    val ts = col(quote(in)).cast(TimestampType)
    kind match {
      case "date2num" if "true".equalsIgnoreCase(direct2Num) => (ts.cast(DoubleType) * 1000).cast(LongType)
      case "date2num" => rules(date2NumRules).getOrElse("part", "").toLowerCase match {
        case "year" => year(ts)
        case "quarter" => quarter(ts)
        case "month" => month(ts)
        case "week" => weekofyear(ts)
        case "day" => dayofmonth(ts)
        case "dayofweek" => dayofweek(ts)
        case "dayofyear" => dayofyear(ts)
        case "hour" => hour(ts)
        case "minute" => minute(ts)
        case "second" => second(ts)
        case p => throw new IllegalArgumentException("unknown date part " + p)
      }
      case "interval" =>
        val r = rules(intervalRules._1)
        val ref = r.getOrElse("ref", "now") match {
          case "now" => current_timestamp()
          case c if df.columns.contains(c) => col(quote(c)).cast(TimestampType)
          case v => lit(v).cast(TimestampType)
        }
        val seconds = ts.cast(DoubleType) - ref.cast(DoubleType)
        val value = r.getOrElse("unit", "day").toLowerCase match {
          case "millisecond" => seconds * 1000
          case "second" => seconds
          case "minute" => seconds / 60
          case "hour" => seconds / 3600
          case "day" => seconds / 86400
          case "week" => seconds / 604800
          case "month" => months_between(ts, ref, roundOff = false)
          case "year" => months_between(ts, ref, roundOff = false) / 12
          case u => throw new IllegalArgumentException("unknown time unit " + u)
        }
        value.cast(intervalRules._2)
      case "date2str" =>
        val pattern = if ("true".equalsIgnoreCase(direct2Str)) "yyyy-MM-dd HH:mm:ss" else rules(date2StrRules)("pattern")
        date_format(ts, pattern)
      case "cutdate" => date_trunc(cutPart.toLowerCase, ts)
      case "formatdate" => to_timestamp(col(quote(in)).cast(StringType), transFormat)
      case other => throw new IllegalArgumentException("no date-time conversion set " + other)
    }
  }

  override def transform(dataset: Dataset[_]): DataFrame =
    rules(colTransMethod).foldLeft(dataset.toDF()) { case (df, (in, out)) => df.withColumn(out, convert(df, in)) }

  override def transformSchema(schema: StructType): StructType =
    rules(colTransMethod).values.foldLeft(schema) { (s, out) =>
      val field = StructField(out, outType, nullable = true)
      if (s.fieldNames.contains(out)) StructType(s.map(f => if (f.name == out) field else f)) else s.add(field)
    }

  override def copy(extra: ParamMap): DateTimeTransform = {
    val that = defaultCopy[DateTimeTransform](extra)
    that.colTransMethod = colTransMethod
    that.direct2Num = direct2Num
    that.date2NumRules = date2NumRules
    that.intervalRules = intervalRules
    that.direct2Str = direct2Str
    that.date2StrRules = date2StrRules
    that.cutPart = cutPart
    that.transFormat = transFormat
    that.kind = kind
    that
  }
}

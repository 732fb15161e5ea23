/*
 * Turns a Spark Row into one Kafka message string. getMsg walks the columns in order and
 * normalises each value through formatValue, using the type and precision kept in columnMap. It
 * then either joins the values with a delimiter ("text") or builds a JSON object keyed by column
 * name ("json"). Finally it optionally encrypts the whole message with DES or RSA. getSplitChar
 * turns a delimiter name into the splitChar that getMsg expects.
 */
package com.valdarex.tempo.mine.cloud.io.writekafka.behavior

import java.sql.Timestamp

import com.valdarex.tempo.mine.operator.utils.{DESUtils, RSAUtils}

import scala.collection.mutable.HashMap
import net.sf.json.JSONObject
import org.apache.spark.sql.Row

object WriteKafkaUtils {

  def getMsg(recordData: Row,
             messageFormat: String,
             columns: Array[String],
             columnMap: HashMap[String, List[String]],
             encodeType: String,
             bEncrypt: Boolean,
             encrypt: String,
             passwordContent: String,
             splitChar: String): String = {
    var oriMsg = messageFormat match {
      case "text" => {
        var msgArray = Seq.empty[Any]
        //把数据集的行数据，根据字段类型及精度要求，形成数组
        for (idx <- 0 until columns.length) {
          // Every column needs an entry in columnMap, with the type at index 0 and the precision
          // at index 1, and columns(idx) must name the Row field at position idx.
          val info = columnMap.get(columns(idx)).get
          val newVal = formatValue(recordData.get(idx), info.apply(0), info.apply(1))
          msgArray = msgArray :+ newVal
        }

        new String(msgArray.mkString(splitChar).getBytes(encodeType), encodeType)
      }
      case "json" => {
        val rowMap = new java.util.HashMap[String, Any]()
        for (idx <- 0 until columns.length) {
          val info = columnMap.get(columns(idx)).get
          var colType = info.apply(0)
          // In JSON, timestamps skip the locale reformatting and are passed on as their plain
          // string form.
          if (info.apply(0).equals("TIMESTAMP")) colType = "STRING"
          val newVal = formatValue(recordData.get(idx), colType, info.apply(1))
          rowMap.put(columns(idx), newVal)
        }
        val resJson = JSONObject.fromObject(rowMap)
        new String(resJson.toString.getBytes(encodeType), encodeType)
      }
      // Any format other than "text" or "json" throws.
      case _ => throw new UnknownError("unknow error")
    }
    var msg = oriMsg
    if (bEncrypt) {
      // "DES" uses passwordContent as the DES key; any other value reads passwordContent as an RSA
      // public key.
      if (encrypt.equals("DES")) {
        msg = DESUtils.encrypt(oriMsg, passwordContent)
      }
      else {
        msg = RSAUtils.publicEncrypt(oriMsg, RSAUtils.getPublicKey(passwordContent))
      }
    }

    msg
  }

  def formatValue(colValue: Any, colType: String, precision: String): Any = {
    var valTemp = colValue
    // A null becomes an empty string, while a blank value of a non-string type becomes null.
    if (colValue == null) {
      valTemp = ""
    }
    else {
      if (colValue.toString.trim == "") {
        if (colType != "STRING" && colType != "TEXT")
          return null
      }
      if (colType == "DOUBLE") {
        // With precision "2" the pattern is "%1.2f", so 3.14159 becomes the string "3.14".
        valTemp = valTemp.toString.toDouble.formatted("%1." + precision + "f")
      } else if (colType == "FLOAT") {
        valTemp = valTemp.toString().toFloat.formatted("%1." + precision + "f")
      } else if (colType == "INT") {
        // Parsing goes through Double, so "12.9" becomes 12.
        valTemp = valTemp.toString().toDouble.toInt
      }
      else if (colType == "LONG") {
        valTemp = valTemp.toString().toDouble.toLong
      }
      else if (colType == "TIMESTAMP") {
        // a date without a time part is read as midnight
        if (valTemp.toString.trim().length <= 10) {
          valTemp = Timestamp.valueOf(valTemp.toString.trim() + " 00:00:00").toLocaleString()
        }
        else {
          valTemp = Timestamp.valueOf(valTemp.toString()).toLocaleString()
        }
      }
      else {
        valTemp = valTemp.toString()
      }
    }
    valTemp
  }

  def getSplitChar(t: String, customSplitChar: String): String = {
    var splitChar = ""
    splitChar = t match {
      case "comma" => ","
      case "semicolon" => ";"
      case "space" => " "
      case "tab" => "\t"
      case "custom" => customSplitChar
      // An unrecognised name returns the literal "unkown" as the delimiter.
      case _ => "unkown"
    }
    splitChar
  }
}

/*
 * Reads a DataFrame from the "exa" port, samples its rows and writes the result back into the same
 * data set on the "exa" output port. The "replace" parameter selects the mode: "nonreplace"
 * samples without replacement, "replace" samples with replacement, and any other value samples
 * within each combination of values of the fields listed in "filedNames". The "topN" parameter
 * selects the size rule: first N rows, a target row count turned into a fraction, or a percentage.
 * The seed comes from "seed" when "useSeed" is set, otherwise it is random.
 */
package com.valdarex.tempo.mine.cloud.dp.sample.behavior

import com.valdarex.tempo.mine.operator.Execution
import com.valdarex.tempo.mine.operator.datameta.MineDataSet
import com.valdarex.tempo.mine.operator.impl.AutoBehavior
import org.apache.spark.sql.DataFrame

import scala.collection.mutable.ArrayBuffer
import scala.util.Random

/**
  * Samples the rows of the data set on the "exa" port.
  */

class SamplingBehavior extends AutoBehavior {
  override def execute(execution: Execution): Unit = {
    println("Run " + this.getClass.getName)
    val mDset = getPortValue("exa").asInstanceOf[MineDataSet]
    if (mDset == null) throw new Exception("the value of exa port is null")
    val dataf = mDset.getData.asInstanceOf[DataFrame]
    val haveLabel = getBoolean ("include")
    val filedNames = getString("filedNames").split(",")
    val sampleType = getString("replace")
    val sampleSize = getInt("sampleSize")
    val sizeType = getString("topN")
    // The count is computed once and turns an absolute size into a fraction. For example, a
    // sampleSize of 50 over 200 rows gives a fraction of 0.25.
    val count = dataf.count()
    var df:DataFrame = null
    if(sampleType == "nonreplace"){
      if(sizeType == "topN"){
        // limit keeps the first sampleSize rows. When sampleSize exceeds the row count, the whole
        // frame is kept.
        if(sampleSize <= count) df = dataf.limit(sampleSize.toInt)
        else df = dataf
      }else{
        var seed = 0L
        if(getBoolean("useSeed")) seed = getLong("seed").toLong
        else seed = (new Random).nextLong()
        // A percentage is capped at 1.0, so 150 also keeps every row.
        var fraction = 0.0
        if(sizeType == "sizeN") {
          if(sampleSize <= count) fraction = sampleSize.toDouble / count.toDouble
          else fraction = 1.0
        }
        else if(sizeType == "percentage") fraction = math.min(sampleSize.toDouble / 100.0, 1.0)
        // Without replacement each row is kept independently, so the result only approximates the
        // target size.
        df =dataf.sample(false,fraction,seed)
      }
    }else if(sampleType == "replace"){
      var seed = 0L
      if(getBoolean("useSeed")) seed = getLong("seed").toLong
      else seed = (new Random).nextLong()
      var fraction = 0.0
      // This fraction is not capped. With replacement, 300 over 100 rows gives 3.0, meaning each
      // row is expected about three times.
      if(sizeType == "sizeN") fraction = sampleSize.toDouble / count.toDouble
      else if(sizeType == "percentage") fraction = sampleSize.toDouble / 100.0
      df =dataf.sample(true,fraction,seed)
    }else{
      // stratified sampling: split the data into one part per combination of distinct values of the chosen fields
      var dfArray = ArrayBuffer[DataFrame](dataf)
      var classArray = ArrayBuffer[Array[String]]()
      filedNames.map(x =>{
        // The distinct values are collected to the driver as strings. Nulls stay null so that they
        // form a stratum of their own.
        val label = dataf.select(x).distinct().collect().map(r => if (r(0) == null) null else r(0).toString)
        classArray.append(label)
      })
      Array.tabulate(classArray.length) { f =>
        var dfArrayCopy = ArrayBuffer[DataFrame]()
        Array.tabulate(classArray(f).length) { x =>
          Array.tabulate(dfArray.length) { k =>
            // Each pass splits every current part by each distinct value of the next field, so
            // parts multiply: fields with 3 and 4 values give 12 parts, some possibly empty. A null
            // value is a part of its own: <=> matches null to null.
            val tempDf =dfArray(k).filter(dfArray(k)(filedNames(f)).<=>(classArray(f)(x)))
            dfArrayCopy.append(tempDf)
          }
        }
        dfArray = dfArrayCopy
      }
      var sampleArray = ArrayBuffer[DataFrame]()
      var dfTemp:DataFrame = null
      if(sizeType == "topN"){
        Array.tabulate(dfArray.length){f =>
          // Each part contributes at most sampleSize of its first rows.
          if(sampleSize <= dfArray(f).count()) dfTemp = dfArray(f).limit(sampleSize.toInt)
          else dfTemp = dfArray(f)
          sampleArray.append(dfTemp)
        }
      }else{
        var seed = 0L
        if(getBoolean("useSeed")) seed = getLong("seed").toLong
        else seed = (new Random).nextLong()
        var fraction = 0.0
        if(sizeType == "sizeN") {
          Array.tabulate(dfArray.length) { f =>
            // An empty part keeps the fraction from the previous part, which is harmless because
            // sampling it yields no rows.
            if (dfArray(f).count() != 0) {
              if (sampleSize <= dfArray(f).count()) fraction = sampleSize.toDouble / dfArray(f).count().toDouble
              else fraction = 1.0
            }
            // Every part is sampled with the same seed.
            dfTemp = dfArray(f).sample(false, fraction, seed)
            sampleArray.append(dfTemp)
          }
        }
        else if(sizeType == "percentage") {
          fraction = math.min(sampleSize.toDouble / 100.0, 1.0)
          Array.tabulate(dfArray.length){f=>
            dfTemp = dfArray(f).sample(false, fraction, seed)
            sampleArray.append(dfTemp)
          }
        }
      }
      // The sampled parts are concatenated by column position. They all come from one frame, so
      // their schemas match.
      df = sampleArray(0)
      Array.tabulate(sampleArray.length - 1) { f =>
        df = df.unionAll(sampleArray(f + 1))
      }
    }
    // The incoming data set is updated in place and passed on as the output.
    mDset.setData(df)
    setOutPortValue("exa", mDset)
  }
}

/*
 * Records a YARN application id in a file named after the execution id and reads it back.
 * mixYarnId(ApplicationId) joins cluster timestamp, numeric id, full id and process id with
 * "__TEMPO__" and writes the result to "<exeId>.tempoid" under the "mine-yarn-appids" folder.
 * extractYarnAppid returns the whole file text, and the extract methods split single fields out of
 * it. The companion object builds a controller from the "tempo.mine.flow.exeid" system property.
 */
package com.valdarex.tempo.mine.server.yarncontrol

import java.io._

import com.valdarex.tempo.mine.server.exception.YarnIdFileNotFoundException
import com.valdarex.tempo.mine.server.utils.{MineSupportResoucesDirecty, SystemUtils}
import org.apache.hadoop.yarn.api.records.ApplicationId
import org.apache.log4j.Logger

class TempoMineYarnAppIdController(var exeId: String) {

  val logger = Logger.getLogger("TempoMineYarnAppIdController")

  val filExt = ".tempoid"

  val spilterSign = "__TEMPO__"

  /**
   * Maps each id string this instance has written to its file path, so the same string is not
   * written again while the file still exists.
   */
  val writedIdMap = new java.util.HashMap[String, String]

  def extractYarnAppid(): String = {
    //1.judge if exists
    val path = getYarnAppidFilePath

    val file = new File(path)
    // A missing file is an error here rather than an empty result; isExistAppId lets callers check
    // first.
    if (!file.exists()) throw new YarnIdFileNotFoundException(path)

    val inputStream = new FileInputStream(file)
    try {
      readInfoStream(inputStream)
    } finally {
      inputStream.close()
    }
  }

  /**
   * Copies the stream in 512-byte chunks until read returns 0 or -1, then decodes the bytes with
   * the platform default charset.
   */
  def readInfoStream(input: InputStream): String = {
    val buffer = new Array[Byte](512)
    var readSize = input.read(buffer)

    val infoStream = new ByteArrayOutputStream()
    while (readSize > 0) {
      infoStream.write(buffer, 0, readSize)
      readSize = input.read(buffer)
    }
    infoStream.toString
  }

  /**
    * get spark yarn app id from a tempoyarnappid by an special sep and index
    *
    * @param yarnAppId
    * @param index 0:yarnTimestamp 1:YarnId 2:full application id 3:processId
    * @return
    */
  private def extractByIndex(yarnAppId: String, index: Int): String = {
    // For "1700__TEMPO__5__TEMPO__application_1700_0005__TEMPO__4321" the split yields 4 parts, so
    // index 3 gives "4321"; too few parts or a null input logs an error and returns "".
    if (yarnAppId != null && yarnAppId.split(spilterSign).length >= index + 1) {
      val ids = yarnAppId.split(spilterSign)
      ids(index)
    }
    else {
      logger.error(s"Tempo-Mine: Illegal yarnAppId:$yarnAppId;must sep with" +
        s"" + "\"" + spilterSign + "\"" + " and length >=" + (index + 1) + " !")
      ""
    }
  }

  def extrackYarnIdAll(yarnAppId: String): String = {
    extractByIndex(yarnAppId, 2)
  }

  def extractYarnProcessId(yarnAppId: String): String = {
    extractByIndex(yarnAppId, 3)
  }

  def extractYarnId(yarnAppId: String): String = {
    extractByIndex(yarnAppId, 1)
  }

  def extractYarnStamp(yarnAppId: String): String = {
    extractByIndex(yarnAppId, 0)
  }

  /**
    * tempoid template: timestamp+spilterSign+id+spilterSign+application_timestamp_id+spilterSign+processid
    *
    * @param appId
    */
  def mixYarnId(appId: ApplicationId): Unit = {
    // For cluster timestamp 1700 and id 5, this gives "1700__TEMPO__5", and toString adds
    // "application_1700_0005".
    val appIdTempo = appId.getClusterTimestamp + spilterSign + appId.getId
    val appIdTempoALL = appId.toString
    val pid = SystemUtils.getCurrentProcessId()
    mixYarnId(appIdTempo + spilterSign + appIdTempoALL + spilterSign + pid)
  }

  def mixYarnId(yarnAppId: String): Unit = {
    if (yarnAppId == null) logger.error("Tempo-mine-yarn AppId is null!")
    else if (yarnAppId.trim() != "" && yarnAppId.trim() != "null") {
      try {
        val appIdFilePath = getYarnAppidFilePath
        val file = new File(appIdFilePath)
        // Writes when the file is gone or this string is new to this instance; FileOutputStream
        // replaces any earlier content.
        if (!file.exists() || writedIdMap.get(yarnAppId) == null) {
          val outStream = new FileOutputStream(file)
          outStream.write(yarnAppId.getBytes())
          outStream.flush()
          outStream.close()
          logger.info(s"Tempo-mine-yarnAppId is writed to:$appIdFilePath")
          writedIdMap.put(yarnAppId, appIdFilePath)
        }
      } catch {
        // Failures are only printed, so callers get no signal that the write failed.
        case ex: Exception => ex.printStackTrace()
      }
    } else {
      logger.error("Tempo-mine-yarn AppId is empty!")
    }
  }

  def getYarnAppidFilePath(): String = {
    val userHomeDir = System.getProperty("user.home")
    val tempDir = MineSupportResoucesDirecty.getSupportResoucesDir + File.separator + "mine-yarn-appids"
    val file = new File(tempDir)
    // Every path lookup creates the directory if it is missing.
    if (!file.exists()) file.mkdirs()
    // A null exeId yields the file name "null.tempoid".
    tempDir + File.separator + exeId + filExt
  }

  def isExistAppId(): Boolean = {
    val f = new File(getYarnAppidFilePath)
    f.exists()
  }

  def deleteAppidFile(): Unit = {
    logger.info("Yarn id temp file: " + "\"" + getYarnAppidFilePath + "\"" + " has been deleted！")
    val f = new File(getYarnAppidFilePath)
    f.delete()
  }

}

object TempoMineYarnAppIdController {
  val exeidPropertyName = "tempo.mine.flow.exeid"

  def getExeIdFormSysPro(): String = {
    // Returns null when the property is unset.
    val exeId = System.getProperty(exeidPropertyName)
    exeId
  }

  def createControllerFromSysPro(): TempoMineYarnAppIdController = {
    new TempoMineYarnAppIdController(getExeIdFormSysPro())
  }
}

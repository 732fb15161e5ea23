package org.apache.spark.ml.tempo.textmining

import java.nio.charset.StandardCharsets
import java.nio.file.{Files, Path}

import com.valdarex.tempo.web.WebHarness
import net.sf.json.JSONArray
import org.junit.Assert._
import org.junit.Test

/**
  * A saved topic model is copied under a new name with its topic table (theme.dic), which the model
  * merge page reads back for each model it is given.
  */
class TopicModelInfoWebTest {

  @Test
  def updatedModelCarriesItsTopicTableToTheMergePage(): Unit = {
    val pre = Files.createTempDirectory("lda-pre")
    Files.createDirectories(pre.resolve("stages/0_LDA"))
    Files.write(pre.resolve("stages/0_LDA/metadata"), "{}".getBytes(StandardCharsets.UTF_8))
    val dest: Path = Files.createTempDirectory("lda-new").resolve("model")
    val info = """[["topic","term","weight"],["0","比赛","0.2"]]"""
    val update = WebHarness.post("/lda/updateTmldaModel", "preModelSaveRootPath", pre.toString,
      "modelSaveRootPath", dest.toString, "tmldaModelInfo", info)
    assertEquals(200, update.status)
    assertEquals("{}", new String(Files.readAllBytes(dest.resolve("stages/0_LDA/metadata")), StandardCharsets.UTF_8))
    val models = JSONArray.fromObject(WebHarness.post("/mergemodel/getmodel", "modelInfos",
      s"""[{"code":"m1","url":"$dest"},{"code":"m2","url":"${dest}-missing"}]""").body)
    assertEquals("m1", models.getJSONObject(0).getString("code"))
    assertEquals(info, models.getJSONObject(0).getString("info"))
    assertFalse(models.getJSONObject(1).has("info"))
  }
}

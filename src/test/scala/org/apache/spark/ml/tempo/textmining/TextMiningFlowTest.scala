package org.apache.spark.ml.tempo.textmining

import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.nio.file.Files

import com.sun.net.httpserver.{HttpExchange, HttpServer}
import com.valdarex.tempo.TestSpark
import com.valdarex.tempo.exception.MineException
import com.valdarex.tempo.mine.FlowTestSupport
import com.valdarex.tempo.mine.FlowTestSupport.{FlowRun, inputOperator, operatorFlowXml, runFlow}
import net.sf.json.JSONArray
import org.apache.spark.ml.PipelineModel
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.ml.tempo.algorithm.textmining.lda.LDAModel
import org.apache.spark.ml.tempo.algorithm.textmining.model.TextModelMerge
import org.apache.spark.ml.tempo.algorithm.textmining.vsm.VsmModel
import org.apache.spark.ml.tempo.algorithm.textmining.wordseg.WordSeg
import org.apache.spark.sql.{DataFrame, Row}
import org.dom4j.DocumentHelper
import org.junit.Assert._
import org.junit.Test

import scala.collection.JavaConverters._

/** The text mining operators run in flows: texts made here -> operator -> END. */
class TextMiningFlowTest {

  private val spark = TestSpark.session

  import spark.implicits._

  private val pkg = "com.valdarex.tempo.mine.cloud.textmining."
  private val sports = Seq("足球比赛今晚开始，球队进攻凶猛，球员射门得分。", "篮球比赛结束，球队防守出色，球员投篮命中。")
  private val tech = Seq("电脑软件更新，程序代码优化，系统运行更快。", "手机软件升级，系统程序修复漏洞，电脑同步数据。")

  /** Texts with their segmented form (column "wordSeg", as the word segmentation operator writes it). */
  private def segmented(texts: Seq[String]): DataFrame =
    new WordSeg().setTextCols("text").setModeType("to").transform(texts.toDF("text"))

  private def grid(col: String) = Map("0" -> s"$col|$col|STRING|regular")

  /** A flow of one operator, with `resources` served as the resource service's word lists. */
  private def run(behavior: String, df: DataFrame, params: Map[String, String], maps: Map[String, Map[String, String]] = Map(),
                  outPorts: Seq[String] = Seq("exa"), resources: Map[String, Seq[String]] = Map()): FlowRun = {
    val root = DocumentHelper.parseText(operatorFlowXml(pkg + behavior, params, inputs = Seq(df), outPorts = outPorts,
      maps = maps)).getRootElement.addAttribute("flowIsView", "false")
    resources.foreach { case (id, lines) => TextMiningFlowTest.resources.put(id, lines) }
    root.addElement("parameter").addAttribute("key", "resource_service_url").addAttribute("value", TextMiningFlowTest.resourceUrl)
    runFlow(root.asXML())
  }

  private def code(run: FlowRun): String =
    Iterator.iterate(run.error)(_.getCause).takeWhile(_ != null).collectFirst { case e: MineException => e.getCode }.orNull

  private def column(df: DataFrame, name: String): Seq[Any] = df.select(name).collect().map(_.get(0)).toSeq

  @Test
  def wordSegmentationWithUserWordsAndNamedEntities(): Unit = {
    val df = Seq("张三昨天在北京参加了清华大学的会议。", "深度学习需要数据。", "Spark is fast.").toDF("text")
    val seg = run("wordseg.behavior.WordSegBehavior", df, Map("modeType" -> "dic", "customDicId" -> "dic1"),
      Map("wordSegTextColGrid" -> grid("text")), resources = Map("dic1" -> Seq("\ufeff深度学习\tn"))).assertFinished()
    assertEquals(Seq("张三/nr 昨天/t 在/p 北京/ns 参加/v 了/u 清华大学/nt 的/u 会议/n 。/w", "深度学习/n 需要/v 数据/n 。/w",
      "spark/en is/en fast/en ./w"), column(seg.dataset(), "wordSeg"))
    val ner = run("ner.behavior.NERBehavior", df, Map("nerTextColDesc" -> "text", "nerTypeArr" -> "person|place")).assertFinished()
    assertEquals(Seq("张三/nr 北京/ns", "", ""), column(ner.dataset(), "NER"))
  }

  @Test
  def wordSegmentationColumnComesAfterTheInputColumnsInTheMeta(): Unit = {
    val df = Seq((1, "深度学习需要数据。")).toDF("id", "text")
    val meta = run("wordseg.behavior.WordSegBehavior", df, Map(), Map("wordSegTextColGrid" -> grid("text"))).assertFinished()
      .out().asInstanceOf[com.valdarex.tempo.mine.operator.datameta.MineDataSet].getMeta
    assertEquals(Seq(0, 1, 2), Seq("id", "text", "wordSeg").map(meta.getAttribute(_).getIndex))
  }

  @Test
  def textFilterKeepsFrequentNounsAndVerbs(): Unit = {
    val params = Map("byStopWord" -> "true", "stopId" -> "stop1", "byPOS" -> "true", "remainPOS" -> "[\"n\",\"v\"]",
      "byWordLength" -> "true", "wordLengthLow" -> "2", "wordLengthUp" -> "3", "byWordFreq" -> "false",
      "minWordFreq" -> "0", "maxWordFreq" -> "100", "byDocFreq" -> "true", "minDocFreq" -> "2", "maxDocFreq" -> "10",
      "filterCol" -> "filtered")
    val df = segmented(sports :+ "球队今晚比赛。")
    val ok = run("textfilter.behavior.TextFilterBehavior", df, params, Map("featureTextColGrid" -> grid("wordSeg")),
      resources = Map("stop1" -> Seq("今晚"))).assertFinished()
    // in two texts or more: 比赛, 球队, 球员, 今晚 (a stop word) and the punctuation (tag w)
    assertEquals(Seq("比赛/vn 球队/n 球员/n", "比赛/vn 球队/n 球员/n", "球队/n 比赛/vn"), column(ok.dataset(), "filtered"))
    val bad = run("textfilter.behavior.TextFilterBehavior", df, params ++ Map("wordLengthLow" -> "3"),
      Map("featureTextColGrid" -> grid("wordSeg")))
    assertEquals(Seq("FAILED", "ALG-E132"), Seq(bad.status, code(bad)))
  }

  @Test
  def termFrequenciesOfTheColumn(): Unit = {
    val tf = run("textTF.behavior.TextTFBehavior", segmented(sports), Map("isTFfilter" -> "checked", "low" -> "2", "high" -> "100"),
      Map("textTFTextColGrid" -> grid("wordSeg")), outPorts = Seq("exa", "out")).assertFinished()
    assertEquals(Seq(Row(0L, "比赛", "vn", 2.0), Row(1L, "球队", "n", 2.0), Row(2L, "球员", "n", 2.0)),
      tf.dataset("out").orderBy("index").collect().toSeq)
  }

  @Test
  def keywordsByTfIdfAndTextRank(): Unit = {
    val df = segmented(Seq("深度学习是机器学习的一个分支。机器学习让计算机从数据中学习。", "今天天气很好，我们去公园散步。",
      "Spark is a fast engine for big data processing. Spark runs big data jobs."))
    def keywords(method: String, bigram: Boolean) = column(run("keywords.behavior.KeyWordsBehavior", df,
      Map("keywordsfilter" -> method, "bigram" -> bigram.toString, "trigram" -> "false", "topn" -> "3"),
      Map("featureTextColGrid" -> grid("wordSeg"))).assertFinished().dataset(), "keyWords").map(_.toString.split(",").toSeq)
    val tfidf = keywords("tfidf", bigram = true)
    assertEquals(Seq("学习", "机器", "机器学习"), tfidf.head)
    assertEquals("spark", tfidf(2).head)
    assertEquals("学习", keywords("textrank", bigram = false).head.head)
  }

  @Test
  def vectorSpaceModelSelectsWordsByChiSquare(): Unit = {
    val df = segmented((sports ++ tech).map("今天" + _)).withColumn("label", org.apache.spark.sql.functions
      .when($"text".contains("球"), "sport").otherwise("tech"))
    val vsmRun = run("vsm.behavior.VsmBehavior", df, Map("lbCol" -> "label", "featureSelect" -> "chi", "method" -> "tfidf",
      "topNValue" -> "6", "lowTF" -> "1", "upTF" -> "100"), Map("vsmTextColGrid" -> grid("wordSeg")), Seq("exa", "model"))
      .assertFinished()
    // the words of both texts of one class and of none of the other: chi-square 4; 今天 (all texts) 0
    val pipeline = vsmRun.model().getData.asInstanceOf[PipelineModel]
    val vsm = pipeline.stages.head.asInstanceOf[VsmModel]
    assertEquals(Set("比赛", "球队", "球员", "电脑", "程序", "系统"), vsm.features.toSet)
    assertTrue(vsm.weights.forall(_ == 4.0))
    val vectors = column(vsmRun.dataset(), "Vsm_Vector").map(_.asInstanceOf[Vector])
    val sportIdx = Seq("比赛", "球队", "球员").map(w => vsm.features.indexOf(w)).sorted
    assertEquals(sportIdx, vectors.head.toSparse.indices.toSeq)
    assertEquals(math.log(5.0 / 3) + 1, vectors.head(sportIdx.head), 1e-12)
    // the model the operator puts out is saved and read back as WriteModel and ReadModel do
    val dir = Files.createTempDirectory("vsm").toString + "/m"
    pipeline.save(dir)
    assertEquals(vectors, column(PipelineModel.load(dir).transform(df), "Vsm_Vector"))
  }

  @Test
  def ldaTopicsAndTheirMergedModel(): Unit = {
    val df = segmented(sports ++ sports.map(_.replace("今晚", "明天")) ++ tech ++ tech.map(_.replace("更新", "安装")))
    def lda(id: String, topics: Int) = s"""<operator eid="$id" type="datamine" category="datamine" nodeType="tmlda" alias="$id"
      entry="${pkg}lda.behavior.LDABehavior"><parameter key="maxIter" value="10"/><parameter key="topicNum" value="$topics"/>
      <parameter key="wordSegCol" value="wordSeg"/><parameter key="termsNum" value="3"/></operator>"""
    def connect(from: String, fromPort: String, to: String, toPort: String) =
      s"""<connect from_op="$from" to_op="$to" from_port="$fromPort" from_port_label="$fromPort" to_port="$toPort" to_port_label="$toPort"/>"""
    val flow = s"""<process flowIsView="false">${inputOperator("in0", df)}${lda("lda1", 2)}${lda("lda2", 3)}
      <operator eid="op" type="datamine" category="datamine" nodeType="mergemodel" alias="op"
        entry="com.valdarex.tempo.mine.cloud.io.mergemodel.behavior.MergemodelBehavior"/>
      <operator eid="END" type="END" category="END" nodeType="END" alias="END"/>
      ${connect("in0", "out", "lda1", "exa")}${connect("in0", "out", "lda2", "exa")}${connect("lda1", "exa", "END", "inp")}
      ${connect("lda1", "model", "op", "model1")}${connect("lda2", "model", "op", "model2")}${connect("op", "model", "END", "inp")}
      </process>"""
    val flowRun = runFlow(flow).assertFinished()
    val lda1 = flowRun.port("lda1", "model").asInstanceOf[com.valdarex.tempo.mine.operator.datameta.Model]
      .getData.asInstanceOf[PipelineModel].stages.head.asInstanceOf[LDAModel]
    val topics = lda1.getTopics(3).collect()
    assertEquals(Seq("topic", "term", "weight"), lda1.getTopics(3).columns.toSeq)
    assertEquals(Map(0 -> 3, 1 -> 3), topics.groupBy(_.getInt(0)).mapValues(_.length))
    // each class of texts has its own topic
    val out = flowRun.port("lda1", "exa").asInstanceOf[com.valdarex.tempo.mine.operator.datameta.MineDataSet].getData
    val dominant = column(out, "topicDistribution").map(_.asInstanceOf[Vector].argmax)
    assertEquals(Seq.fill(4)(dominant.head) ++ Seq.fill(4)(1 - dominant.head), dominant)
    val sportTerms = topics.filter(_.getInt(0) == dominant.head).map(_.getString(1)).toSet
    assertTrue(sportTerms.toString, sportTerms.subsetOf(Set("比赛", "球队", "球员", "足球", "篮球", "进攻", "防守", "射门", "投篮", "命中", "得分", "开始", "结束", "凶猛", "出色")))
    assertEquals(sportTerms, column(out, "topicTerm").head.toString.split(",").toSet)
    // the merged model keeps both models' outputs, also once saved and read back
    val merged = flowRun.model().getData.asInstanceOf[PipelineModel]
    val dir = Files.createTempDirectory("merge").toString + "/m"
    merged.save(dir)
    val loaded = PipelineModel.load(dir)
    assertEquals(2, loaded.stages.head.asInstanceOf[TextModelMerge].getModels.length)
    val applied = loaded.transform(df)
    assertEquals(Set(2, 3), Set("topicDistribution_0", "topicDistribution_1").map(c => column(applied, c).head.asInstanceOf[Vector].size))
  }

  @Test
  def sentimentWithUserNegativeWordsInThreePolarities(): Unit = {
    val df = segmented(Seq("这部手机的屏幕很清晰，电池非常耐用，我很满意。", "这个产品质量很差，客服态度恶劣，我非常失望。",
      "屏幕不清晰。", "价格一般，外观还行。", "今天我们去公园。", "The screen is very good."))
    val out = run("sentiment.behavior.SentimentBehavior", df, Map("customSentiment" -> "true", "posDictFileId" -> "",
      "negDictFileId" -> "neg1", "sentimentResult" -> "sentimentThreePolar", "neutralIntervalMin" -> "0.4",
      "neutralIntervalMax" -> "0.6"), Map("sentiment_columnparam" -> grid("wordSeg")), resources = Map("neg1" -> Seq("一般")))
      .assertFinished().dataset()
    assertEquals(Seq("正面", "负面", "负面", "负面", "中性", "正面"), column(out, "sentimentCol"))
    val pos = column(out, "posProb").map(_.asInstanceOf[Double])
    // 很清晰 1.5 + 非常耐用 2 + 很满意 1.5: (5 + 1) / (5 + 2); 一般 (user word) alone: 1 / 3
    assertEquals(6.0 / 7, pos.head, 1e-12)
    assertEquals(1.0 / 3, pos(3), 1e-12)
    assertEquals(Seq.fill(6)(1.0), pos.zip(column(out, "negProb")).map { case (p, n) => p + n.asInstanceOf[Double] })
  }

  @Test
  def spamDetectionWithBannedWordsAndForcedRules(): Unit = {
    val df = segmented(Seq("免费领取大奖，加微信了解详情，代开发票。", "兼职刷单，联系13800138000", "今天天气很好。"))
    val out = run("spamdetect.behavior.SpamDetectBehavior", df, Map("customSpamdetect" -> "true", "posDictFileId" -> "ban1",
      "regulationTemplate" -> "true", "forceRuleFileId" -> "rule1", "outMode" -> "prob"),
      Map("spamdetect_columnparam" -> grid("wordSeg")), resources = Map("ban1" -> Seq("刷单"), "rule1" -> Seq("1\\d{10}")))
      .assertFinished().dataset()
    assertEquals(Seq("代开发票,免费领取,加微信", "刷单,13800138000", ""), column(out, "spamItem"))
    assertEquals(Seq(0.875, 1.0, 0.0), column(out, "spamValue"))
  }

  @Test
  def informationExtractionBySlotsAndTemplates(): Unit = {
    val df = Seq("我明天从大连到北京出差，机票价格是1200元。", "他从上海到大连。").toDF("text")
    val resources = Map("slot" -> Seq("大连 城市", "北京 城市", "上海 城市"), "ign" -> Seq("的"),
      "rule" -> Seq("从 [城市:出发地] 到 [城市:目的地]", "是 [m:价格:DOUBLE]"))
    val params = Map("slotDictFileId" -> "slot", "ruleTemplateFileId" -> "rule", "negligibleFileId" -> "ign")
    val maps = Map("informationextract_columnparam" -> grid("text"))
    val out = run("informationextract.behavior.InformationExtractBehavior", df, params, maps, resources = resources)
      .assertFinished().dataset()
    assertEquals(Seq(Row("大连", "北京", 1200.0), Row("上海", "大连", null)), out.select("出发地", "目的地", "价格").collect().toSeq)
    val bad = run("informationextract.behavior.InformationExtractBehavior", df, params ++ Map("ruleTemplateFileId" -> "rule2"),
      maps, resources = Map("rule2" -> Seq("是 [m:日期:DATE]")))
    assertEquals(Seq("FAILED", "ALG-E157"), Seq(bad.status, code(bad)))
  }

  @Test
  def summaryKeepsTheCentralSentences(): Unit = {
    val df = Seq("深度学习是机器学习的一个分支。机器学习让计算机从数据中学习。今天的午饭很好吃。深度学习模型需要大量数据训练。",
      "Spark is a fast engine. The cat sleeps. Spark processes big data.").toDF("text")
    def brief(method: String) = column(run("brief.behavior.TextBriefBehavior", df, Map("briefDegree" -> "0.5", "briefMethod" -> method),
      Map("briefTextColGrid" -> grid("text"))).assertFinished().dataset(), "Brief").map(_.toString)
    assertEquals(Seq("深度学习是机器学习的一个分支。机器学习让计算机从数据中学习。", "Spark is a fast engine. Spark processes big data."),
      brief("textrank"))
    // word vectors trained on the texts (no saved model): two of the sentences, in text order
    val byVectors = brief("word2vec").head
    assertEquals(2, byVectors.count(_ == '。'))
    assertTrue(byVectors, "深度学习是机器学习的一个分支。机器学习让计算机从数据中学习。今天的午饭很好吃。深度学习模型需要大量数据训练。"
      .split("(?<=。)").combinations(2).map(_.mkString).contains(byVectors))
  }

  @Test
  def textSimilarityRanksNearDuplicatesFirst(): Unit = {
    val df = Seq((1, "机器学习让计算机从数据中学习。"), (2, "机器学习让计算机从大量数据中学习。"), (3, "今天的午饭很好吃。")).toDF("id", "text")
    for (method <- Seq("editdistance", "cosdistance", "simhash", "worddistance")) {
      val out = run("textsimilarity.behavior.TextSimilarityBehavior", df, Map("simmethod" -> method, "idCol" -> "id",
        "textCol" -> "text", "colType" -> "int"), outPorts = Seq("exa", "out")).assertFinished().dataset("out")
      val sim = out.collect().map(r => (r.getInt(1), r.getInt(2)) -> r.getDouble(0)).toMap
      assertEquals(Set((1, 2), (1, 3), (2, 3)), sim.keySet)
      assertTrue(method + " " + sim, sim((1, 2)) > sim((1, 3)) && sim((1, 2)) > sim((2, 3)))
    }
  }
}

object TextMiningFlowTest {
  /** Word lists of the resource service, by resource id. */
  val resources = new java.util.concurrent.ConcurrentHashMap[String, Seq[String]]()

  /** A loopback resource service: POST <url>/<id> answers the JSON array of that resource's lines. */
  lazy val resourceUrl: String = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/resource", (ex: HttpExchange) => {
      val id = ex.getRequestURI.getPath.substring("/resource/".length)
      val body = JSONArray.fromObject(Option(resources.get(id)).getOrElse(Nil).asJava).toString.getBytes(StandardCharsets.UTF_8)
      ex.sendResponseHeaders(200, body.length)
      ex.getResponseBody.write(body)
      ex.close()
    })
    server.start()
    "http://127.0.0.1:" + server.getAddress.getPort + "/resource"
  }
}

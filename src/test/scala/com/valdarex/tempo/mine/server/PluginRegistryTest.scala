package com.valdarex.tempo.mine.server

import java.util.Locale

import com.valdarex.tempo.i18n.support.TempoReloadableResourceBundleMessageSource
import com.valdarex.tempo.mine.operator.Behavior
import com.valdarex.tempo.plugin.PluginInit
import com.valdarex.tempo.utils.{I18nUtils, MupBeanUtils}
import org.junit.Assert._
import org.junit.Test
import org.springframework.context.support.GenericApplicationContext
import org.springframework.core.io.{ClassPathResource, DefaultResourceLoader}

import scala.collection.JavaConverters._

object PluginRegistryTest {
  /** The palette groups the designer lists (MiningController.load). */
  val GROUPS = Seq("dm_commonoper", "datamine", "dm_model", "dm_preprocess", "dm_funsion", "dm_data", "minechart",
    "dm_control", "user_defined", "dm_extend", "dm_autolearning", "dm_cf", "dm_deeplearning", "dm_featureeng",
    "dm_integratedlearning", "dm_statistics", "dm_textminging")

  /**
   * The platform's message source, as the web context declares it for I18nUtils; the context
   * resolves paths as the web container does, from the META-INF/resources of the classpath.
   */
  def useMessageSource(): Unit = {
    val context = new GenericApplicationContext()
    context.setResourceLoader(new DefaultResourceLoader() {
      override def getResourceByPath(path: String) = new ClassPathResource("META-INF/resources/" + path.stripPrefix("/"))
    })
    context.registerBean("messageSource", classOf[TempoReloadableResourceBundleMessageSource],
      () => { val m = new TempoReloadableResourceBundleMessageSource(); m.setBasenames(); m })
    context.refresh()
    new MupBeanUtils().setApplicationContext(context)
  }
}

/**
 * The operator registry (plugin_config.xml): what the designer's palette lists, and so what flow
 * nodes run. Entries whose part is not in the build yet are skipped and named.
 */
class PluginRegistryTest {

  @Test
  def everyOperatorEntryIsABehaviorWithItsNames(): Unit = {
    PluginRegistryTest.useMessageSource()
    def plugins(m: java.util.Map[String, AnyRef]) =
      m.asScala.flatMap(_._2.asInstanceOf[java.util.Map[String, java.util.Map[String, AnyRef]]].asScala)
    val listed = plugins(PluginInit.listPlugins(PluginRegistryTest.GROUPS: _*))
    // as the palette shows them: names in the user's language (here the default, zh-CN)
    val shown = plugins(I18nUtils.listPluginbyLanguage(null, PluginRegistryTest.GROUPS: _*))
    assertEquals("示例数据", shown("exampledata").get("name"))
    val skipped = listed.flatMap { case (id, meta) =>
      val entry = String.valueOf(meta.get("entry"))
      val name = String.valueOf(shown(id).get("name"))
      assertTrue(id + ": " + name, name.nonEmpty && !name.contains("${") && name != "null")
      assertNotNull(id + " in English", I18nUtils.getI18nByType(id, Locale.US).get(id + ".name"))
      try {
        assertTrue(entry, classOf[Behavior].isAssignableFrom(Class.forName(entry)))
        None
      } catch {
        case _: ClassNotFoundException => Some(id + " (" + entry + ")")
      }
    }
    println("Operators listed: " + listed.size + "; not in the build yet: " + skipped.size + ": " + skipped.mkString(", "))
    assertTrue(listed.size >= 146)
    assertTrue(listed.contains("exampledata") && listed.contains("writehdfs"))
  }
}

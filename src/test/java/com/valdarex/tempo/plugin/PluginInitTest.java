package com.valdarex.tempo.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Test;

public class PluginInitTest {

	@Test
	@SuppressWarnings("unchecked")
	public void findsShippedOperatorAndPublishedJar() throws Exception {
		Map<String, Object> data = (Map<String, Object>) PluginInit.listPlugins("dm_data", "none").get("dm_data");
		Map<String, Object> example = (Map<String, Object>) data.get("exampledata");
		assertEquals("com.valdarex.tempo.mine.cloud.io.exampledata.behavior.ExampleDataBehavior", example.get("entry"));
		assertTrue(((Map<String, Object>) PluginInit.listPlugins("none").get("none")).isEmpty());
		assertTrue(PluginInit.validRepeatId("exampledata", false));

		File jar = File.createTempFile("com.valdarex.tempo.mine.cloud.userdefined.myop", ".jar");
		jar.deleteOnExit();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry(PluginInit.CONFIG_PATH));
			out.write(("<plugin><id>myop</id><type>user_defined</type><entry>a.B</entry>"
					+ "<oper><script>${x}</script></oper></plugin>").getBytes(StandardCharsets.UTF_8));
		}
		PluginInit.scanUserDefinedJar(jar.toURI().toString());
		assertEquals("a.B", ((Map<String, Object>) PluginInit.getPlugin("user_defined").get("myop")).get("entry"));
		assertEquals("${x}", PluginInit.getOper("myop").get("script"));
		assertFalse(PluginInit.validRepeatId("myop", false));
		assertTrue(PluginInit.validRepeatId("myop", true));

		PluginInit.removeUserDefinedJar("myop");
		assertTrue(PluginInit.getPlugin("user_defined").isEmpty());
		assertNull(PluginInit.getOper("myop"));
	}
}

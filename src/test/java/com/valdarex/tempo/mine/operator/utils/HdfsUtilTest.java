package com.valdarex.tempo.mine.operator.utils;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The HDFS helpers on the local file system (the default one of a test run without a Hadoop conf). */
public class HdfsUtilTest {

	@Test
	public void uploadFolderCopiesTheLocalFolderBelowTheTarget() throws Exception {
		File dir = Files.createTempDirectory("hdfsutil").toFile();
		File src = new File(dir, "src");
		new File(src, "sub").mkdirs();
		new File(src, "empty").mkdirs();
		Files.write(new File(src, "a b.txt").toPath(), "a".getBytes(UTF_8));
		Files.write(new File(src, "sub/b.txt").toPath(), "b".getBytes(UTF_8));
		String dest = new File(dir, "dest").getPath();
		HdfsUtil.uploadFolder(src.getPath(), src.getPath(), dest);
		assertEquals("a", new String(Files.readAllBytes(new File(dest, "a b.txt").toPath()), UTF_8));
		assertEquals("b", new String(Files.readAllBytes(new File(dest, "sub/b.txt").toPath()), UTF_8));
		assertTrue(new File(dest, "empty").isDirectory());
	}

	@Test
	public void anOverwriteWhoseCopyFailsKeepsTheOldTarget() throws Exception {
		File dir = Files.createTempDirectory("hdfsutil").toFile();
		File target = new File(dir, "target.txt");
		String missing = new File(dir, "missing.txt").getPath();
		Files.write(target.toPath(), "old".getBytes(UTF_8));
		assertEquals("false", HdfsUtil.uploadFileOrDirToHdfs(missing, target.getPath(), true, null)[1]);
		assertEquals("old", new String(Files.readAllBytes(target.toPath()), UTF_8));
		assertEquals("false", com.valdarex.tempo.mine.server.executor.HdfsUtil.uploadFileOrDirToHdfs(missing,
				target.getPath(), true, null)[1]);
		assertEquals("old", new String(Files.readAllBytes(target.toPath()), UTF_8));
		File source = new File(dir, "new.txt");
		Files.write(source.toPath(), "new".getBytes(UTF_8));
		assertEquals("true", HdfsUtil.uploadFileOrDirToHdfs(source.getPath(), target.getPath(), true, null)[1]);
		assertEquals("new", new String(Files.readAllBytes(target.toPath()), UTF_8));
	}
}

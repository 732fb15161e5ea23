package com.valdarex.tempo.mine.cloud.script;

import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

/**
 * Files of the script nodes: the work files live in the same work directory as ScriptCommUtil's
 * (ScriptContext writes the input data there), and the script templates are classpath resources
 * under com/valdarex/tempo/mine/cloud/template/ (e.g. "python/PythonScript.py").
 */
public class ScriptUtil {

	private static final String TEMPLATE_ROOT = "com/valdarex/tempo/mine/cloud/template/";

	public static String getPath(String name) {
		return ScriptCommUtil.getPath(name);
	}

	public static String read(String path) {
		return ScriptCommUtil.read(path);
	}

	public static List<String> read(InputStream in) {
		return ScriptCommUtil.read(in);
	}

	public static void save(String content, File file) {
		ScriptCommUtil.save(content, file);
	}

	public static String save(String content, String name) {
		return ScriptCommUtil.save(content, name);
	}

	/**
	 * Saves the lines under a new name in the work directory and returns the file's path.
	 */
	public static String save(List<String> lines) {
		return save(String.join(System.lineSeparator(), lines), UUID.randomUUID().toString().replace("-", ""));
	}

	public static void deleteFile(File file) {
		ScriptCommUtil.deleteFile(file);
	}

	public static String encodeBase64File(String path) throws IOException {
		return ScriptCommUtil.encodeBase64File(path);
	}

	public static void decodeBase64File(String code, String path) throws IOException {
		ScriptCommUtil.decodeBase64File(code, path);
	}

	/**
	 * The template's text.
	 */
	public static String getResource(String name) {
		return String.join(System.lineSeparator(), getLineResource(name));
	}

	/**
	 * The template's lines, in a list the caller may extend.
	 */
	public static List<String> getLineResource(String name) {
		InputStream in = ScriptUtil.class.getClassLoader().getResourceAsStream(TEMPLATE_ROOT + name);
		if (in == null) {
			throw new IllegalStateException("Script template not found: " + TEMPLATE_ROOT + name);
		}
		try {
			return new ArrayList<>(IOUtils.readLines(in, StandardCharsets.UTF_8));
		} finally {
			IOUtils.closeQuietly(in);
		}
	}
}

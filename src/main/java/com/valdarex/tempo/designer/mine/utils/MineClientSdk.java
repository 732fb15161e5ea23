/*
 * Builds two zip archives at paths from ScriptCommUtil.getPath: a client SDK bundle of a fixed jar
 * set plus a pom, and a runtime bundle of filtered jars from the classpath lib directory. Both
 * methods copy jars into a staging directory, zip it with ZipUtil, then delete the staging
 * directory. The SDK zip is reused while its file exists. The runtime zip is rebuilt when a
 * properties inventory of jar modification times no longer matches lib, or when the zip is
 * missing.
 */
package com.valdarex.tempo.designer.mine.utils;

import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;
import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;
import com.valdarex.tempo.utils.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class MineClientSdk {
	private static final Logger LOG = Logger.getLogger(MineClientSdk.class);

	/**
	 * Jar names that genSdk copies from lib into the SDK; the set is public and mutable, and it is
	 * filled once when the class loads.
	 */
	public static final Set<String> sdkList = new HashSet<>();

	/**
	 * Part of both the SDK zip name and its staging directory name, so a new value makes genSdk
	 * build a new archive instead of returning the old one.
	 */
	public static final String sdkVersion = "v1.1";

	static {
		sdkList.add("aopalliance-repackaged-2.4.0-b34.jar");
		sdkList.add("apache-log4j-extras-1.2.17.jar");
		sdkList.add("commons-beanutils-1.9.3.jar");
		sdkList.add("commons-codec-1.6.jar");
		sdkList.add("commons-collections-3.2.2.jar");
		sdkList.add("commons-lang-2.4.jar");
		sdkList.add("commons-logging-1.2.jar");
		sdkList.add("dom4j-1.6.1.jar");
		sdkList.add("ezmorph-1.0.6.jar");
		sdkList.add("hk2-api-2.4.0-b34.jar");
		sdkList.add("hk2-locator-2.4.0-b34.jar");
		sdkList.add("hk2-utils-2.4.0-b34.jar");
		sdkList.add("httpclient-4.5.2.jar");
		sdkList.add("httpcore-4.4.4.jar");
		sdkList.add("javassist-3.21.0-GA.jar");
		sdkList.add("javax.annotation-api-1.2.jar");
		sdkList.add("javax.inject-2.4.0-b34.jar");
		sdkList.add("javax.ws.rs-api-2.0.1.jar");
		sdkList.add("jersey-client-2.22.2.jar");
		sdkList.add("jersey-common-2.22.2.jar");
		sdkList.add("jersey-guava-2.22.2.jar");
		sdkList.add("json-lib-2.2.3-jdk15.jar");
		sdkList.add("libthrift-0.9.3.jar");
		sdkList.add("log4j-1.2.17.jar");
		sdkList.add("osgi-resource-locator-1.0.1.jar");
		sdkList.add("slf4j-api-1.6.4.jar");
		sdkList.add("xml-apis-1.0.b2.jar");

		// Adds the first lib entry starting with the client prefix; when several match, the one
		// taken depends on File.list order, which is unspecified.
		String lib = MinePathConstantsUtils.getClasspath_lib_home();
		File file = new File(lib);
		String[] clients = file.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith("com.valdarex.tempo.mine.server.client");
			}
		});
		if (clients.length > 0) {
			sdkList.add(clients[0]);
		}

	}

	public static String genSdk() {
		String sdk = ScriptCommUtil.getPath("TempoClient_sdk_" + sdkVersion + ".zip");

		File sdkFile = new File(sdk);
		// The zip's existence is the only check, so once built it is returned unchanged even if
		// the jars in lib change later.
		if (!sdkFile.exists()) {
			String tmp = ScriptCommUtil.getPath("TempoClient_sdk_" + sdkVersion);

			File tmpFile = new File(tmp);

			if (!tmpFile.exists()) {
				tmpFile.mkdir();
			}

			String lib = MinePathConstantsUtils.getClasspath_lib_home();

			for (String jar : sdkList) {

				File jarFile = new File(lib, jar);
				File newJarFile = new File(tmpFile, jar);

				// A failed copy is only logged, so the zip is still built, just without that jar.
				try {
					ScriptCommUtil.copyFile(jarFile.getAbsolutePath(), newJarFile.getAbsolutePath());

					LOG.info(String.format("Copy jar file from %s to %s", jarFile, newJarFile));
				} catch (IOException e) {
					e.printStackTrace();
					LOG.error(e.getMessage(), e);
				}
			}

			InputStream in = null;
			OutputStream out = null;
			try {
				in = MineClientSdk.class.getResourceAsStream("/tempoclient.pom");
				File pom = new File(tmpFile, "pom.xml");
				out = new FileOutputStream(pom);
				IOUtils.copy(in, out);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(in);
				IOUtils.closeQuietly(out);
			}

			// Zipping runs only after every copy and the pom write, and the staging directory is
			// deleted only afterwards.
			com.valdarex.tempo.utils.ZipUtil.zip(tmp, sdk, "tempo");

			ScriptCommUtil.deleteFile(tmpFile);
		}

		return sdk;
	}

	public static String zipRuntimeJars() {
		String lib = MinePathConstantsUtils.getClasspath_lib_home();
		File jarLibFile = new File(lib);

		String[] jars = jarLibFile.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Keeps every jar except those starting with the chart or datasource prefixes or
				// with "spring-", but spring-core and spring-beans jars pass; e.g.
				// spring-context-4.jar is dropped, spring-core-4.jar and commons-io.jar are kept.
				return (!name.startsWith("com.valdarex.tempo.chart") && (!name.startsWith("spring-") && !name
						.startsWith("com.valdarex.tempo.datasource"))) || name.startsWith("spring-core")
						|| name.startsWith("spring-beans");
			}
		});

		String inventoryName = ScriptCommUtil.getPath("tempo-inventory.properties");
		String runtimeDir = ScriptCommUtil.getPath("tempo-runtime");

		File runtimeDirFile = new File(runtimeDir);
		if (!runtimeDirFile.exists()) {
			runtimeDirFile.mkdir();
		}

		String runtimeZip = ScriptCommUtil.getPath("tempo-runtime.zip");
		File runtimeZipFile = new File(runtimeZip);

		File inventoryFile = new File(inventoryName);
		Properties props = new Properties();
		// With no inventory, props stays empty, so the first jar's lookup is null and a rebuild is
		// forced.
		if (inventoryFile.exists()) {
			InputStream in = null;

			try {
				in = new FileInputStream(inventoryFile);
				props.load(in);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(in);
			}
		}

		// The inventory records each jar's last-modified time; any difference forces a rebuild
		boolean isModified = false;
		// Only jars now in lib are checked, so an inventory entry left for a removed jar does not
		// trigger a rebuild on its own.
		for (String name : jars) {
			File jar = new File(jarLibFile, name);
			long lastModified = jar.lastModified();

			Object lastTag = props.get(name);
			if (lastTag == null || Long.parseLong((String) lastTag) != lastModified) {
				isModified = true;
				break;
			}
		}

		if (isModified) {
			// The inventory is rewritten from scratch with the current times before any copying,
			// so it matches lib even if the zip step fails later.
			props.clear();
			for (String name : jars) {
				File jar = new File(jarLibFile, name);
				long lastModified = jar.lastModified();

				props.put(name, String.valueOf(lastModified));
			}

			OutputStream out = null;
			try {
				out = new FileOutputStream(inventoryFile);
				props.store(out, "");
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				IOUtils.closeQuietly(out);
			}
		}

		// A missing zip also forces the copy and zip, even when every recorded time still matches.
		if (isModified || !runtimeZipFile.exists()) {
			for (String name : jars) {
				File source = new File(jarLibFile, name);
				File target = new File(runtimeDirFile, name);

				InputStream in = null;
				OutputStream out = null;

				try {
					in = new FileInputStream(source);
					out = new FileOutputStream(target);
					IOUtils.copy(in, out);
				} catch (IOException e) {
					LOG.error(e.getMessage(), e);
					// Deleting the inventory after a failed copy leaves no recorded times, so the
					// next call rebuilds.
					inventoryFile.delete();
				} finally {
					IOUtils.closeQuietly(in);
					IOUtils.closeQuietly(out);
				}
			}

			ZipUtil.zip(runtimeDir, runtimeZip, "tempo");
			ScriptCommUtil.deleteFile(runtimeDirFile);
		}

		// length() is 0 if the zip file does not exist.
		LOG.info("Ready for zip file :" + runtimeZip + ", size :" + runtimeZipFile.length());
		return runtimeZip;
	}
}

/*
 * Swaps the Hive client jars in the web application's WEB-INF/lib for the set that matches a
 * configured Hive version. deployHiveLib looks for the version first in the system database
 * parameter table, then in WEB-INF/classes/platform.properties, and otherwise uses "1.1". When the
 * TEMPO_HIVE_HOME environment variable is set, it deletes the bundled hive-exec, hive-jdbc,
 * hive-metastore and hive-service jars whose major.minor version differs. It then copies every
 * file from <TEMPO_HIVE_HOME>/hive<version>/lib into WEB-INF/lib through copy.
 */
package com.valdarex.tempo.mine.cloud.deployer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeployHive {
	/**
	 * Exact artifact prefixes, meaning the jar name before its last hyphen, that may be replaced;
	 * other jars starting with hive are left in place.
	 */
	private static final String[] HIVE_JDBC_LIBS = new String[] { "hive-exec", "hive-jdbc", "hive-metastore",
			"hive-service" };

	private boolean isNotBlank(String str) {
		return str != null && str.trim().length() > 0;
	}

	/**
	 * Linear exact-match lookup; the file filter uses it to test a jar's prefix against
	 * HIVE_JDBC_LIBS.
	 */
	private boolean contains(String[] arr, String str) {
		for (String string : arr) {
			if (string.equals(str))
				return true;
		}
		return false;
	}

	public void deployHiveLib() {
		String hiveVersion = null;
		// 查询数据库
		Connection conn = null;
		// Any failure to connect or query is reduced to a message and leaves hiveVersion null, so
		// the properties file and then the default are tried; only the first row of the result is
		// read.
		try {
			conn = DeployCaseData.getJDBCConn(DeployCaseData.getSysDataSource(DeployCaseData.getTomcatConfPath(), null));
			String sql = "select configvalue from pf_tempo_parameters t where configkey = 'tempo_mine_hive_version'";
			ResultSet rs = conn.prepareStatement(sql).executeQuery();
			if (rs.next()) {
				hiveVersion = rs.getString(1);
			}
			rs.close();
		} catch (Exception e) {
			System.out.println("从数据获取hive版本信息失败，将采用默认版本1.1");
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
		// 获取当前Hive的Lib路径。
		String hive_home = System.getenv("TEMPO_HIVE_HOME");
		URL url = DeployHive.class.getResource("");
		// A leading "file:" (class loaded from a jar) is cut off; the path must also contain
		// WEB-INF, which later cuts it back to the web application root.
		String libPath = url.getPath();
		if (libPath.startsWith("file:")) {
			libPath = libPath.substring("file:".length());
		}
		// The properties file is read only when the database gave no non-blank value; a missing
		// file leaves p empty, so getProperty returns null.
		if (hiveVersion == null || hiveVersion.trim().length() == 0) {
			String propertiesPath = libPath.substring(0, libPath.indexOf("WEB-INF") + "WEB-INF".length())
					+ File.separator + "/classes/platform.properties";
			Properties p = new Properties();
			try {
				File pf = new File(propertiesPath);
				if (pf.exists()) {
					FileInputStream fis = new FileInputStream(propertiesPath);
					try {
						p.load(fis);
					} finally {
						fis.close();
					}
				} else {
					System.out.println("未找到platfrom配置文件，将从数据库获取hive版本信息");
				}
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			hiveVersion = p.getProperty("tempo_mine_hive_version");
		}
		if (hiveVersion == null || hiveVersion.trim().length() == 0) {
			hiveVersion = "1.1";
		}

		System.out.println("hive_home : " + hive_home + " hiveVersion : " + hiveVersion);
		// Without TEMPO_HIVE_HOME nothing is deleted or copied; hiveVersion is always non-blank
		// here because of the default above.
		if (isNotBlank(hive_home) && isNotBlank(hiveVersion)) {
			final String hv = hiveVersion;

			libPath = libPath.substring(0, libPath.indexOf("WEB-INF") + "WEB-INF".length()) + File.separator + "/lib";
			File libs = new File(libPath);
			// Captures major.minor from a trailing -X.Y.Z.jar. For example, hive-exec-1.2.1.jar
			// gives prefix hive-exec, suffix -1.2.1.jar and group "1.2", so with version 1.1 it is
			// selected for deletion, while hive-exec-1.1.0.jar is kept.
			final Pattern pattern = Pattern.compile("-(\\d+\\.\\d+)\\.\\d+\\.jar");
			File[] targetLibs = libs.listFiles(new FilenameFilter() {
				@Override
				public boolean accept(File dir, String name) {
					if (name.startsWith("hive")) {
						// A name such as hive-jdbc-1.1.0-standalone.jar yields prefix
						// hive-jdbc-1.1.0, which is not in the list, so that jar is kept.
						String preName = name.substring(0, name.lastIndexOf("-"));
						String version = name.substring(name.lastIndexOf("-"));
						if (contains(HIVE_JDBC_LIBS, preName)) {
							Matcher matcher = pattern.matcher(version);
							if (matcher.find()) {
								String oldVersion = matcher.group(1);
								if (hv.equals(oldVersion))
									return false;
								else
									return true;
							}
						}
					}
					return false;
				}
			});
			// Copying happens only when at least one jar with another version was found, so a
			// WEB-INF/lib already on the target version is left untouched; a failed delete is only
			// reported.
			if (targetLibs != null && targetLibs.length > 0) {
				System.out.println("已找到:" + targetLibs.length);
				for (File file : targetLibs) {
					System.out.println(file.getFreeSpace());
					boolean flag = file.delete();
					System.out.println("删除java相关jar : " + file.getName() + (flag ? "成功" : "失败"));
				}
				// The source directory is <TEMPO_HIVE_HOME>/hive<version>/lib; with
				// TEMPO_HIVE_HOME=/opt/hive and version 1.2 that is /opt/hive/hive1.2/lib. Every
				// entry in it is copied, not only the four artifacts.
				String newLibPath = hive_home + File.separator + "hive" + hv + File.separator + "lib";
				File newLibDir = new File(newLibPath);
				if (newLibDir != null && newLibDir.exists() && newLibDir.isDirectory()) {
					File[] newLibs = newLibDir.listFiles();
					if (newLibs.length > 0) {
						for (File file : newLibs) {
							try {
								File target = new File(libPath + File.separator + file.getName());
								InputStream in = new FileInputStream(file);
								try {
									OutputStream out = new FileOutputStream(target);
									// copied stays false if copy throws, so the finally block
									// removes the partly written target. The RuntimeException from
									// copy is not taken by the catch blocks below and ends the
									// whole method.
									boolean copied = false;
									try {
										copy(in, out);
										copied = true;
									} finally {
										out.close();
										if (!copied)
											target.delete();
									}
								} finally {
									in.close();
								}
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}

						}
					}
				}
			}
		}
	}

	private void copy(InputStream in, OutputStream out) {
		// Reads in 1024-byte chunks until read returns no bytes. It closes neither stream, which
		// the caller does, and turns an IOException into a RuntimeException so that the caller's
		// copied flag stays false.
		byte[] bs = new byte[1024];
		int len;
		try {
			while ((len = in.read(bs)) > 0) {
				out.write(bs, 0, len);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	public static void main(String[] args) {
	}

}

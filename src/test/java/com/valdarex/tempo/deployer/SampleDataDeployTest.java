package com.valdarex.tempo.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdarex.tempo.base.config.LoadProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valdarex.tempo.mine.cloud.deployer.DeployBigdataComponent;
import com.valdarex.tempo.mine.cloud.deployer.DeployCaseData;
import com.valdarex.tempo.mine.cloud.deployer.DeployHive;
import com.valdarex.tempo.mine.cloud.deployer.DeployKerberosKeytab;
import com.valdarex.tempo.mine.cloud.deployer.MineDataSourceModel;
import com.valdarex.tempo.web.WebHarness;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * The sample-data deploy (DeployCaseData.buildMineSampleData, as /sysdeployerconfig runs it): the system data
 * source is read from the web server's conf/context.xml (TEMPO_WEBSERVER_HOME), the sample data source is
 * registered in PF_TEMPO_DATASOURCE, and each Excel file of <tempo home>/appdata/initcasedata becomes a
 * TEMPOC_<name> table in the platform database (MariaDB).
 */
public class SampleDataDeployTest {

	/** The deploy, in a JVM whose environment names the web server home. */
	public static class Deploy {
		public static void main(String[] args) throws Exception {
			DeployCaseData.buildMineSampleData(Collections.singletonMap("dsName", args[0]));
		}
	}

	@Test
	public void sampleExcelFilesFillPlatformDatabaseTables() throws Exception {
		File web = Files.createTempDirectory("webserver").toFile();
		new File(web, "conf").mkdirs();
		String url = LoadProperties.getPro("jdbc.url");
		String user = LoadProperties.getPro("jdbc.username");
		String password = LoadProperties.getPro("jdbc.password");
		Files.write(new File(web, "conf/context.xml").toPath(), ("<Context><Resource name=\"jdbc/tempo\" url=\"" + url
				+ "\" username=\"" + user + "\" password=\"" + password + "\" driverClassName=\""
				+ LoadProperties.getPro("jdbc.driverClassName") + "\"/></Context>").getBytes(StandardCharsets.UTF_8));
		File tempoHome = Files.createTempDirectory("tempohome").toFile();
		File samples = new File(tempoHome, "appdata/initcasedata");
		samples.mkdirs();
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(samples, "deployiris.xlsx"))) {
			Sheet sheet = wb.createSheet("iris");
			Object[][] rows = { { "species", "petal" }, { "setosa", 1.4 }, { "virginica", 5.1 } };
			for (int i = 0; i < rows.length; i++) {
				Row row = sheet.createRow(i);
				row.createCell(0).setCellValue((String) rows[i][0]);
				if (rows[i][1] instanceof Double) {
					row.createCell(1).setCellValue((Double) rows[i][1]);
				} else {
					row.createCell(1).setCellValue((String) rows[i][1]);
				}
			}
			wb.write(out);
		}
		Files.write(new File(samples, "readme.txt").toPath(), "not a sample".getBytes(StandardCharsets.UTF_8));

		try (Connection conn = DriverManager.getConnection(url, user, password); Statement st = conn.createStatement()) {
			st.execute("DROP TABLE IF EXISTS TEMPOC_deployiris");
			st.execute("DELETE FROM PF_TEMPO_DATASOURCE WHERE SOURCE_CAT='1'");

			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"-DTEMPO_HOME=" + tempoHome.getAbsolutePath(), "-cp", System.getProperty("java.class.path"),
					Deploy.class.getName(), "deployed samples");
			pb.environment().put("TEMPO_WEBSERVER_HOME", web.getAbsolutePath());
			pb.redirectErrorStream(true).redirectOutput(new File(web, "deploy.log"));
			Process p = pb.start();
			p.waitFor(120, TimeUnit.SECONDS);
			assertEquals(new String(Files.readAllBytes(new File(web, "deploy.log").toPath())), 0, p.exitValue());

			try (ResultSet rs = st.executeQuery("SELECT species, petal FROM TEMPOC_deployiris ORDER BY petal")) {
				rs.next();
				assertEquals("setosa", rs.getString(1));
				assertEquals(1.4, rs.getDouble(2), 1e-9);
				rs.next();
				assertEquals("virginica", rs.getString(1));
				assertEquals(false, rs.next());
			}
			try (ResultSet rs = st.executeQuery("SELECT NAME, URL, USER_NAME, TYPE FROM PF_TEMPO_DATASOURCE WHERE SOURCE_CAT='1'")) {
				rs.next();
				assertEquals("deployed samples", rs.getString(1));
				assertEquals(url, rs.getString(2));
				assertEquals(user, rs.getString(3));
				assertEquals("mysql", rs.getString(4));
				assertEquals(false, rs.next());
			}
			st.execute("DROP TABLE TEMPOC_deployiris");
			st.execute("DELETE FROM PF_TEMPO_DATASOURCE WHERE SOURCE_CAT='1'");
		}
	}

	/** A sample sheet whose header row has an empty cell between named columns: that sheet column is passed over. */
	@Test
	public void emptyHeaderCellBetweenNamedColumnsIsPassedOver() throws Exception {
		File dir = Files.createTempDirectory("samples").toFile();
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(dir, "deploygap.xlsx"))) {
			Sheet sheet = wb.createSheet("gap");
			Row header = sheet.createRow(0);
			header.createCell(0).setCellValue("species");
			header.createCell(2).setCellValue("petal");
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue("setosa");
			row.createCell(1).setCellValue("unnamed");
			row.createCell(2).setCellValue(1.4);
			wb.write(out);
		}
		try (Connection conn = DriverManager.getConnection(LoadProperties.getPro("jdbc.url"), LoadProperties.getPro("jdbc.username"),
				LoadProperties.getPro("jdbc.password")); Statement st = conn.createStatement()) {
			deploySheet(dir, "deploygap.xlsx", conn);
			try (ResultSet rs = st.executeQuery("SELECT species, petal FROM TEMPOC_deploygap")) {
				assertTrue(rs.next());
				assertEquals("setosa", rs.getString(1));
				assertEquals(1.4, rs.getDouble(2), 1e-9);
			}
			st.execute("DROP TABLE TEMPOC_deploygap");
		}
	}

	/** Imports one sample file of dir into the MySQL-type platform database, as the deployer does for each file. */
	private static void deploySheet(File dir, String fileName, Connection conn) throws Exception {
		MineDataSourceModel ds = new MineDataSourceModel();
		ds.setType("mysql");
		Map<String, Object> param = new HashMap<>();
		param.put("filePath", dir.getPath());
		param.put("fileName", fileName);
		param.put("dataSource", ds);
		param.put("conn", conn);
		DeployCaseData.saveExcelDataToRdbms(param);
	}

	/** A sample sheet with a blank row between data rows: the blank row is passed over and the other rows are imported. */
	@Test
	public void blankRowBetweenDataRowsIsPassedOver() throws Exception {
		File dir = Files.createTempDirectory("samples").toFile();
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(new File(dir, "deployblank.xlsx"))) {
			Sheet sheet = wb.createSheet("blank");
			Row header = sheet.createRow(0);
			header.createCell(0).setCellValue("species");
			header.createCell(1).setCellValue("petal");
			Row first = sheet.createRow(1);
			first.createCell(0).setCellValue("setosa");
			first.createCell(1).setCellValue(1.4);
			// row 2 is left blank
			Row last = sheet.createRow(3);
			last.createCell(0).setCellValue("virginica");
			last.createCell(1).setCellValue(5.1);
			wb.write(out);
		}
		try (Connection conn = DriverManager.getConnection(LoadProperties.getPro("jdbc.url"), LoadProperties.getPro("jdbc.username"),
				LoadProperties.getPro("jdbc.password")); Statement st = conn.createStatement()) {
			deploySheet(dir, "deployblank.xlsx", conn);
			try (ResultSet rs = st.executeQuery("SELECT species, petal FROM TEMPOC_deployblank ORDER BY petal")) {
				assertTrue(rs.next());
				assertEquals("setosa", rs.getString(1));
				assertEquals(1.4, rs.getDouble(2), 1e-9);
				assertTrue(rs.next());
				assertEquals("virginica", rs.getString(1));
				assertEquals(5.1, rs.getDouble(2), 1e-9);
				assertEquals(false, rs.next());
			}
			st.execute("DROP TABLE TEMPOC_deployblank");
		}
	}

	/** The Kerberos file and Hive version deploys, in a JVM whose environment names the web server home. */
	public static class DeployKerberosAndHive {
		public static void main(String[] args) {
			new DeployKerberosKeytab().queryKeytab();
			new DeployHive().deployHiveLib();
		}
	}

	/**
	 * Both read the platform database that the web server's context.xml names: a stored keytab is written to the path
	 * its parameter gives, and the Hive version comes from the parameters table.
	 */
	@Test
	public void keytabAndHiveVersionComeFromThePlatformDatabase() throws Exception {
		File web = Files.createTempDirectory("webserver").toFile();
		new File(web, "conf").mkdirs();
		String url = LoadProperties.getPro("jdbc.url");
		String user = LoadProperties.getPro("jdbc.username");
		String password = LoadProperties.getPro("jdbc.password");
		Files.write(new File(web, "conf/context.xml").toPath(), ("<Context><Resource name=\"jdbc/tempo\" url=\"" + url
				+ "\" username=\"" + user + "\" password=\"" + password + "\" driverClassName=\""
				+ LoadProperties.getPro("jdbc.driverClassName") + "\"/></Context>").getBytes(StandardCharsets.UTF_8));
		File keytab = new File(web, "yarn.keytab");
		keytab.createNewFile();
		try (Connection conn = DriverManager.getConnection(url, user, password); Statement st = conn.createStatement()) {
			st.execute("DELETE FROM PF_TEMPO_MINE_KEYTABRES WHERE KEYNAME='tempo_yarn_kerberos_keytab_file_path'");
			st.execute("DELETE FROM PF_TEMPO_PARAMETERS WHERE CONFIGKEY IN ('tempo_yarn_kerberos_keytab_file_path','tempo_mine_hive_version')");
			st.execute("INSERT INTO PF_TEMPO_MINE_KEYTABRES (KEYNAME, FILENAME, FILECONTENT) VALUES ('tempo_yarn_kerberos_keytab_file_path', 'yarn.keytab', 'KEYTAB')");
			try (PreparedStatement ps = conn.prepareStatement("INSERT INTO PF_TEMPO_PARAMETERS (CONFIGKEY, CONFIGVALUE) VALUES "
					+ "('tempo_yarn_kerberos_keytab_file_path', ?), ('tempo_mine_hive_version', '2.3')")) {
				ps.setString(1, keytab.getPath());
				ps.execute();
			}

			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					System.getProperty("java.class.path"), DeployKerberosAndHive.class.getName());
			pb.environment().put("TEMPO_WEBSERVER_HOME", web.getAbsolutePath());
			pb.environment().remove("TEMPO_HIVE_HOME");
			pb.redirectErrorStream(true).redirectOutput(new File(web, "deploy.log"));
			Process p = pb.start();
			p.waitFor(120, TimeUnit.SECONDS);
			String log = new String(Files.readAllBytes(new File(web, "deploy.log").toPath()));
			assertEquals(log, 0, p.exitValue());
			assertEquals(log, "KEYTAB", new String(Files.readAllBytes(keytab.toPath()), StandardCharsets.UTF_8));
			assertTrue(log, log.contains("hiveVersion : 2.3"));
			st.execute("DELETE FROM PF_TEMPO_MINE_KEYTABRES WHERE KEYNAME='tempo_yarn_kerberos_keytab_file_path'");
			st.execute("DELETE FROM PF_TEMPO_PARAMETERS WHERE CONFIGKEY IN ('tempo_yarn_kerberos_keytab_file_path','tempo_mine_hive_version')");
		}
	}

	/** The deployer's pages in the web platform: whether an uploaded Kerberos file is in place. */
	@Test
	public void kerberosFileCheckThroughHttp() throws Exception {
		ObjectMapper json = new ObjectMapper();
		JsonNode krb5 = json.readTree(WebHarness.post("/sysdeployerconfig/kerberosFileIsExist", "fileName", "krb5.conf").body);
		File file = new File(krb5.get("filePath").asText());
		assertTrue(file.getPath().endsWith("krb5.conf"));
		boolean existed = file.exists();
		try {
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), "[libdefaults]".getBytes(StandardCharsets.UTF_8));
			assertTrue(json.readTree(WebHarness.post("/sysdeployerconfig/kerberosFileIsExist", "fileName", "krb5.conf").body)
					.get("isExist").asBoolean());
			// only a plain file name is looked up
			assertEquals(false, json.readTree(WebHarness.post("/sysdeployerconfig/kerberosFileIsExist", "fileName",
					"../config/krb5.conf").body).get("isExist").asBoolean());
		} finally {
			if (!existed) {
				file.delete();
			}
		}
	}

	/**
	 * DeployBigdataComponent's main, run from a web application's WEB-INF/lib: the Hadoop jars of the version
	 * its properties name (beside HADOOP_HOME) replace the older ones in WEB-INF/lib and SPARK_HOME/jars.
	 */
	@Test
	public void hadoopJarsOfTheConfiguredVersionReplaceTheOldOnes() throws Exception {
		File root = Files.createTempDirectory("deploy").toFile();
		File lib = new File(root, "webapp/WEB-INF/lib");
		File classes = new File(root, "webapp/WEB-INF/classes");
		File sparkJars = new File(root, "spark/jars");
		File hadoop334 = new File(root, "hadoop/3.3.4");
		for (File d : new File[] { lib, classes, sparkJars, hadoop334, new File(root, "hadoop/current") }) {
			d.mkdirs();
		}
		Files.write(new File(classes, "mine-bigdata-component-version.properties").toPath(),
				"tempo_mine_hadoop_version=3.3.4\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(classes, "mine-bigdata-component-compatible.properties").toPath(),
				"[hadoop]\nhadoop-common-*.jar\nhadoop-hdfs-*.jar\n[hive]\n".getBytes(StandardCharsets.UTF_8));
		for (File f : new File[] { new File(hadoop334, "hadoop-common-3.3.4.jar"), new File(hadoop334, "hadoop-hdfs-3.3.4.jar"),
				new File(hadoop334, "other-1.0.jar"), new File(lib, "hadoop-common-2.7.3.jar"), new File(lib, "keep-me.jar"),
				new File(sparkJars, "hadoop-hdfs-2.7.3.jar"), new File(sparkJars, "hadoop-common-3.3.4.jar") }) {
			Files.write(f.toPath(), f.getName().getBytes(StandardCharsets.UTF_8));
		}
		// the deployer's classes as the web application's jar (with its folder entries, as the build makes jars)
		File jar = new File(lib, "tempo-deployer.jar");
		File pkg = new File(DeployBigdataComponent.class.getResource("DeployBigdataComponent.class").toURI()).getParentFile();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			String dir = "";
			for (String part : "com/valdarex/tempo/mine/cloud/deployer/".split("/")) {
				dir += part + "/";
				out.putNextEntry(new JarEntry(dir));
				out.closeEntry();
			}
			for (File c : pkg.listFiles((d, n) -> n.endsWith(".class"))) {
				out.putNextEntry(new JarEntry("com/valdarex/tempo/mine/cloud/deployer/" + c.getName()));
				out.write(Files.readAllBytes(c.toPath()));
				out.closeEntry();
			}
		}
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				jar.getPath() + File.pathSeparator + System.getProperty("java.class.path"),
				DeployBigdataComponent.class.getName());
		pb.environment().put("HADOOP_HOME", new File(root, "hadoop/current").getPath());
		pb.environment().put("SPARK_HOME", new File(root, "spark").getPath());
		pb.environment().remove("TEMPO_HIVE_HOME");
		pb.redirectErrorStream(true).redirectOutput(new File(root, "deploy.log"));
		Process p = pb.start();
		p.waitFor(60, TimeUnit.SECONDS);
		String log = new String(Files.readAllBytes(new File(root, "deploy.log").toPath()));
		assertEquals(log, 0, p.exitValue());
		assertEquals(log, "[hadoop-common-3.3.4.jar, hadoop-hdfs-3.3.4.jar, keep-me.jar, tempo-deployer.jar]", sorted(lib));
		assertEquals(log, "[hadoop-common-3.3.4.jar, hadoop-hdfs-3.3.4.jar]", sorted(sparkJars));
		// the jar already in place is kept as it was
		assertEquals("hadoop-common-3.3.4.jar", new String(Files.readAllBytes(new File(sparkJars, "hadoop-common-3.3.4.jar").toPath())));
	}

	private static String sorted(File dir) {
		String[] names = dir.list();
		java.util.Arrays.sort(names);
		return java.util.Arrays.toString(names);
	}
}

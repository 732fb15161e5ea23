/*
 * Restores Kerberos files stored as database blobs onto disk and points the system parameters at
 * them. queryKeytab reads every row of PF_TEMPO_MINE_KEYTABRES into an in-memory list of maps
 * holding key, data and filename. It passes the list to deployKeytab, which opens its own
 * connection from the same data source. For each entry, deployKeytab takes the target path from
 * the PF_TEMPO_PARAMETERS value under the same key and writes the bytes there. It also writes the
 * listed files into the Spark conf directory and stores the path actually used back into the
 * parameter.
 */
package com.valdarex.tempo.mine.cloud.deployer;

import com.valdarex.tempo.base.util.PluginsEnvUtils;
import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeployKerberosKeytab {
	/**
	 * Keys whose files are also written to <sparkHome>/conf. These must stay in step with
	 * sparkkeytabMap, because a key listed here without a map entry would produce a path ending in
	 * null.
	 */
	private static final String[] COPY_FILE_NAME = new String[] { "tempo_kerberos_krb5_file_path",
			"tempo_hbase_kerberos_keytab_file_path", "tempo_hive_kerberos_keytab_file_path" };
	/**
	 * Fixed file names used inside the Spark conf directory, whatever file name the blob row
	 * stores.
	 */
	private static final Map<String, String> sparkkeytabMap = new HashMap<>();
	static {
		sparkkeytabMap.put("tempo_kerberos_krb5_file_path", "krb5.conf");
		sparkkeytabMap.put("tempo_hbase_kerberos_keytab_file_path", "tempo-hbase-storage-handler.keytab");
		sparkkeytabMap.put("tempo_hive_kerberos_keytab_file_path", "tempo-hive-storage-handler.keytab");
	}

	private boolean contains(String[] arr, String str) {
		for (String string : arr) {
			if (string.equals(str))
				return true;
		}
		return false;
	}

	private boolean isNotBlank(String str) {
		return str != null && str.trim().length() > 0;
	}

	public void queryKeytab() {
		MineDataSourceModel ds = null;
		// 查询数据库
		Connection conn = null;
		try {
			ds = DeployCaseData.getSysDataSource(DeployCaseData.getTomcatConfPath(), null);
			conn = DeployCaseData.getJDBCConn(ds);
			List<Map<String, Object>> keytabs = new ArrayList<>();
			String sql = "SELECT KEYNAME, FILECONTENT, FILENAME FROM PF_TEMPO_MINE_KEYTABRES";
			ResultSet rs = conn.prepareStatement(sql).executeQuery();
			// Each blob is read fully into memory before the next row. read may return fewer bytes
			// than asked, so the loop advances off until it reaches length, stopping early only at
			// end of stream.
			while (rs.next()) {
				Map<String, Object> tab = new HashMap<>();
				String key = rs.getString(1);
				Blob clob = rs.getBlob(2);
				InputStream in = clob.getBinaryStream();
				int length = (int) clob.length();
				byte[] data = new byte[length];
				int off = 0;
				while (off < length) {
					int n = in.read(data, off, length - off);
					if (n < 0)
						break;
					off += n;
				}
				in.close();
				String filename = rs.getString(3);
				tab.put("key", key);
				tab.put("data", data);
				tab.put("filename", filename);
				keytabs.add(tab);
			}
			rs.close();
			deployKeytab(keytabs, ds);
		} catch (Exception e) {
			System.out.println("kerberos相关配置文件获取失败");
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void deployKeytab(List<Map<String, Object>> keytabs, MineDataSourceModel ds) {
		Connection conn = DeployCaseData.getJDBCConn(ds);

		if (keytabs != null && keytabs.size() > 0) {
			for (int i = 0; i < keytabs.size(); i++) {
				Map<String, Object> tab = keytabs.get(i);
				String key = (String) tab.get("key");
				String filename = (String) tab.get("filename");
				byte[] data = ((byte[]) tab.get("data"));
				// Rows that lack a key, a filename or content are skipped without a message.
				if (key != null && filename != null && data != null) {
					String psql = "SELECT CONFIGVALUE FROM PF_TEMPO_PARAMETERS  where CONFIGKEY = ?";
					try {
						PreparedStatement ps = conn.prepareStatement(psql);
						ps.setString(1, key);
						ResultSet rs = ps.executeQuery();
						String value = null;
						if (rs.next()) {
							value = rs.getString(1);
						}
						rs.close();
						ps.close();
						// When the parameter is missing or blank, the entry is not written
						// anywhere and the parameter is not updated.
						if (isNotBlank(value)) {
							File f = new File(value);
							// Example: for key tempo_hive_kerberos_keytab_file_path with stored
							// filename hive.keytab and a configured path that does not exist, the
							// file goes to <tempoHome>/bigdata/kerberos/keytab/hive.keytab and
							// that path is saved back. createNewFile does not create parent
							// folders, so a missing folder raises an IOException that the catch
							// below reports.
							if (!f.exists()) {
								// 配置的文件不存在时改用默认位置
								if ("tempo_kerberos_krb5_file_path".equals(key)) {
									value = getTempoHome() + File.separator + "bigdata" + File.separator + "kerberos"
											+ File.separator + "config" + File.separator + filename;

								} else {
									value = getTempoHome() + File.separator + "bigdata" + File.separator + "kerberos"
											+ File.separator + "keytab" + File.separator + filename;
								}

								f = new File(value);
								if (!f.exists()) {
									f.createNewFile();
								}
							}
							// copy closes fos and the byte stream itself, so nothing is closed
							// here; an existing file is overwritten.
							FileOutputStream fos =new FileOutputStream(f);
							copy(new ByteArrayInputStream(data), fos);

							if (contains(COPY_FILE_NAME, key)) {
								String path = getSparkHome() + File.separator + "conf" + File.separator + sparkkeytabMap.get(key);
								File file = new File(path);
								if (!file.exists()) {
									file.createNewFile();
								}
								FileOutputStream fos2 =new FileOutputStream(file);
								copy(new ByteArrayInputStream(data), fos2);
							}
							
							// The stored value is the default path whenever the configured one did
							// not exist, so later runs find the file at its configured location.
							String updateSql = "UPDATE PF_TEMPO_PARAMETERS SET CONFIGVALUE = ? WHERE CONFIGKEY = ?";
							PreparedStatement ups = conn.prepareStatement(updateSql);
							ups.setString(1, value);
							ups.setString(2, key);
							ups.executeUpdate();
							ups.close();
						}

					} catch (Exception e) {
						// Errors are caught per entry, so one failing file does not stop the
						// remaining entries.
						System.out.println("更新kerberos配置项失败");
					}

				}
			}

		}

		// The connection is closed only after all entries are handled, and it is opened even when
		// the list is empty.
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Flushes and closes both streams on success and on failure, then rethrows an IOException as a
	 * RuntimeException that the caller's catch reports.
	 */
	private void copy(InputStream in, OutputStream out) {
		byte[] bs = new byte[1024]; // 缓冲数组
		int i = 0; // i 记住 每次读取的长度。
		try {
			while ((i = in.read(bs)) != -1)
			{
				out.write(bs, 0, i); // 读取的输入流的数据 写入到输出流 bs 是数据 0 是开始的位置 i 是本次读取的长度
			}
			out.flush(); // 刷新缓冲区
			out.close();
			in.close();
		} catch (IOException e) {
			try {
				out.close();
			} catch (IOException ce) {
				ce.printStackTrace();
			}
			try {
				in.close();
			} catch (IOException ce) {
				ce.printStackTrace();
			}
			throw new RuntimeException(e);
		}

	}

	public static void main(String[] args) {

	}

	private String getTempoHome() {
		return PluginsEnvUtils.getTempoHome();
	}
	
	private String getSparkHome() {
		return MinePathConstantsUtils.getSparkHome();
	}


}

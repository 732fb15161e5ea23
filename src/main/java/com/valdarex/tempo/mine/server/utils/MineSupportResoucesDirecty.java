package com.valdarex.tempo.mine.server.utils;

import com.valdarex.tempo.mine.base.config.MinePathConstantsUtils;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

/**
 * Local folders of the mining engine (work folders of the child processes, YARN application ids,
 * logs, published services): &lt;tempo_home&gt;/appdata/mine, or &lt;java.io.tmpdir&gt;/tempo-mine when no
 * tempo home is set. Each folder is created when asked for.
 */
public class MineSupportResoucesDirecty {

	public static String getSupportResoucesDir() {
		String tempoHome = MinePathConstantsUtils.getTempo_home();
		File dir = StringUtils.isBlank(tempoHome)
				? new File(System.getProperty("java.io.tmpdir"), "tempo-mine")
				: new File(tempoHome, "appdata" + File.separator + "mine");
		return mkdirs(dir);
	}

	public static String getSupportResoucesDir(String name) {
		return mkdirs(new File(getSupportResoucesDir(), name));
	}

	public static String getLogsDir() {
		return getSupportResoucesDir("logs");
	}

	private static String mkdirs(File dir) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}
}

package com.valdarex.tempo.util;

import com.github.rcaller.rstuff.FailurePolicy;
import com.github.rcaller.rstuff.RCaller;
import com.github.rcaller.rstuff.RCallerOptions;
import com.github.rcaller.rstuff.RCode;
import com.valdarex.tempo.cube.TempoDataFrame;
import com.valdarex.tempo.rcaller.datatypes.DataFrame;
import com.valdarex.tempo.rcaller.graphics.GraphicsType;
import com.valdarex.tempo.utils.IDGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * R 图形: 用 Rscript(RCaller)执行用户的 R 脚本, 图形画到临时文件夹(java.io.tmpdir)中.
 */
public class RUtils {

	/** 脚本中数据的变量名 */
	public static final String DATA_NAME = "data";

	/**
	 * 图表数据转为 R 的数据框: 只取 aliasMap 中有的列, 列名换为 aliasMap 的值; 空值为 NA.
	 */
	public static DataFrame toDataFrame(TempoDataFrame df, Map<String, String> aliasMap) {
		List<Object[]> columns = new ArrayList<Object[]>();
		List<String> names = new ArrayList<String>();
		for (Map.Entry<String, List> e : df.entrySet()) {
			String name = aliasMap.get(e.getKey());
			if (name == null) {
				continue;
			}
			Object[] values = e.getValue().toArray();
			for (int i = 0; i < values.length; i++) {
				if (values[i] == null) {
					values[i] = "NA";
				}
			}
			columns.add(values);
			names.add(name);
		}
		return DataFrame.create(columns.toArray(new Object[columns.size()][]), names.toArray(new String[names.size()]));
	}

	/**
	 * 执行脚本并画图: 数据框为变量 {@link #DATA_NAME}, 脚本的绘图输出到图形文件
	 * (svg 时宽高的单位为英寸, png 时为像素).
	 *
	 * @return 图形文件名(不含扩展名), 文件为 java.io.tmpdir 下的 文件名.类型
	 */
	public static String execute(String[] script, DataFrame frame, double width, double height, GraphicsType type) {
		String name = IDGenerator.getUUID();
		File file = new File(System.getProperty("java.io.tmpdir"), name + "." + type);
		RCode code = RCode.create();
		code.addDataFrame(DATA_NAME, frame.toRCaller());
		String path = file.getAbsolutePath().replace("\\", "/");
		if (type == GraphicsType.svg) {
			code.addRCode("svg(\"" + path + "\", width = " + width + ", height = " + height + ")");
		} else {
			code.addRCode("png(\"" + path + "\", width = " + width + ", height = " + height + ")");
		}
		for (String line : script) {
			code.addRCode(line);
		}
		code.addRCode("invisible(dev.off())");
		// 脚本出错时不重试
		RCaller caller = RCaller.create(code, RCallerOptions.create(FailurePolicy.RETRY_1, Long.MAX_VALUE));
		try {
			caller.runOnly();
		} finally {
			caller.deleteTempFiles();
		}
		if (!file.exists()) {
			throw new IllegalStateException("R 脚本没有画出图形");
		}
		return name;
	}
}

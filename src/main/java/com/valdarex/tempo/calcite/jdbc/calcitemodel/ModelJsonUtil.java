/*
 * Fills a classpath template's placeholders with the schema name and with Base64 forms of the
 * bundle, SQL parameter and HTTP header strings. It then writes the result to the system temp
 * directory under a name built from MD5.get of the filled text, and returns that path.
 */
package com.valdarex.tempo.calcite.jdbc.calcitemodel;

import com.valdarex.tempo.utils.IOUtils;
import com.valdarex.tempo.utils.MD5;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

/**
 * 
 *          创建Schema model 文件的工具类
 */
public class ModelJsonUtil {
	private static final Logger LOGGER = Logger.getLogger(ModelJsonUtil.class);

	/**
	 * 构建数据源模型文件,文件后缀为tempocalcitemodel
	 * 
	 * @param schemasName
	 *            数据源模型的名称
	 * @param dataStructsBundle
	 *            数据源合集
	 * @return 模型文件的完整路径
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static String contructModelFile(String schemasName,
			String dataStructsBundle, String sqlParams, String httpHeadParamsJsonStr)
			throws UnsupportedEncodingException, FileNotFoundException,
			IOException {
		// All four string arguments are used, so none of them may be null.
		InputStream in = ModelJsonUtil.class
				.getResourceAsStream("/META-INF/resources/calcitejdbc/template/TempoCalciteWebModelTemplate.ftl");
		String modelTemplate = IOUtils.readStream(in);
		// The one schema name fills both the default schema placeholder and the schema name
		// placeholder; replace swaps every occurrence literally.
		String modelJson = modelTemplate.replace("${defaultSchema}", schemasName);
		modelJson = modelJson.replace("${schemasName}", schemasName);
		Base64Encoder encoder = new Base64Encoder();
		// Line breaks the encoder puts into long output are stripped, so each encoded value stays
		// on one line of the model text.
		String encodedDst = encoder.encode(dataStructsBundle.getBytes())
				.replaceAll("\n", "");
		modelJson = modelJson.replace("${dataStructsBundle}", encodedDst);
		String encodedSqlModel = encoder.encode(sqlParams.getBytes()).replaceAll("\n", "");
		String encodedHttpHead = encoder.encode(httpHeadParamsJsonStr.getBytes()).replaceAll("\n", "");
		modelJson = modelJson.replace("${sqlParams}", encodedSqlModel);
		modelJson = modelJson.replace("${httpHeads}", encodedHttpHead);
		
		String md5ed = MD5.get(modelJson);
		String dirTemp = System.getProperty("java.io.tmpdir");
		String fileFulPath = dirTemp + "/" + md5ed + ".tempocalcitemodel";
		File file = new File(fileFulPath);
		// UTF-8 bytes are written only when no file of that name exists, so repeated calls with
		// the same text return the same path without rewriting it.
		if (!file.exists()) {
			try (FileOutputStream out = new FileOutputStream(file)) {
				org.apache.commons.io.IOUtils.write(modelJson.getBytes("utf-8"),
						out);
			}
		}
		return fileFulPath;
	}
}

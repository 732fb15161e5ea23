/*
 * Builds Calcite JDBC connections from a serialized data-structure bundle and an optional SQL
 * model. Each public entry point reduces its input to a serialized bundle string and a SqlModel,
 * and passes both to createConnFromStructsBundle. That method trims the bundle to the tables the
 * SQL reads and serializes the request params and HTTP head params. It then writes a model file
 * and opens a "jdbc:calcite:model=" connection on it. findUsedModels does the trimming, matching
 * SQL table names against bundle keys without regard to case.
 */
package com.valdarex.tempo.calcite.jdbc.utils;

import com.valdarex.tempo.calcite.jdbc.calcitemodel.ModelJsonUtil;
import com.valdarex.tempo.calcite.jdbc.model.DataStructModel;
import com.valdarex.tempo.calcite.jdbc.model.DataStructsBundle;
import com.valdarex.tempo.calcite.jdbc.model.DataStructsBundleUtil;
import com.valdarex.tempo.calcite.jdbc.model.SqlModel;
import com.valdarex.tempo.calcite.jdbc.model.SqlModelUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import net.sf.jsqlparser.JSQLParserException;

import org.apache.calcite.jdbc.CalciteConnection;
import org.apache.log4j.Logger;

public class CalciteConnUtil {
	final static Logger LOGGER = Logger.getLogger(CalciteConnUtil.class);

	/**
	 * 从jdbc连接参数生成连接,参数中要包括 dataStruct 和 sqlModel
	 */
	public static CalciteConnection createCalciteConnectionFromDriverInfo(String sql, Properties info) throws UnsupportedEncodingException,
			FileNotFoundException, IOException, ClassNotFoundException, SQLException, JSQLParserException {
		// The bundle travels as the serialized string in the "dataStruct" property, and the SQL
		// model as a serialized string in "sqlModel".
		String dataStructsBundle = info.getProperty("dataStruct");
		String sqlModelString = info.getProperty("sqlModel");
		// The SQL model is deserialized here; the connection is built from it, not from the sql
		// argument.
		SqlModel sqlModel = SqlModelUtil.dSer(sqlModelString);
		CalciteConnection calciteConn = createConnFromStructsBundle(info, dataStructsBundle, sqlModel);
		return calciteConn;
	}

	/**
	 * 从数据源信息生成jdbc连接,jdbc连接参数中要包括 dataStruct
	 * 
	 * @param info
	 * @param sm
	 * @return
	 * @throws UnsupportedEncodingException
	 * @throws FileNotFoundException
	 * @throws IOException
	 * @throws ClassNotFoundException
	 * @throws SQLException
	 * @throws JSQLParserException
	 */
	public static CalciteConnection createCalciteConnectionFromDriverInfo(Properties info, SqlModel sm)
			throws UnsupportedEncodingException, FileNotFoundException, IOException, ClassNotFoundException, SQLException,
			JSQLParserException {
		// Only "dataStruct" is read here, because the SQL model arrives already built as sm.
		String dataStructsBundle = info.getProperty("dataStruct");
		CalciteConnection calciteConn = createConnFromStructsBundle(info, dataStructsBundle, sm);
		return calciteConn;
	}

	public static CalciteConnection createCalciteConnectionFromDataStructBundle(String sql, Properties info,
			DataStructsBundle bundle, SqlModel sm) throws UnsupportedEncodingException, FileNotFoundException,
			IOException, ClassNotFoundException, SQLException, JSQLParserException {
		// The bundle is turned into the same string form the driver properties carry, so one
		// shared path below builds every connection.
		String dataStructsBundle = DataStructsBundleUtil.ser(bundle);
		CalciteConnection calciteConn = createConnFromStructsBundle(info, dataStructsBundle, sm);
		return calciteConn;
	}

	/**
	 * Shared path for every entry point. A null sm keeps all models in the bundle; otherwise the
	 * bundle is narrowed to the tables sm's SQL reads.
	 */
	public static CalciteConnection createConnFromStructsBundle(Properties info, String dataStructsBundle, SqlModel sm)
			throws UnsupportedEncodingException, FileNotFoundException, IOException, ClassNotFoundException, SQLException,
			JSQLParserException {
		DataStructsBundle dst = DataStructsBundleUtil.dSer(dataStructsBundle);
		String paramsJsonStr = null;
		String httpHeadParamsJsonStr = null;

		// 如果有sqlmodel，那么只保留sql使用的字段模型
		if (sm != null) {
			Map<String, DataStructModel> dsModels = findUsedModels(sm, dst);
			// The narrowed map replaces the bundle's models before the bundle is serialized into
			// the model file, so Calcite sees only these tables.
			dst.setModels(dsModels);

			paramsJsonStr = SqlModelUtil.serParams(sm.getParams());
			httpHeadParamsJsonStr = SqlModelUtil.serParams(sm.getHttpHeads());
		} else {// 添加空的params
			// Without a SQL model, the params and head params come from a freshly built SqlModel's
			// defaults, so the model file still gets both values.
			paramsJsonStr = SqlModelUtil.serParams(new SqlModel().getParams());
			httpHeadParamsJsonStr = SqlModelUtil.serParams(new SqlModel().getHttpHeads());
		}
		// 构造json配置文件
		String modelFilePath = ModelJsonUtil.contructModelFile(dst.getName(), DataStructsBundleUtil.ser(dst), paramsJsonStr, httpHeadParamsJsonStr);

		// Loads the Calcite driver class so DriverManager can resolve the "jdbc:calcite:" URL on
		// the next line.
		Class.forName("org.apache.calcite.jdbc.Driver");
		// info is passed through unchanged, so any other connection properties reach the Calcite
		// driver along with the model path.
		Connection connection = DriverManager.getConnection("jdbc:calcite:model=" + modelFilePath, info);
		// unwrap exposes Calcite-specific API such as the root schema, which plain Connection does
		// not offer.
		CalciteConnection calciteConn = connection.unwrap(CalciteConnection.class);
		return calciteConn;
	}

	/**
	 * 找出sql中使用的model
	 * 
	 * @param sm
	 * @param dst
	 * @return
	 * @throws JSQLParserException
	 */
	public static Map<String, DataStructModel> findUsedModels(SqlModel sm, DataStructsBundle dst) throws JSQLParserException {
		// 解析sql中的表
		List<String> tableNames = SqlParserUtil.extractTables(sm.getSql());
		LOGGER.info("table names from sql :" + tableNames);
		Map<String, DataStructModel> models = new HashMap<String, DataStructModel>();
		// 如果没有表名，那么获取所有的model
		if (tableNames.size() > 0) {
			// 转换为大写查找
			Map<String, DataStructModel> modelsIgnorcase = new HashMap<String, DataStructModel>();
			// Keys are upper-cased into a lookup map. Two bundle keys that differ only in case
			// collapse to one entry, and the one put later in iteration order wins.
			for (Entry<String, DataStructModel> en : dst.getModels().entrySet()) {
				modelsIgnorcase.put(en.getKey().toUpperCase(), en.getValue());
			}
			// 在dstBundle中找出这个model
			for (String tableName : tableNames) {
				// Example: bundle key "Orders" is stored as "ORDERS"; SQL table "orders" looks up
				// "ORDERS", finds it, and is kept under "orders" as written in the SQL. A table
				// with no model is dropped without error.
				DataStructModel dm = modelsIgnorcase.get(tableName.toUpperCase());
				if (dm != null) {
					models.put(tableName, dm);
				}
			}
		} else {
			// 没有表名赋值所有的model
			for (Entry<String, DataStructModel> en : dst.getModels().entrySet()) {
				// When the SQL names no tables (including a parse failure or a non-SELECT), every
				// model is kept, under an upper-cased key.
				models.put(en.getKey().toUpperCase(), en.getValue());
			}
		}
		return models;
	}

}

package com.valdarex.tempo.datasource.adapter;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;
import com.valdarex.tempo.sql.gerator.factory.TableNameDealer;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * 适配器的公共部分: 元数据直接取自 JDBC 的 DatabaseMetaData, 类型转换用 TypeSupporter,
 * 特殊名称加双引号. 各数据库只覆盖与此不同的部分.
 */
public abstract class DsBaseAdapter implements IDsAdapter {

	/** 以数字开头, 或含空格、标点、中文的名称需要加引号 */
	public static final String SPECIAL_NAME_PATTERN = "(?:^\\d.*)|(?:.*[` ·!！@#$%^&*()（）+=:：;；'‘\"”<>《》?？/\\\\、~￥.。|\u4e00-\u9fa5-].*)";

	@Override
	public abstract String getDriver();

	@Override
	public abstract String buildUrl(String host, String port, String sid, String catalog, String schema, String params);

	@Override
	public abstract Integer getColumnJdbcType(String typeName, String dataType);

	@Override
	public String getValidationQuery() {
		return null;
	}

	@Override
	public boolean useCustomTest() {
		return false;
	}

	/** 连接属性 user、password, 为 null 的不放 (Properties 不接受 null) */
	protected static Properties loginProperties(String user, String password) {
		Properties pr = new Properties();
		if (user != null) {
			pr.put("user", user);
		}
		if (password != null) {
			pr.put("password", password);
		}
		return pr;
	}

	/** 连上数据源并执行校验语句; 连接或语句出错时抛出驱动的异常 */
	@Override
	public boolean customTest(DataSourceModel dataSource) throws Exception {
		String url = dataSource.getUrl();
		if (url == null || url.isEmpty()) {
			url = DBInfoUtil.getUrl(dataSource.getHost(), dataSource.getPort(), dataSource.getSid(), dataSource.getType());
		}
		Properties pr = loginProperties(dataSource.getUserName(), dataSource.getPassword());
		Driver driver = (Driver) Class.forName(getDriver()).getDeclaredConstructor().newInstance();
		try (Connection conn = driver.connect(url, pr)) {
			if (conn == null) {
				return false;
			}
			if (getValidationQuery() != null) {
				try (Statement st = conn.createStatement()) {
					st.execute(getValidationQuery());
				}
			}
			return true;
		}
	}

	@Override
	public boolean isSupportType(Integer dataType) {
		return TypeSupporter.getDefault().isSupportType(dataType);
	}

	@Override
	public String convert(Integer dataType) {
		return TypeSupporter.getDefault().convert(dataType);
	}

	@Override
	public String dealColumnName(String columnName) {
		return dealSpecialName(columnName);
	}

	@Override
	public String dealTableName(String catalog, String schema, String originName) {
		return TableNameDealer.dealNameWithQuot(originName, schema, catalog);
	}

	@Override
	public boolean isSpecialName(String name) {
		return name != null && Pattern.matches(getSpectialPattern(), name);
	}

	/** 需要时给名称加引号 */
	protected String dealSpecialName(String name) {
		return isSpecialName(name) ? addQuots(name) : name;
	}

	protected String addQuots(String name) {
		return "\"" + name + "\"";
	}

	/** 需要加引号的名称的正则 */
	protected String getSpectialPattern() {
		return SPECIAL_NAME_PATTERN;
	}

	@Override
	public ResultSet getTables(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern,
			String[] types) throws SQLException {
		return metaData.getTables(catalog, schemaPattern, tableNamePattern, types);
	}

	@Override
	public ResultSet getColumns(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException {
		return metaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
	}

	/** 参数取自 catalog、schema、tableNamePattern、columnNamePattern */
	public ResultSet getColumns(DatabaseMetaData metaData, Properties pro) throws SQLException {
		return getColumns(metaData, pro.getProperty("catalog"), pro.getProperty("schema"),
				pro.getProperty("tableNamePattern"), pro.getProperty("columnNamePattern"));
	}

	/** 参数取自 catalog、schema; 结果集含 TABLE_SCHEM */
	public ResultSet getShcemas(DatabaseMetaData metaData, Properties pro) throws SQLException {
		return getShcemas(metaData, pro.getProperty("catalog"), pro.getProperty("schema"));
	}

	public ResultSet getShcemas(DatabaseMetaData metaData, String catalogPattern, String schemaPattern)
			throws SQLException {
		return metaData.getSchemas(catalogPattern, schemaPattern);
	}

	@Override
	public boolean isSystemTable(String schema, String table) {
		return false;
	}

	@Override
	public String getTableType(String tableType) {
		return tableType;
	}

	@Override
	public boolean useCatalog() {
		return false;
	}

	@Override
	public Map<String, String> resolveDatasourceConfigMap(DataSourceModel dataSource) {
		return null;
	}
}

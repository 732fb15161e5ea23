package com.valdarex.tempo.datasource.adapter;

import com.valdarex.tempo.datasource.model.DataSourceModel;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * 数据源适配器: 一种数据库的驱动、连接地址、校验语句、元数据读取与字段类型映射.
 * 由 DsAdapterFactory 按数据源类型给出; 各类型的实现继承 DsBaseAdapter.
 */
public interface IDsAdapter {

	/** JDBC 驱动类名 */
	String getDriver();

	/** 由主机、端口、库名拼出 JDBC 地址; params 原样接在后面 */
	String buildUrl(String host, String port, String sid, String catalog, String schema, String params);

	/** 校验连接的语句, 为 null 时只校验能否连上 */
	String getValidationQuery();

	/** 是否用 customTest 测试连接, 而非直接连接并执行校验语句 */
	boolean useCustomTest();

	boolean customTest(DataSourceModel dataSource) throws Exception;

	/** 数据库的类型名(及 JDBC 类型码的文本)映射为 java.sql.Types, 不认识时为 null */
	Integer getColumnJdbcType(String typeName, String dataType);

	/** 该 JDBC 类型是否可用 */
	boolean isSupportType(Integer dataType);

	/** JDBC 类型转为平台类型: BOOLEAN、INT、DOUBLE、DATE、TEXT、STRING; 不支持时为 null */
	String convert(Integer dataType);

	/** 字段名在 SQL 中的写法(需要时加引号) */
	String dealColumnName(String columnName);

	/** 表名在 SQL 中的写法 */
	String dealTableName(String catalog, String schema, String originName);

	/** 名称是否需要加引号 */
	boolean isSpecialName(String name);

	/** 表与视图: 结果集含 TABLE_NAME、TABLE_SCHEM、TABLE_TYPE、REMARKS(可有 TABLE_CAT) */
	ResultSet getTables(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern,
			String[] types) throws SQLException;

	/** 字段: 结果集含 COLUMN_NAME、TYPE_NAME、DATA_TYPE、REMARKS(可有 COLUMN_SIZE、DECIMAL_DIGITS) */
	ResultSet getColumns(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern,
			String columnNamePattern) throws SQLException;

	/** 是否为数据库自带的系统表 */
	boolean isSystemTable(String schema, String table);

	/** TABLE_TYPE 的值转为 TABLE / VIEW */
	String getTableType(String tableType);

	/** 表是否以 catalog 区分(catalog 要写进表名) */
	boolean useCatalog();

	/** 从数据源的地址里解析出的配置(schema、catalog、host ...); 不能解析时为 null */
	Map<String, String> resolveDatasourceConfigMap(DataSourceModel dataSource);
}

/*
 * Adapts a HiveServer2-protocol JDBC connection for Spark SQL. It names the Hive driver and the
 * jdbc:hive2 URL form, tests connectivity, and maps engine type names to java.sql.Types. Table and
 * column listings come from SHOW DATABASES, USE plus SHOW TABLES, and DESCRIBE, run on the
 * metadata's own connection. Rows are collected as Object arrays and wrapped in SparkSqlResultSet
 * with fixed column-name arrays, so each row's positions must follow those arrays.
 * getTablesBySchema switches the connection's current database, so later statements on that
 * connection run against the last schema listed.
 */
package com.valdarex.tempo.datasource.type.sparkSqlDs.adapter;

import com.valdarex.tempo.base.util.KerberosUtil;
import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.type.sparkSqlDs.resultset.SparkSqlResultSet;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class SparkSqlAdapter extends DsBaseAdapter {
    public static Logger logger = Logger.getLogger(SparkSqlAdapter.class);
    private static final String TABLE_NAME = "TABLE_NAME";
    private static final String TABLE_SCHEM = "TABLE_SCHEM";
    private static final String TABLE_TYPE = "TABLE_TYPE";
    private static final String COLUMN_NAME = "COLUMN_NAME";
    private static final String TYPE_NAME = "TYPE_NAME";
    private static final String DATA_TYPE = "DATA_TYPE";
    private static final String COLUMN_LABEL = "REMARKS";
    private static final String COLUMN_SIZE = "COLUMN_SIZE";
    private static final String DECIMAL_DIGITS = "DECIMAL_DIGITS";

    /**
     * Column names for the rows built in getTables and getColumns; each Object[] row holds its
     * values in this order, and COLUMN_LABEL is reported under the JDBC name REMARKS.
     */
    private static final String[] TABLE_META_NAMES = new String[]{TABLE_NAME, TABLE_SCHEM, TABLE_TYPE};
    private static final String[] COLUMN_META_NAMES = new String[]{COLUMN_NAME, TYPE_NAME, DATA_TYPE, COLUMN_LABEL,COLUMN_SIZE, DECIMAL_DIGITS};

    /**
     * Maps an upper-case engine type name to a java.sql.Types code and is read by
     * getColumnJdbcType and getColumns. A name that is not present yields null, which getColumns
     * treats as unsupported. Several names share one code, e.g. TINYINT through BIGINT give
     * INTEGER and DECIMAL gives DOUBLE.
     */
    public static Map<String,Integer> types = new HashMap<String, Integer>();

    static {
        types.put("FLOAT", Types.DOUBLE);
        types.put("DOUBLE", Types.DOUBLE);
        types.put("TINYINT",Types.INTEGER);
        types.put("SMALLINT", Types.INTEGER);
        types.put("INT", Types.INTEGER);
        types.put("BIGINT", Types.INTEGER);
        types.put("BOOLEAN", Types.BOOLEAN);
        types.put("STRING", Types.VARCHAR);
        types.put("VARCHAR", Types.VARCHAR);
        types.put("DECIMAL", Types.DOUBLE);
        types.put("DATE", Types.DATE);
        types.put("TIMESTAMP", Types.DATE);
        types.put("CHAR", Types.CHAR);
    }

    /**
     * Looks up typeName case-insensitively in types, so "decimal" gives Types.DOUBLE; dataType is
     * not consulted, and a null or unknown name yields null.
     */
    @Override
    public Integer getColumnJdbcType(String typeName, String dataType) {
        if(typeName == null) {
            return null;
        }
        return types.get(typeName.toUpperCase());
    }

    @Override
    public String getDriver() {
        return "org.apache.hive.jdbc.HiveDriver";
    }

    @Override
    public String buildUrl(String host, String port, String sid, String catalog, String schema, String params) {
          if (params==null) params="";
        return "jdbc:hive2://" + host + ":" + port + "/" + sid + params;
    }

    protected String addQuots(String name) {
        return "`" + name + "`";
    }

    @Override
    public String dealColumnName(String columnName) {
        /*取最后一个'.'符号后面的名称*/
        String sps[] = columnName.split("\\.");
        // Example: "db.t.col" splits into three parts and keeps "col", while a name without a dot
        // is kept whole; the result then goes through the base class's dealSpecialName.
        columnName = sps[sps.length - 1];
        return super.dealSpecialName(columnName);
    }

    /**
     * 是否指定方式定制测试
     */
    @Override
    public boolean useCustomTest() {
        return true;
    }

    /**
     * 数据库特性的测试函数。
     */
    public boolean customTest(DataSourceModel config) throws Exception {
        // Logs in through KerberosUtil and takes the URL from config, or from DBInfoUtil when it
        // is blank. It then connects to each URL listed under "urls" by
        // DBInfoUtil.getHiveSchemaAndUrlList and runs the validation query, if one is set. It
        // returns true only when every connection succeeds. A null connection returns false at
        // once, and any exception is printed and turned into false. Each previous connection is
        // closed before the next opens and the last one is closed in finally, so at most one is
        // open at a time.
        Connection conn = null;
        try {
            KerberosUtil.loginHive(null);
            String url = config.getUrl();
            if (url == null || url.isEmpty()) {
                url = DBInfoUtil.getUrl(config.getHost(), config.getPort(), config.getSid(), config.getType());
            }

            Properties pr = loginProperties(config.getUserName(), config.getPassword());



            // The driver is instantiated and called directly through connect, so no DriverManager
            // lookup is involved.
            Class<Driver> driverClass = (Class<Driver>) Class.forName(getDriver());
            Driver instance = driverClass.newInstance();

            List<String> allUrl = DBInfoUtil.getHiveSchemaAndUrlList(url).get("urls");
            for(int i=0;i<allUrl.size();i++){
                if (conn != null) {
                    Connection previous = conn;
                    conn = null;
                    previous.close();
                }
                conn = instance.connect(allUrl.get(i), pr);
                if (conn == null) {
                    return false;
                }
                if (conn != null) {
                    Statement st = conn.createStatement();
                    try {
                        if (st != null)
                            if (this.getValidationQuery() != null) {
                                st.execute(this.getValidationQuery());
                            }
                    } finally {
                        if (st != null)
                            st.close();
                    }
                }
            }



        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null)
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }

        }

        return true;
    }

    @Override
    public ResultSet getTables(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        Connection conn = metaData.getConnection();
        List<Object[]> data = new ArrayList<>();

        List<String> schemas = new ArrayList<>();
        // A comma-separated schemaPattern is treated as a list of exact schema names, e.g. " a,
        // ,b" yields [a, b] with blank entries skipped; when it is null, every schema the driver
        // lists is used.
        if (schemaPattern != null) {
            String[] scs = schemaPattern.split(",");
            for (int i = 0; i < scs.length; i++) {
                if (!scs[i].trim().equals("")) {
                    // Entries are stored trimmed; getTablesBySchema also trims them when switching
                    // database.
                    schemas.add(scs[i].trim());
                }
            }
        } else {
            ResultSet rs = metaData.getSchemas();
            try {
                while (rs.next()) {
                    schemas.add(rs.getString(1));
                }

            } catch (Exception e) {
                // If iterating the driver's schema list throws, the schemas gathered so far are
                // kept and "default" is added.
                schemas.add("default");
            } finally {
                rs.close();
            }
        }
        // Schemas are queried in list order on the same connection; each call issues a USE, so the
        // connection is left on the last schema.
        for (int i = 0; i < schemas.size(); i++) {
            data.addAll(getTablesBySchema(metaData, schemas.get(i), conn));
        }
        return new SparkSqlResultSet(data, TABLE_META_NAMES);
    }

    /**
     * 根据schema名称查询该schema下的表
     */
    private List<Object[]> getTablesBySchema(DatabaseMetaData metaData, String schemaPattern, Connection conn) throws SQLException {
        // The USE must run before SHOW TABLES, which lists the current database; quoteIdentifier
        // doubles embedded backticks, e.g. a`b becomes `a``b`.
        String sql1 = "use " + quoteIdentifier(schemaPattern.trim());
        try (PreparedStatement useSt = conn.prepareStatement(sql1)) {
            useSt.execute();
        }
        String sql = "show tables";
        List<Object[]> data = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
            Object[] obj = new Object[3];
            // The name column is looked up as "tableName" and then as "tab_name"; if neither
            // exists, the first column is read.
            int nameIndex = -1;
            try {
                nameIndex = rs.findColumn("tableName");
            } catch (Exception e) {
                try {
                    nameIndex = rs.findColumn("tab_name");
                } catch (Exception e1) {
                }
            }
            String tablename = null;
            if (nameIndex != -1) {
                tablename = rs.getString(nameIndex);
            } else
                tablename = rs.getString(1);
            /*数据添加*/
                obj[0] = tablename;
                // The schema is stored as passed in, already trimmed by getTables, and every row
                // is reported with type TABLE.
                obj[1] = schemaPattern;
                obj[2] = "TABLE";
                data.add(obj);

        }
        }

        return data;
    }

    /**
     * 查询表的列信息
     */
    public ResultSet getColumns(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        Connection conn = metaData.getConnection();
        String qualifiedName;
        // With a schema, a table name already prefixed by that schema is stripped, so schema sales
        // and table sales.orders give `sales`.`orders`. Without a schema, the name is split at its
        // first dot: db.t gives `db`.`t` and t gives `t`.
        if (schemaPattern != null && !schemaPattern.trim().equals("")) {
            String tableName = tableNamePattern.startsWith(schemaPattern + ".")
                    ? tableNamePattern.substring(schemaPattern.length() + 1) : tableNamePattern;
            qualifiedName = quoteIdentifier(schemaPattern) + "." + quoteIdentifier(tableName);
        } else {
            int dot = tableNamePattern.indexOf('.');
            if (dot >= 0) {
                qualifiedName = quoteIdentifier(tableNamePattern.substring(0, dot)) + "."
                        + quoteIdentifier(tableNamePattern.substring(dot + 1));
            } else {
                qualifiedName = quoteIdentifier(tableNamePattern);
            }
        }
        String sql = "describe " + qualifiedName;
        List<Object[]> data = new ArrayList<>();
        // DESCRIBE rows are read by position: column 1 is the name, column 2 the type text and
        // column 3 the comment.
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
            Object[] obj = new Object[6];
            String columnName = rs.getString(1);
            String columnTypeText = rs.getString(2);
            String columnLabel = rs.getString(3);
            String columnType = null;
            String columnSize = null;
            String columnDigits = null;
            Integer localType = null;
            // The whole type text must match columnTypePattern. For example "decimal(10,2)" gives
            // type decimal, size 10 and digits 2, stored as [name, DECIMAL, Types.DOUBLE, comment,
            // 10, 2]. Text with other characters, such as angle brackets, does not match.
            Matcher matcher = columnTypePattern.matcher(columnTypeText);
            if(matcher.matches()){
                columnType = matcher.group(1);
                columnSize = matcher.group(2);
                columnDigits = matcher.group(3);
                localType = types.get(columnType.toUpperCase());
            }
            // Columns whose type is unmatched or unmapped are logged and left out, so the result
            // can have fewer rows than DESCRIBE returned.
            if(localType != null){
                obj[0] = columnName;
                obj[1] = columnType.toUpperCase();
                obj[2] = localType;
                obj[3] = columnLabel;
                if(columnSize != null){
                    obj[4] = Integer.parseInt(columnSize);
                }
                if(columnDigits != null){
                    obj[5] = Integer.parseInt(columnDigits);
                }
                data.add(obj);
            }else{
                logger.error(String.format("不支持的数据类型%s",columnTypeText));
            }


        }
        }
        return new SparkSqlResultSet(data, COLUMN_META_NAMES);
    }

    /**
     * Group 1 is the word type name, group 2 an optional size and group 3 optional digits after a
     * comma, with spaces allowed inside the parentheses; "varchar(20)" gives size 20 and no
     * digits.
     */
    private static Pattern columnTypePattern = Pattern.compile("(\\w+)(?:\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\))?");

    /**
     * Doubles each backtick before wrapping, so a backtick inside the name stays part of the
     * identifier.
     */
    private String quoteIdentifier(String name) {
        return addQuots(name.replace("`", "``"));
    }

    @Override
    public boolean useCatalog() {
        return super.useCatalog();
    }

    /**
     * Both overloads return every database from SHOW DATABASES as single-column TABLE_SCHEM rows;
     * neither the Properties nor the pattern arguments filter the result.
     */
    @Override
    public ResultSet getShcemas(DatabaseMetaData metaData, Properties pro) throws SQLException {
        Connection conn = metaData.getConnection();
        String sql = "show databases";
        List<Object[]> data = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
            Object[] obj = new Object[1];
            String tablename = rs.getString(1);
            obj[0] = tablename;
            data.add(obj);
        }
        }
        return new SparkSqlResultSet(data, new String[]{TABLE_SCHEM});
    }

    @Override
    public ResultSet getShcemas(DatabaseMetaData metaData, String catalogPattern, String schemaPattern) throws SQLException {
        Connection conn = metaData.getConnection();
        String sql = "show databases";
        List<Object[]> data = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
        while (rs.next()) {
            Object[] obj = new Object[1];
            String tablename = rs.getString(1);
            obj[0] = tablename;
            data.add(obj);
        }
        }
        return new SparkSqlResultSet(data, new String[]{TABLE_SCHEM});
    }
}

package com.valdarex.tempo.datasource.type.webmem.adapter;

import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class WebMemAdapter extends DsBaseAdapter {

    /**
     * Keys are the decimal text of java.sql.Types codes, and several codes collapse into one
     * target: "4" and "-5" both give INTEGER, and "91" and "93" both give DATE. A code that is not
     * listed has no entry.
     */
    public static Map<String, Integer> types = new HashMap();

    private static final Logger LOGGER = Logger.getLogger(WebMemAdapter.class);

    static {
        types.put("6", Types.DOUBLE);
        types.put("8", Types.DOUBLE);
        types.put("-6", Types.INTEGER);
        types.put("5", Types.INTEGER);
        types.put("4", Types.INTEGER);
        types.put("-5", Types.INTEGER);
        types.put("16", Types.BOOLEAN);
        types.put("12", Types.VARCHAR);
        types.put("-2", Types.BINARY);
        types.put("3", Types.DOUBLE);
        types.put("91", Types.DATE);
        types.put("93", Types.DATE);
        types.put("1", Types.CHAR);
    }


    @Override
    public Integer getColumnJdbcType(String typeName, String dataType) {
        // typeName is ignored and only dataType is looked up. A null or unlisted code returns
        // null, and matching needs the exact string, so "4" gives Types.INTEGER but "04" gives
        // null.
        if (dataType == null) {
            return null;
        }
        return types.get(dataType);
    }

    @Override
    public String getDriver() {
        return "com.valdarex.tempo.calcite.jdbc.Driver";
    }

    @Override
    public String buildUrl(String host, String port, String sid, String catalog, String schema, String params) {
        if (params == null) {
            params = "";
        }
        return "jdbc:tempoweb://" + host + ":" + port + "/" + sid + params;
    }

    @Override
    protected String addQuots(String name) {
        return "\"" + name + "\"";
    }

    @Override
    public String dealColumnName(String columnName) {
        // Only the part after the last dot is kept and quoted: "t.col" becomes "\"col\"", a name
        // with no dot is quoted whole, and "a." becomes "\"a\"" because split drops trailing empty
        // parts.
        String[] split = columnName.split("\\.");
        columnName = split[split.length - 1];
        return "\"" + columnName + "\"";
    }

    @Override
    public boolean useCustomTest() {
        return true;
    }

    @Override
    public boolean customTest(DataSourceModel config) throws Exception{
        Connection conn = null;
        try {
            // An explicit URL wins. Only when it is null or empty is one built from host, port,
            // sid and type.
            String url = config.getUrl();
            if (url == null || url.isEmpty()) {
                url = DBInfoUtil.getUrl(config.getHost(),config.getPort(),config.getSid(),config.getType());
            }
            java.util.Properties props = loginProperties(config.getUserName(), config.getPassword());
            Class<Driver> driverClass = (Class<Driver>) Class.forName(getDriver());
            // The driver is created directly rather than through DriverManager. If connect returns
            // null, the driver did not accept the URL and the method reports false.
            Driver instance = driverClass.newInstance();
            conn = instance.connect(url, props);
            if (conn != null) {
                Statement st = conn.createStatement();
                if (st != null) {
                    if (getValidationQuery() != null) {
                        st.execute(getValidationQuery());
                    }
                    return true;
                } else {
                    return true;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            return false;
        } finally {
            try {
                if (conn != null && conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                LOGGER.error(e.getMessage(), e);
            }
        }
    }


    @Override
    public ResultSet getColumns(DatabaseMetaData metaData, Properties pro) throws SQLException {
        // A missing key gives null. For catalog and schema, JDBC then leaves that criterion out of
        // the search, and the column name pattern is always passed as null.
        String tableNamePattern = pro.getProperty("tableNamePattern", null);
        String schema = pro.getProperty("schema", null);
        String catalog = pro.getProperty("catalog", null);
        ResultSet rs = getColumns(metaData, catalog, schema, tableNamePattern, null);
        return rs;
    }

    public ResultSet getColumns(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        ResultSet rs = metaData.getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
        return rs;
    }

}

/*
 * Connects the platform to Hive through the Hive JDBC driver: it maps Hive type names to integer
 * codes, builds jdbc:hive2 URLs, quotes and shortens identifiers, lists tables and tests
 * connections. Table listing takes one of two paths. A comma-separated schema list is walked with
 * use and show tables on the metadata's own connection. Otherwise driver metadata rows are copied
 * into memory and Presto views are dropped. Connection testing loads the driver by class name and
 * validates every URL parsed from the configured address, one after another.
 */
package com.valdarex.tempo.datasource.type.hive.adapter;

import com.valdarex.tempo.base.util.KerberosUtil;
import com.valdarex.tempo.datasource.adapter.DsBaseAdapter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.type.hive.resultset.HiveResultSet;
import com.valdarex.tempo.datasource.utils.DBInfoUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class HiveAdapter extends DsBaseAdapter {
    /**
     * Static and mutable, so every adapter instance shares it; keys are upper-case Hive type
     * names, and several names share one code.
     */
    public static Map<String, Integer> types = new HashMap<>();

    static {
        types.put("FLOAT", 8);
        types.put("DOUBLE", 8);
        types.put("TINYINT", 4);
        types.put("SMALLINT", 4);
        types.put("INT", 4);
        types.put("BIGINT", 4);
        types.put("BOOLEAN", 16);
        types.put("STRING", 12);
        types.put("VARCHAR", 12);
        types.put("BINARY", -2);
        types.put("DECIMAL", 8);
        types.put("DATE", 91);
        types.put("TIMESTAMP", 91);
        types.put("CHAR", 1);
    }

    @Override
    public Integer getColumnJdbcType(String typeName, String dataType) {
        if (typeName == null) {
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
        if (params ==null){
            params = "";
        }
        return "jdbc:hive2://" + host + ":" + port + "/"
                + sid
                + params;
    }

    // 对字段名称进行加引号
    protected String addQuots(String name) {
        return  "`" + name + "`";
    }

    public String dealColumnName(String columnName ){
        // Keeps only the text after the last dot before the base class handles special names, so
        // "t.col" becomes "col"; a name without dots stays whole.
        String[] split = columnName.split("\\.");
        columnName = split[split.length-1];
        return super.dealSpecialName(columnName);
    }

    @Override
    public boolean useCustomTest() {
        return true;
    }

    @Override
    public ResultSet getTables(DatabaseMetaData metaData, String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        if (types == null || types.length == 0) 
            types = new String[]{"TABLE", "VIEW"};
        List<Object[]> datas = new ArrayList<>();
        // "db1" splits to length 1 and takes the metadata path; "db1, db2" splits to 2, and each
        // entry is trimmed later in getTablesBySchema.
        if ( schemaPattern != null && schemaPattern.trim().split(",").length > 1 ){
            String[] schemas = schemaPattern.trim().split(",");
            for (int i = 0; i < schemas.length; i++) {
                datas.addAll(getTablesBySchema(schemas[i],metaData.getConnection()));
            } 
            return new HiveResultSet(datas ,TABLE_META_NAMES);
        }
        ResultSet tables = metaData.getTables(catalog, schemaPattern, tableNamePattern, types);
        return filterTables(tables);
	}


	    //该方法会将底层的table、视图、presta视图元数据信息取出来做过滤，返回用户创建的非prestaview视图。
        //对于表的类型的过滤暂时主要做了对prestaview视图的处理
        protected ResultSet filterTables(ResultSet rs) {
			// Rows are copied into memory so the source result set can be closed in finally before
			// returning. A read failure is rethrown as IllegalStateException.
			try {
				String[] name = new String[]{
						"TABLE_CAT",
						"TABLE_SCHEM",
						"TABLE_NAME",
						"TABLE_TYPE",
						"REMARKS"
				};
				List<Object[]> data = new ArrayList<>();
				while (rs.next()) {
					Object  catalog = rs.getObject("TABLE_CAT");
					Object  schema = rs.getObject("TABLE_SCHEM");
					Object  tableName = rs.getObject("TABLE_NAME");
					Object  tableType = rs.getObject("TABLE_TYPE");
					Object  tabcommentObject = rs.getObject("REMARKS");
					// A row is skipped only when both conditions hold, so a plain table whose
					// remark is "Presto View" is kept.
					if (PRESTO_VIEW.equals(tabcommentObject) && HIVE_VIEW.equals(tableType)) {
						continue;
					}
					data.add(new Object[]{ catalog, schema,tableName,tableType,tabcommentObject});
				}
				return new HiveResultSet(data ,name);
			} catch (SQLException e) {
				e.printStackTrace();
				throw new IllegalStateException(e);
			}finally {
				try {
					rs.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
        }

    /**
     * Order matches the array indices filled in getTablesBySchema: name, schema, type.
     */
    private static final String[] TABLE_META_NAMES = {
            "TABLE_NAME",
            "TABLE_SCHEM",
            "TABLE_TYPE"
    };

    private static final String PRESTO_VIEW = "Presto View";

    private static final String HIVE_VIEW = "VIEW";

    private static String quoteIdentifier(String name) {
        // Inner backticks are doubled, so a`b becomes `a``b`.
        return "`" + name.replace("`", "``") + "`";
    }

    /**
     * 获取hive库下table
     */
    private List<Object[]> getTablesBySchema(String schemaPattern, Connection conn) throws SQLException {
        //use database;
        PreparedStatement pstmt = conn.prepareStatement("use " + quoteIdentifier(schemaPattern.trim()));
        // use changes the current database of the connection's session, so after the loop the
        // session stays on the last schema listed.
        try {
            pstmt.execute();
        } finally {
            pstmt.close();
        }
        // Lists the tables of the database selected just above.
        String sql = "show tables";
        pstmt = conn.prepareStatement(sql);
        List<Object[]> data = new ArrayList<>();
        try (ResultSet rs = pstmt.executeQuery()) {
        while (rs.next()) {
            Object[] obj = new Object[3];
            int nameIndex = -1;
            try{
                // Looks for a tableName column, then tab_name; if neither is found, nameIndex
                // stays -1 and column 1 is read.
                nameIndex = rs.findColumn("tableName");
            }catch (Exception e){
                try{
                    nameIndex = rs.findColumn("tab_name");
                }catch (Exception e1){

                }
            }
            String tablename = null;
            if (nameIndex != -1) {
                tablename = rs.getString(nameIndex);
            } else {
                tablename = rs.getString(1);
            }
            obj[0] = tablename;
            // Stores the schema trimmed, as it was used in the use statement.
            obj[1] = schemaPattern.trim();
            // Every row is typed TABLE, and the types filter from getTables is not applied on this
            // path.
            obj[2] = "TABLE";
            data.add(obj);
        }
        } finally {
            pstmt.close();
        }
        return data;
    }
    
    @Override
    public boolean customTest(DataSourceModel config) throws Exception {
        Connection conn = null;
        Statement st = null;
        try {
            KerberosUtil.loginHive(null);
            String url = config.getUrl();
            if (url == null || url.isEmpty()) {
                // With no stored URL, one is built from host, port, sid and type.
                url = DBInfoUtil.getUrl(config.getHost(), config.getPort(), config.getSid(), config.getType());
            }
            Properties pr = loginProperties(config.getUserName(), config.getPassword());
            Class<Driver> driverClass = (Class<Driver>) Class.forName(getDriver());
            Driver instance = driverClass.newInstance();
            // 依次连接每个hive地址并执行校验语句
            Map<String, List<String>> schemaAndUrlList = DBInfoUtil.getHiveSchemaAndUrlList(url);
            List<String> allUrl = schemaAndUrlList.get("urls");
            for (int i = 0; i < allUrl.size(); i++) {
                conn = instance.connect(allUrl.get(i), pr);
                if (conn == null) {
                    return false;
                }
                if (conn != null) {
                    st = conn.createStatement();
                    if (st != null && getValidationQuery() != null) {
                        st.execute(getValidationQuery());
                    }
                    // Resetting conn and st stops finally from closing this connection again. It
                    // also means the SQLException handler sees a non-null st only when the failure
                    // came after a statement was created for the current URL.
                    conn.close();
                    conn = null;
                    st = null;
                }
            }
        } catch (SQLException sqlExcept) {
            //如果是hive， 当错误是select * from table 时，但是语句又是对的，那就返回true
            if (st != null && getValidationQuery() != null) {
                st.execute("Select 1 from system.dual");
                return true;
            }
            return false;
        } catch (Exception e) {
            // Other failures, such as driver loading or instantiation, are printed and reported as
            // false.
            e.printStackTrace();
            return false;
        } finally {
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * 判断表是否为系统表
     * @param schema    - 远端数据库的schema. 例如，如果源数据库为oracle， 则schema 对应oracle Schema；如果源数据库为mysql，则schema为数据库
     * @param table     - 远端数据库的表
     * @return 数据库是否为hive的系统表
     */
    @Override
    public boolean isSystemTable(String schema, String table) {
        // Delegates unchanged, so Hive uses the base class's system-table rule.
        return super.isSystemTable(schema, table);
    }
}

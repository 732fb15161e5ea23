/*
 * Opens JDBC connections for database types named by short strings such as "mysql" or "oracle".
 * getConnection(dbType, ...) builds a URL with getConnnectionUrl when none is given. It then maps
 * dbType to a driver class through DBTYPE_TO_DRIVER and passes both to the four-argument
 * getConnection, which loads the driver and connects through DriverManager. An unknown type raises
 * NotSupportDBTypeException. testConnect opens and closes one connection to check settings.
 */
package com.valdarex.tempo.mine.operator.utils;

import com.valdarex.tempo.mine.base.utils.OsUtils;
import com.valdarex.tempo.mine.operator.exception.NotSupportDBTypeException;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class DbConnectionUtils
{
    public static final String H2_FILE_EXT = ".mv.db";

    private static Logger logger = Logger.getLogger(DbConnectionUtils.class);

    /**
     * Callers pass the value strings, not the constant names, as dbType. DBTYPE_TO_DRIVER and
     * getConnnectionUrl compare with equals, so matching is case sensitive.
     */
    public static enum EImportDBTypes{
        ORACLE("oracle"),
        MYSQL("mysql"),
        SQLSERVER("sqlserver"),
        GBASE("gbase8a"),
        GREENPLUM("gp"),
        POSTGRESQL("postgresql"),
        DB2("db2"),
        H2("h2"),
        HIVE("hive"),
        PRESTO("presto"),
        IMPALA("impala"),
        TERADATA("teradata"),
        SYBASEIQ("sybaseiq"),
        DM("dm"),
        SPARKSQLDS("sparkSqlDs");

        private final String value;
        public String getValue() {
            return value;
        }
        private EImportDBTypes(String value){
            this.value=value;
        }
    }

    /**
     * Fourteen of the fifteen types have a driver here; sparkSqlDs has none, so getConnection
     * rejects it even when a URL is given. Greenplum and PostgreSQL both map to
     * org.postgresql.Driver.
     */
    public static final Map<String,String> DBTYPE_TO_DRIVER=new HashMap<>();
    static{
        DBTYPE_TO_DRIVER.put(EImportDBTypes.ORACLE.getValue(),"oracle.jdbc.OracleDriver");
        DBTYPE_TO_DRIVER.put(EImportDBTypes.MYSQL.getValue(),"com.mysql.jdbc.Driver");
        DBTYPE_TO_DRIVER.put(EImportDBTypes.HIVE.getValue(),"org.apache.hive.jdbc.HiveDriver");
        DBTYPE_TO_DRIVER.put(EImportDBTypes.GBASE.getValue(),"com.gbase.jdbc.Driver");
        DBTYPE_TO_DRIVER.put(EImportDBTypes.GREENPLUM.getValue(),"org.postgresql.Driver");
        DBTYPE_TO_DRIVER.put(EImportDBTypes.DB2.getValue(),"com.ibm.db2.jcc.DB2Driver");
        DBTYPE_TO_DRIVER.put(EImportDBTypes.H2.getValue(),"org.h2.Driver");
        DBTYPE_TO_DRIVER.put(EImportDBTypes.SQLSERVER.getValue(),"com.microsoft.sqlserver.jdbc.SQLServerDriver");
        DBTYPE_TO_DRIVER.put(EImportDBTypes.PRESTO.getValue(),"com.facebook.presto.jdbc.PrestoDriver");
        DBTYPE_TO_DRIVER.put(EImportDBTypes.IMPALA.getValue(),"com.cloudera.impala.jdbc4.Driver");
        DBTYPE_TO_DRIVER.put(EImportDBTypes.TERADATA.getValue(),"com.teradata.jdbc.TeraDriver");
        DBTYPE_TO_DRIVER.put(EImportDBTypes.SYBASEIQ.getValue(),"com.sybase.jdbc4.jdbc.SybDriver");
        DBTYPE_TO_DRIVER.put(EImportDBTypes.POSTGRESQL.getValue(),"org.postgresql.Driver");
        DBTYPE_TO_DRIVER.put(EImportDBTypes.DM.getValue(),"dm.jdbc.driver.DmDriver");

    }

    /**
     * The URL is built before the driver is looked up, and a null or empty url both count as
     * absent. With no url, a type that has no URL branch, such as hive or presto, fails inside
     * getConnnectionUrl. When a url is given, only the driver map decides.
     */
    public static Connection getConnection(String dbType,String sid,String host,String port,String username,String password,String url) throws Exception{
        if(url==null||"".equals(url)) {
            url=getConnnectionUrl(sid,host,port,dbType);
        }
        String driverClass=DBTYPE_TO_DRIVER.get(dbType);
        if(driverClass==null) {
            throw new NotSupportDBTypeException(dbType);
        }
        return getConnection(driverClass,url,username,password);
    }

    public static String getConnnectionUrl(String sid,String host,String port,String dbType) throws NotSupportDBTypeException, UnsupportedEncodingException{
        String resultURL="";
        if(EImportDBTypes.ORACLE.getValue().equals(dbType)){
            resultURL= new StringBuffer()
                    .append("jdbc:oracle:thin:@")
                    .append(host).append(":")
                    .append(port).append(":")
                    .append(sid)
                    .toString();
        }else if(EImportDBTypes.MYSQL.getValue().equals(dbType)){
            resultURL= new StringBuffer()
                    .append("jdbc:mysql://")
                    .append(host).append(":")
                    .append(port).append("/")
                    .append(sid).toString();
        }else if(EImportDBTypes.SQLSERVER.getValue().equals(dbType)){
            resultURL= new StringBuffer("'")
                    .append("jdbc:sqlserver://")
                    .append(host).append(":")
                    .append(port).append(";DatabaseName=")
                    .append(sid).append("'")
                    .toString();
        }else if(EImportDBTypes.GBASE.getValue().equals(dbType)){
            resultURL= new StringBuffer()
                    .append("jdbc:gbase://")
                    .append(host).append(":")
                    .append(port).append("/")
                    .append(sid).toString();
        }else if(EImportDBTypes.GREENPLUM.getValue().equals(dbType)){
            resultURL= new StringBuffer()
                    .append("jdbc:postgresql://")
                    .append(host).append(":")
                    .append(port).append("/")
                    .append(sid).toString();
        }else if(EImportDBTypes.DB2.getValue().equals(dbType)){
            resultURL= new StringBuffer()
                    .append("db2://")
                    .append(host).append(":")
                    .append(port).append("/")
                    .append(sid).toString();
        }else if(EImportDBTypes.H2.getValue().equals(dbType)){
            resultURL = createH2Url(sid,host,port);
        }else if(EImportDBTypes.IMPALA.getValue().equals(dbType)){
            resultURL= new StringBuffer()
                    .append("jdbc:impala://")
                    .append(host).append(":")
                    .append(port).append("/")
                    .append(sid).toString();
        }else if(EImportDBTypes.TERADATA.getValue().equals(dbType)){
            resultURL= new StringBuffer()
                    .append("jdbc:teradata://")
                    .append(host).append(":")
                    .append(port).append("/")
                    .append(sid).toString();
        }else if(EImportDBTypes.SYBASEIQ.getValue().equals(dbType)){
            resultURL= new StringBuffer()
                    .append("jdbc:sybase:Tds:")
                    .append(host).append(":")
                    .append(port).append("/")
                    .append(sid).toString();
        }else if(EImportDBTypes.POSTGRESQL.getValue().equals(dbType)){
            resultURL= new StringBuffer()
                    .append("jdbc:postgresql://")
                    .append(host).append(":")
                    .append(port).append("/")
                    .append(sid).toString();
        }else if(EImportDBTypes.DM.getValue().equals(dbType)){
            // The DM URL carries only host and port; sid is not used.
            resultURL= new StringBuffer()
                    .append("jdbc:dm://")
                    .append(host).append(":")
                    .append(port)
                    .toString();
        }else {
            throw new NotSupportDBTypeException(dbType);
        }
        return resultURL;
    }

    /**
     * With a blank host, sid names an H2 database file kept as a class resource. sid plus .mv.db
     * is looked up relative to this class's package and must exist there. With a host, the URL is
     * jdbc:h2:host:port/sid.
     */
    private static String createH2Url(String sid,String host,String port) throws UnsupportedEncodingException {
        if(host==null||host.trim().equals("")) {
            logger.info("H2 sid:"+sid);
            URL url=DbConnectionUtils.class.getResource(sid+H2_FILE_EXT);
            logger.info("H2 url:"+url);
            // Decoding turns escapes such as %20 in the resource path back into spaces and other
            // characters.
            String pathStr=URLDecoder.decode(url.getPath(),"utf8");//含%20
            // On Windows the URL path looks like /C:/dir/x.mv.db, so the leading slash is removed
            // to give C:/dir/x.mv.db.
            if(OsUtils.isWindows()&&pathStr.startsWith("/")) {
                pathStr=pathStr.substring(1,pathStr.length());
            }
            logger.info("H2 path:"+pathStr);
            // H2 takes the database path without its file extension, so C:/dir/x.mv.db becomes
            // jdbc:h2:C:/dir/x.
            pathStr=pathStr.substring(0,pathStr.length()-H2_FILE_EXT.length());
            return "jdbc:h2:"+pathStr;
        }else {
            return "jdbc:h2:"+host+":"+port+"/"+sid;
        }
    }

    /**
     * Class.forName loads the driver class so it can register with DriverManager. Properties is a
     * Hashtable, so a null username or password makes put throw NullPointerException.
     */
    public static Connection getConnection(String driverClass,String url,String username,String password) throws Exception{
        Connection con = null;
        Class.forName(driverClass );
        Properties props= new Properties();
        props.put("remarksReporting","true");
        props.put("user",username);
        props.put("password",password);
        logger.info("Tempo-mine-java.security.egd="+System.getProperties().getProperty("java.security.egd"));
        con = DriverManager.getConnection(url, props);
        return con;
    }

    /**
     * Returns true after closing the connection; a failed connection shows up as the exception
     * thrown by getConnection.
     */
    public static boolean testConnect(String driver,String url,String name,String pwd) throws Exception{
        Connection con= getConnection(driver,url,name,pwd);
        if(con!=null) {
            con.close();
            return true;
        }else {
            return false;
        }
    }
}

/*
 * Logs the process into Kerberos from a keytab for HDFS, Hive, Impala, HBase and YARN, using paths
 * and principals from one shared settings map. The static block fills that map once, from
 * LoadProperties or else from platform.properties on the classpath, and every login and flag
 * method reads it. Each login writes the keytab and principal into the Configuration, sets the
 * JVM-wide krb5 path, switches authentication to kerberos, installs the Configuration in
 * UserGroupInformation and only then logs in. Because UserGroupInformation holds one login user
 * for the process, the last login call decides which principal is active.
 */
package com.valdarex.tempo.base.util;

import com.valdarex.tempo.base.config.LoadProperties;
import com.valdarex.tempo.exception.MineException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.collections.MapUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

public class KerberosUtil {

    public static final String USER_NAME_AUTHENTICATION_KEY = "hadoop.security.authentication";

    /**
     * JVM system property naming the krb5.conf file that the Kerberos library reads.
     */
    public static final String KRB5_CONF_KEY = "java.security.krb5.conf";

    public static final String KEYTAB_FILE_KEY = "hdfs.keytab.file";

    public static final String USER_NAME_KEY = "hdfs.kerberos.principal";

    /**
     * After the static block this is never null. When LoadProperties yields nothing it becomes a
     * new Properties, which stays empty if platform.properties is missing or unreadable.
     */
    private static Map properties = null;

    private static final Logger LOGGER = Logger.getLogger(KerberosUtil.class);

    static {
        try {
            // A failure here is only logged. properties stays null, and the classpath fallback
            // below takes over.
            properties = LoadProperties.getProp();
        }catch (Exception e){
            LOGGER.info("服务端认证");
        }
        if (properties == null) {
            properties = new Properties();
            InputStream in = null;

            in = KerberosUtil.class.getResourceAsStream("/platform.properties");

            // getResourceAsStream returns null for a missing resource. The map then stays empty,
            // so every kerberos switch reads false and the login methods do nothing.
            if (in == null) {
                LOGGER.error("File \"" + "platform.properties" + "\" not found!");
            } else {
                try {
                    ((Properties) properties).load(in);
                } catch (IOException e) {
                    LOGGER.error("File \"" + "platform.properties" + "\" not found!" + e.getMessage(), e);
                } finally {
                    // Closing in finally releases the stream even when load fails.
                    try {
                        in.close();
                    } catch (IOException e) {
                        LOGGER.error(e.getMessage(), e);
                    }
                }
            }

        }
    }

    /**
     * A null conf is replaced by a fresh default Configuration, and a conf passed in is changed in
     * place. Nothing happens unless tempo_hadoop_kerberos_enabled reads true.
     */
    public static void loginHdfs(Configuration conf) throws IOException {
        if (conf == null) {
            conf = new Configuration();
        }
        if (kerberosEnable()) {
            String keytabPath = MapUtils.getString(properties, "tempo_hadoop_kerberos_keytab_file_path");
            LOGGER.info("tempo_hadoop_kerberos_keytab_file_path:" + keytabPath);
            conf.set(KerberosUtil.KEYTAB_FILE_KEY, keytabPath);
            String principal = MapUtils.getString(properties, "tempo_hadoop_kerberos_principal");
            LOGGER.info("tempo_hadoop_kerberos_principal:" + principal);
            conf.set(KerberosUtil.USER_NAME_KEY, principal);
            String krb5Path = MapUtils.getString(properties, "tempo_kerberos_krb5_file_path");
            LOGGER.info("tempo_kerberos_krb5_file_path:" + krb5Path);
            // This system property applies to the whole JVM and must be in place before the keytab
            // login reads the Kerberos settings.
            System.setProperty(KerberosUtil.KRB5_CONF_KEY, krb5Path);
            conf.set(KerberosUtil.USER_NAME_AUTHENTICATION_KEY, "kerberos");
            // The Configuration is installed before the login so that UserGroupInformation uses
            // the kerberos mode and keys set just above.
            UserGroupInformation.setConfiguration(conf);
            // Sets the process-wide login user from the keytab, replacing any user an earlier
            // login call set.
            UserGroupInformation.loginUserFromKeytab(principal, keytabPath);
        }
    }

    /**
     * Returns true only when the current login user's name equals principal exactly, after a
     * ticket check. Any exception is logged and gives false, including one from a null principal
     * or a failed relogin.
     */
    public static boolean isAlreadyLogined(String principal) throws IOException {
        try {
            UserGroupInformation userinfo = UserGroupInformation.getLoginUser();
            if(userinfo==null){
                LOGGER.info("Kerberos current user is null, login user: " + principal);
                return false;
            }else{
                LOGGER.info("Kerberos current user: "+userinfo.getUserName()+", check user: "+principal);
                String loginName = userinfo.getUserName();
                if(!principal.equals(loginName)){
                    return false;
                }
                else {
                    // Renews the ticket from the keytab when UserGroupInformation judges it due,
                    // before the login is reported as current.
                    userinfo.checkTGTAndReloginFromKeytab();
                    return true;
                }
            }
        }catch (Exception e){
            LOGGER.error(e.getMessage(), e);
        }
        return false;
    }

    /**
     * MapUtils.getBoolean turns a string value into true only when it reads true, ignoring case.
     * An absent key gives the default false.
     */
    public static boolean kerberosEnable() {
        return (null != properties) && MapUtils.getBoolean(properties, "tempo_hadoop_kerberos_enabled", false);
    }

    /**
     * This switch is separate from kerberosEnable, and of the login methods only loginImpala
     * checks it.
     */
    public static boolean impalaKerberosEnable() {
        if(null != properties){
            if(MapUtils.getBoolean(properties, "tempo_impala_kerberos_enabled", false)){
                return true;
            }
        }
        return false;
    }

    /**
     * Takes the same steps as loginHdfs, using the hive keytab and principal keys. It is gated by
     * the same hadoop switch and uses the same krb5 path key.
     */
    public static void loginHive(Configuration conf) throws IOException {
        if (conf == null) {
            conf = new Configuration();
        }
        if (kerberosEnable()) {
            String keytabPath = MapUtils.getString(properties, "tempo_hive_kerberos_keytab_file_path");
            LOGGER.info("tempo_hive_kerberos_keytab_file_path:" + keytabPath);
            conf.set(KerberosUtil.KEYTAB_FILE_KEY, keytabPath);
            String principal = MapUtils.getString(properties, "tempo_hive_kerberos_principal");
            LOGGER.info("tempo_hive_kerberos_principal:" + principal);
            conf.set(KerberosUtil.USER_NAME_KEY, principal);
            String krb5Path = MapUtils.getString(properties, "tempo_kerberos_krb5_file_path");
            LOGGER.info("tempo_kerberos_krb5_file_path:" + krb5Path);
            System.setProperty(KerberosUtil.KRB5_CONF_KEY, krb5Path);
            conf.set(KerberosUtil.USER_NAME_AUTHENTICATION_KEY, "kerberos");
            UserGroupInformation.setConfiguration(conf);
            UserGroupInformation.loginUserFromKeytab(principal, keytabPath);
        }

    }

    /**
     * Unlike the other login methods, this one is gated by the impala switch, reads its own impala
     * krb5 path key and logs none of the values.
     */
    public static void loginImpala(Configuration conf) throws IOException {
        if (conf == null) {
            conf = new Configuration();
        }
        if (impalaKerberosEnable()) {
            String keytabPath = MapUtils.getString(properties, "tempo_impala_kerberos_keytab_file_path");
            conf.set(KerberosUtil.KEYTAB_FILE_KEY, keytabPath);
            String principal = MapUtils.getString(properties, "tempo_impala_kerberos_principal");
            conf.set(KerberosUtil.USER_NAME_KEY, principal);
            String krb5Path = MapUtils.getString(properties, "tempo_impala_kerberos_krb5_file_path");
            System.setProperty(KerberosUtil.KRB5_CONF_KEY, krb5Path);
            conf.set(KerberosUtil.USER_NAME_AUTHENTICATION_KEY, "kerberos");
            UserGroupInformation.setConfiguration(conf);
            UserGroupInformation.loginUserFromKeytab(principal, keytabPath);
        }

    }

    /**
     * Takes the same steps as loginHdfs, using the hbase keytab and principal keys and the shared
     * krb5 path key.
     */
    public static void loginHbase(Configuration conf) throws IOException {
        if (conf == null) {
            conf = new Configuration();
        }
        if (kerberosEnable()) {
            String keytabPath = MapUtils.getString(properties, "tempo_hbase_kerberos_keytab_file_path");
            LOGGER.info("tempo_hbase_kerberos_keytab_file_path:" + keytabPath);
            conf.set(KerberosUtil.KEYTAB_FILE_KEY, keytabPath);
            String principal = MapUtils.getString(properties, "tempo_hbase_kerberos_principal");
            LOGGER.info("tempo_hbase_kerberos_principal:" + principal);
            conf.set(KerberosUtil.USER_NAME_KEY, principal);
            String krb5Path = MapUtils.getString(properties, "tempo_kerberos_krb5_file_path");
            LOGGER.info("tempo_kerberos_krb5_file_path:" + krb5Path);
            System.setProperty(KerberosUtil.KRB5_CONF_KEY, krb5Path);
            conf.set(KerberosUtil.USER_NAME_AUTHENTICATION_KEY, "kerberos");
            UserGroupInformation.setConfiguration(conf);
            UserGroupInformation.loginUserFromKeytab(principal, keytabPath);
        }
    }

    /**
     * A plain lookup in the shared map, so an absent key gives null.
     */
    public static String getProperty(String key) {
        return MapUtils.getString(properties, key, null);
    }

    /**
     * Each setting is checked for null or blank before use, and MineException names the bad key.
     * The checks run before the krb5 system property and the UserGroupInformation calls, so a bad
     * setting leaves that JVM-wide state unchanged, though conf may already hold the keytab path.
     */
    public static void loginYarn(Configuration conf) throws IOException, MineException {
        if (conf == null) {
            conf = new Configuration();
        }
        if (kerberosEnable()) {
            String keytabPath = MapUtils.getString(properties, "tempo_yarn_kerberos_keytab_file_path");
            if(keytabPath == null || keytabPath.trim().equals("")) {
            	throw new MineException("config item \"tempo_yarn_kerberos_keytab_file_path\" is null or empty");
            }
            conf.set(KerberosUtil.KEYTAB_FILE_KEY, keytabPath);
            String principal = MapUtils.getString(properties, "tempo_yarn_kerberos_principal");
            if(principal == null || principal.trim().equals("")) {
            	throw new MineException("config item \"tempo_yarn_kerberos_principal\" is null or empty");
            }
            conf.set(KerberosUtil.USER_NAME_KEY, principal);
            String krb5Path = MapUtils.getString(properties, "tempo_kerberos_krb5_file_path");
            if(krb5Path == null || krb5Path.trim().equals("")) {
            	throw new MineException("config item \"tempo_kerberos_krb5_file_path\" is null or empty");
            }
            System.setProperty(KerberosUtil.KRB5_CONF_KEY, krb5Path);
            conf.set(KerberosUtil.USER_NAME_AUTHENTICATION_KEY, "kerberos");
            UserGroupInformation.setConfiguration(conf);
            UserGroupInformation.loginUserFromKeytab(principal, keytabPath);
        }
    }

}

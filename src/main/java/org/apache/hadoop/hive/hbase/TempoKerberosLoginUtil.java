package org.apache.hadoop.hive.hbase;

import com.valdarex.tempo.base.util.KerberosUtil;

import java.io.IOException;

import org.apache.hadoop.hbase.HBaseConfiguration;

/**
 * Kerberos login of the engine (running as a cluster service) to HBase, with the keytab file and
 * principal of the platform settings. Does nothing while Kerberos is off.
 */
public class TempoKerberosLoginUtil {

    public static void loginHbaseWithKeyTabFile() throws IOException {
        KerberosUtil.loginHbase(HBaseConfiguration.create());
    }
}

/*
 * Extracts the default realm and the first KDC of that realm from a krb5.conf stream, and returns
 * them under the JVM krb5 realm and kdc property keys. The stream is read fully into one string of
 * trimmed lines. Three regular expressions then run in turn, finding the realm line, then that
 * realm's block, then the kdc line inside it.
 */
package com.valdarex.tempo.base.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Krb5ConfigUtils {

    public static final String KRB5_CONF_REALM_KEY = "java.security.krb5.realm";

    public static final String KRB5_CONF_KDC_KEY = "java.security.krb5.kdc";

    /**
     * Closes both the reader and the given stream. A read error is printed, and parsing continues
     * on the lines read so far.
     */
    public static Map<String, String> getKrbConf(InputStream in) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in));
        StringBuffer sb = new StringBuffer();
        String line = null;
        try {
            while((line=reader.readLine())!=null){
                sb.append(line.trim());
                sb.append("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                reader.close();
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String default_realm = null;
        String kdc = null;
        // Lines are already trimmed, so ^ also matches indented entries. The first such line
        // anywhere is used. The pattern needs exactly one whitespace character after the equals
        // sign and a realm made of word characters and dots.
        Pattern p = Pattern.compile("^default_realm\\s*=\\s([\\w\\.]+)$", Pattern.MULTILINE);
        Matcher matcher = p.matcher(sb.toString());
        if(matcher.find() && matcher.groupCount()>0){
            default_realm = matcher.group(1);
        }
        if(default_realm !=null){
            String realmInfo = null;
            // Finds a line that starts with the realm name followed by "= {" and captures
            // everything up to the first closing brace. For example, "REALM.A = {\nkdc =
            // host1:88\n}" captures the body between the braces.
            Pattern p2 = Pattern.compile("^"+Pattern.quote(default_realm)+"\\s*=\\s*\\{([^{]*)\\}", Pattern.DOTALL | Pattern.MULTILINE);
            Matcher matcher2 = p2.matcher(sb.toString());
            if(matcher2.find() && matcher2.groupCount()>0){
                realmInfo = matcher2.group(1);
            }
            if(realmInfo!=null){
                // Only the first kdc line in the block is kept, taken to the end of the line, so
                // "host1:88" keeps its port.
                Pattern p3 = Pattern.compile("^kdc\\s*=\\s(.+)$", Pattern.MULTILINE);
                Matcher matcher3 = p3.matcher(realmInfo);
                if(matcher3.find() && matcher3.groupCount() > 0){
                    kdc = matcher3.group(1);
                }
            }
        }
        // A missing realm or kdc ends in a RuntimeException rather than a partial map.
        if(kdc!=null&&default_realm!=null){
            Map<String, String> result = new HashMap<String, String>();
            result.put(KRB5_CONF_REALM_KEY, default_realm);
            result.put(KRB5_CONF_KDC_KEY, kdc);
            return result;
        }else{
            throw new RuntimeException("krb5.conf 文件解析出错，未能正确获取reaml和kdc");
        }
    }




}

package com.valdarex.tempo.base.util;

import com.valdarex.tempo.smcipher.SMCrytpo;

import org.apache.commons.lang3.StringUtils;

/**
 * Decodes the connection settings (url, user, password) that a flow carries in the encoded form
 * of its data source: encodeType names the algorithm the platform encrypted them with.
 */
public class CyptoUtils {

    /**
     * The plain value; a blank or "NONE" encodeType means the value is not encoded.
     */
    public static String decode(String value, String encodeType) throws Exception {
        if (StringUtils.isBlank(value) || StringUtils.isBlank(encodeType) || "NONE".equalsIgnoreCase(encodeType)) {
            return value;
        }
        return SMCrytpo.decode(value, encodeType);
    }
}

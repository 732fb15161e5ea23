/*
 * Base64-encodes text as UTF-8 behind a "utf-8-" prefix and reverses it, using the prefix to
 * choose the charset when decoding.
 */
package com.valdarex.tempo.mine.base.utils;

import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.UnsupportedEncodingException;

public class InsightInfoDeEnUtil {
    public static final String ENCODING = "utf-8";
    private static final String prefix = ENCODING +"-";
    public static  String encode(String infoToEn) throws UnsupportedEncodingException {
        Base64Encoder base = new Base64Encoder();
        String strEncoded = base.encode(infoToEn.getBytes(ENCODING));
        // E.g. "hi" encodes to "utf-8-aGk=".
        strEncoded = prefix+strEncoded;
        return strEncoded;
    }

    public  static  String decode(String infoToDe) throws UnsupportedEncodingException{
        Base64Encoder base = new Base64Encoder();
        // Input without the prefix is decoded with the platform default charset, not UTF-8.
        if (infoToDe.startsWith(prefix)){
            infoToDe = infoToDe.substring(prefix.length(),infoToDe.length());
            return new String(base.decode(infoToDe),InsightInfoDeEnUtil.ENCODING);
        }else {
            return new String(base.decode(infoToDe));
        }

    }
}

/*
 * Converts strings to and from gzip-compressed, Base64-encoded text. Strings are encoded as UTF-8
 * before compression and decoded as UTF-8 after. The marked variants put a GZIP: prefix on
 * compressed text so it can be told apart from plain text. They catch every exception and return
 * the input unchanged.
 */
package com.valdarex.tempo.mine.base.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;

public class GzipUtils {

    public final static String GZIP_MARK = "GZIP:";
    /**
     * Character-length threshold used by MeritKeyUtils: parameter JSON longer than this is
     * compressed.
     */
    public final static int COMPRESS_SIZE = 2048;

    /**
     * 压缩byte[]
     */
    public static byte[] compress(byte[] data) throws IOException {
        // Null or empty input yields null instead of a gzip stream with no payload.
        if (data == null || data.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        GZIPOutputStream gzipOut = new GZIPOutputStream(out);
        try {
            gzipOut.write(data);
            // finish writes the remaining deflated data and the gzip trailer, so out holds a
            // complete stream.
            gzipOut.finish();
        } finally {
            gzipOut.close();
        }
        return out.toByteArray();
    }

    /**
     * 字符串 --> UTF-8 编码 --> byte[]
     */
    public static byte[] compressUTF8(String message) throws IOException {
        if (StringUtils.isBlank(message)) {
            return null;
        }
        return compress(message.getBytes("utf-8"));
    }

    /**
     * 压缩
     */
    public static String compress(String message) throws IOException {
        // Blank input, including whitespace only, yields null, which compressAndMarked treats as
        // nothing to compress.
        if (StringUtils.isBlank(message)) {
            return null;
        }
        byte[] arr = compressUTF8(message);
        return Base64.encodeBase64String(arr);
    }

    /**
     * 解压byte[]
     */
    public static byte[] uncompress(byte[] data) throws IOException {
        if (data == null || data.length == 0) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        GZIPInputStream gzipIn = new GZIPInputStream(in);
        try {
            byte[] buffer = new byte[1024];
            int len = -1;
            // Copies the decompressed data in chunks of up to 1024 bytes until read reports the
            // end of the gzip stream.
            while ((len = gzipIn.read(buffer)) > -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            gzipIn.close();
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * 解压
     */
    public static String uncompress(String message) throws IOException {
        // Blank input is returned as is, unlike compress, which returns null for it.
        if (StringUtils.isBlank(message)) {
            return message;
        }
        byte[] data = Base64.decodeBase64(message);
        byte[] arr = uncompress(data);
        return new String(arr, "utf-8");
    }

    /**
     *  压缩并添加GZIP标签
     */
    public static String compressAndMarked(String message) {
        // E.g. "abc" becomes "GZIP:" followed by the Base64 of its gzip bytes. Blank input, or
        // input whose compression fails, is returned unmarked, so the result can always go to
        // unmarkCompressed.
        try {
            String comstr = GzipUtils.compress(message);
            if(comstr == null) {
                return message;
            }
            return  GZIP_MARK + comstr;
        } catch (Exception e) {
            e.printStackTrace();
            return message;
        }
    }

    /**
     * 去掉标签
     */
    public static String unmarkCompressed(String message) {
        try {
            // Only text starting with the mark is decoded. Anything else, including null, is
            // returned unchanged, and so is text whose decoding fails.
            if(message == null || !message.startsWith(GZIP_MARK)) {
                return message;
            }
            return GzipUtils.uncompress(message.substring(GZIP_MARK.length()));
        } catch (Exception e) {
            e.printStackTrace();
            return message;
        }
    }
}

package com.valdarex.tempo.mine.base.utils;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 文本文件字符集探测
 */
public class EncodingDetect {

    private static final String DEFAULT_ENCODE = "UTF-8";

    public static String getEncode(byte[] content) {
        CharsetDetector detector = new CharsetDetector();
        detector.setText(content);
        return name(detector.detect());
    }

    public static String getEncode(File file) throws IOException {
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            CharsetDetector detector = new CharsetDetector();
            detector.setText(in);
            return name(detector.detect());
        }
    }

    private static String name(CharsetMatch match) {
        return match == null ? DEFAULT_ENCODE : match.getName();
    }
}

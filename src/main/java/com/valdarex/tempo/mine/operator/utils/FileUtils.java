/*
 * Reads text from a file or stream into a StringBuilder one line at a time, decoding it with a
 * named charset.
 */
package com.valdarex.tempo.mine.operator.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * File util.
 */
public class FileUtils {

    /**
     * 读取文件并转换成字符串
     * @param file 文件
     * @param encoding 编码
     * @return 文件内容
     * @throws FileNotFoundException
     * @throws UnsupportedEncodingException
     * @throws IOException
     */
    public static StringBuilder readFileToString(File file, String encoding) throws FileNotFoundException,
            UnsupportedEncodingException, IOException
    {
        // Try-with-resources closes the file stream even when reading fails; readInputStream never
        // closes the stream it is given.
        try (FileInputStream fStream = new FileInputStream(file)) {
            return readInputStream(fStream, encoding);
        }
    }

    public static StringBuilder readInputStream(InputStream in, String encoding) throws FileNotFoundException,
            UnsupportedEncodingException, IOException
    {
        InputStreamReader read = new InputStreamReader(in, encoding);// 考虑到编码格式
        BufferedReader bfReader = new BufferedReader(read);
        StringBuilder sb = new StringBuilder();

        String line = null;
        while ((line=bfReader.readLine()) != null)
        {
            // readLine strips \n, \r or \r\n, and each line gets \n back. So a\r\nb comes out as
            // a\nb\n, the last line always ends in \n, and empty input gives an empty builder.
            sb.append(line + "\n");
        }
        return sb;
    }
}

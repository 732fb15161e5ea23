/*
 * Carries each line's properties object from a source file into a target file by matching the
 * "name" property. copyCode reads the source line by line into a map from name to properties body.
 * It then echoes the target file, replacing the properties body of each matched line with the
 * source's. Matched lines go to standard error and all other lines to standard output. Matching is
 * done per line, so both files must hold one feature per line; no file is written.
 */
package com.valdarex.tempo.mapdata.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonFileUtils {

    /**
     * Prefix joined directly to the file names passed to copyCode, so it must end with a path
     * separator.
     */
    static String basePath = "E:\\platform_3.0\\tempo\\com.valdarex.tempo.mapdata\\src\\main\\resources\\META-INF\\resources\\com\\valdarex\\mapdata\\default\\geometryCouties\\";

    public static void main(String[] args) {
    }

    public static void copyCode(String source, String target) {
        try {
            System.out.println(String.format("==============%s====================%s============", source, target));
            // A missing source or target file ends the run with the FileNotFoundException printed.
            Map<String, String> result = readJsonMapProperties(basePath + source);
            insertCodeToTarget(result, basePath + target);
            System.out.println("=============^^^^^^^^^^^^^^^^^^^==============");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void insertCodeToTarget(Map<String, String> result, String file) throws FileNotFoundException {
        FileInputStream stream = new FileInputStream(new File(file));
        BufferedReader reader = null;
        // Matches a line whose properties object starts with the name key. Group 1 is everything
        // up to and including the opening brace, group 2 is the name value, and group 3 is
        // everything from the closing brace on. For ,"properties":{"name":"A","id":1}}, the groups
        // are ,"properties":{ then A then }}, and the printed line is group 1, then the source
        // body, then group 3.
        Pattern pattern = Pattern.compile("^(.*\"properties\":\\{)\"name\":\"([^\"]+)\"[^}]*(\\}.*)$");
        try {
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                Thread.sleep(100);
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    String preText = matcher.group(1);
                    String name = matcher.group(2);
                    String lastText = matcher.group(3);
                    // Lines whose name has no source entry, and lines that do not match, are
                    // echoed unchanged.
                    String prs = result.get(name);
                    if (prs != null) {
                        System.err.println(preText + prs + lastText);
                    } else {
                        System.out.println(line);
                    }
                } else {
                    System.out.println(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a map from each line's name to the full text between the braces of its properties
     * object; the name key may sit anywhere inside those braces. Only the first match on a line
     * counts, and a repeated name keeps the last body read. Errors after the file is opened are
     * printed, and the partial map is returned.
     */
    private static Map<String, String> readJsonMapProperties(String source) throws FileNotFoundException {
        Map<String, String> result = new HashMap<>();
        FileInputStream stream = new FileInputStream(new File(source));
        Pattern pattern = Pattern.compile("\"properties\":\\{([^}]*\"name\":\"([^\"]+)\"[^}]*)\\}");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line = null;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    String prs = matcher.group(1);
                    String name = matcher.group(2);
                    result.put(name, prs);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }
}

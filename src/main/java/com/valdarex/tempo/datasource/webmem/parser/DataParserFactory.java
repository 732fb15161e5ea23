/*
 * Maps a lower-case format name (xml, json or csv) to a fully qualified parser class name and
 * creates a new instance by reflection on each call. Lookup lower-cases the requested type, so
 * "JSON" and "json" select the same class. An unknown type, or a failed instantiation, yields
 * null.
 */
package com.valdarex.tempo.datasource.webmem.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * ClassName: DataParserFactory <br/>
 * DataParserFactory 的工厂方法 <br/>
 */
public class DataParserFactory {
    /**
     * 前缀
     */
    private static final String PREFIX = "com.valdarex.tempo.datasource.webmem.parser.impl.";
    /**
     * 解析类对照map
     */
    private static Map<String, String> parsersMapping;

    static {
        // Keys are lower case to match the lower-casing done in createParser.
        parsersMapping = new HashMap<String, String>();
        parsersMapping.put("xml", PREFIX + "XMLParser");
        parsersMapping.put("json", PREFIX + "JSONParser");
        parsersMapping.put("csv", PREFIX + "CSVParser");
    }

    /**
     * 功能描述: 根据参数选择创建解析类
     *
     * @param type 解析类型
     * @param <T>
     * @return
     */
    public static <T extends DataParser> T createParser(String type) {
        // A null type throws NullPointerException here.
        String clazzName = parsersMapping.get(type.toLowerCase());
        if (clazzName == null) {
            return null;
        }
        DataParser parser = null;
        try {
            // Needs a no-argument constructor. Any reflection failure is printed, and null is
            // returned.
            parser = (DataParser) Class.forName(clazzName).newInstance();
        }catch (Exception e){
            e.printStackTrace();
        }
        // The cast is unchecked, so assigning the result to a different subclass than the one
        // mapped throws ClassCastException at the caller.
        return (T) parser;
    }
}

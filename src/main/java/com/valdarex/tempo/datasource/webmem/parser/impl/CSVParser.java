/*
 * Reads CSV text from a script source or an HTTP request and turns only its first line into a
 * two-level column tree for the caller. parse picks the source, getColumns reads the first line
 * into column names, and buildColumnTreeNodes wraps those names under one fixed root node. The
 * result map holds "flag" true with "dataType" and "resultData", or "flag" false with "msg" and
 * "moreInfo" when fetching or reading throws.
 */
package com.valdarex.tempo.datasource.webmem.parser.impl;

import com.valdarex.tempo.datasource.webmem.model.TempoDataSourceWebMem;
import com.valdarex.tempo.datasource.webmem.parser.DataParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @Description:(CSV文件解析)
 */
public class CSVParser extends DataParser {
    /**
     * The header flag counts as set only when the configured value equals this string; null or any
     * other value means the first line is data and columns get generated names.
     */
    private static final String CSV_CONTAINS_HEAD = "1";

    @Override
    public Map<String, Object> parse(TempoDataSourceWebMem dataSourceWebMem) {
        Map<String, Object> map = new HashMap<String, Object>();
        String url = dataSourceWebMem.getUrl();
        String userName = dataSourceWebMem.getUserName();
        String password = dataSourceWebMem.getUserPass();
        String requestType = dataSourceWebMem.getRequestType();
        String paramJson = dataSourceWebMem.getParams();
        String headerJson = dataSourceWebMem.getHeaders();
        String containsHead = dataSourceWebMem.getCsvContainsHead();
        boolean isContains = CSV_CONTAINS_HEAD.equals(containsHead) ? true : false;

        Map<String, String> params = getParams(paramJson);
        Map<String, String> headers = getParams(headerJson);
        try {
            String csvText = "";
            // A non-null source type other than "http" means the text comes from the script
            // source. A null type falls through to the HTTP request, just as "http" does.
            if (dataSourceWebMem.getSelecttype() != null && !dataSourceWebMem.getSelecttype().equals("http")) {
                csvText = getScriptTextData(params, dataSourceWebMem);
            } else {
                csvText = getHttpTextData(url, params, headers, requestType, userName, password, dataSourceWebMem.getRequestDataType());
            }
            // Column names come from the first line only, so the rest of the downloaded text has
            // no effect on the result.
            List<String> columnNames = getColumns(isContains, csvText);
            List<Map<String, Object>> nodes = buildColumnTreeNodes(columnNames);
            map.put("flag", true);
            map.put("dataType", dataSourceWebMem.getDataType());
            map.put("resultData", nodes);
        } catch (Exception e) {
            map.put("flag", false);
            map.put("msg", "解析失败,返回文件错误,请检查地址或文件格式是否正确");
            map.put("moreInfo", e.getMessage());
            return map;
        }
        return map;
    }

    /**
     * ( csv解析列).
     *
     * @param containsHead 是否包含头行
     * @param csvData      csv数据
     * @return 列集合
     * @throws Exception
     */
    public List<String> getColumns(boolean containsHead, String csvData) throws Exception {
        BufferedReader br = null;
        StringReader reader = null;
        List<String> list = null;
        // Both readers are closed in the finally block even when reading throws. The list stays
        // null only if an exception is on its way out.
        try {
            reader = new StringReader(csvData);
            br = new BufferedReader(reader);
            list = readFromInputReader(containsHead, br);
        } finally {
            if (reader != null) reader.close();
            if (br != null) br.close();
        }
        return list;
    }

    /*<p>通过输入流读取内容 </p>*/
    private List<String> readFromInputReader(boolean containsHead, BufferedReader br) throws IOException, Exception {
        // Only one line is read. Empty text gives null here, so the result is an empty column list
        // rather than an error.
        String lineStr = br.readLine();
        // The split is a plain comma split with no quote handling, and Java drops trailing empty
        // fields. For example, "a,b," yields ["a","b"], so there are 2 columns, not 3.
        String[] line = lineStr != null ? lineStr.split(",") : null;
        if (line != null && line.length > 0) {
            List<String> columns = new ArrayList<String>();
            // 不包含头行时，默认的csv文件列名设置成column[index]
            if (!containsHead) {
                // Without a header, names are generated only from the field count of the first
                // line. For example, "5,x,7" yields column0, column1 and column2.
                for (int i = 0; i < line.length; i++) {
                    columns.add("column" + i);
                }
            } else {
                for (String n : line) {
                    String rep="" + '\ufeff';
                    String target = n.replace(rep,"");
                    target = target.replaceAll(" ","");
                    columns.add(target.trim());
                }
            }
            return columns;
        } else return new ArrayList<String>();
    }

    /*<p>生成列的树状节点信息 </p>*/
    private List<Map<String, Object>> buildColumnTreeNodes(List<String> columns) {
        // Each column becomes a level-2 child whose "xpath" is its integer position, not a path
        // string. For example, [id,name] gives children with xpath 0 and 1.
        List<Map<String, Object>> childrens = new ArrayList<Map<String, Object>>();
        Map<String, Object> childItem = null;
        int index = 0;
        for (String columnName : columns) {
            childItem = new HashMap<String, Object>();
            childItem.put("name", columnName);
            childItem.put("title", columnName);
            childItem.put("type", "string");
            childItem.put("xpath", index);
            childItem.put("level", 2);
            childrens.add(childItem);
            index++;
        }
        // A single fixed root at level 1 holds every column. The list always has exactly one
        // element, even when there are no columns.
        Map<String, Object> root = new HashMap<String, Object>();
        root.put("name", "csv_column_root");
        root.put("title", "列信息");
        root.put("level", 1);
        root.put("children", childrens);
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        list.add(root);
        return list;
    }

}

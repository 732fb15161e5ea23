package com.valdarex.tempo.datasource.utils;

import com.valdarex.tempo.datasource.adapter.DsAdapterFactory;
import com.valdarex.tempo.datasource.adapter.TypeSupporter;
import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.utils.IDGenerator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBInfoUtil {
    public static final String DB_TYPE_ORACLE = "oracle";
    public static final String DB_TYPE_SQLSERVER = "sqlserver";
    public static final String DB_TYPE_MYSQL = "mysql";
    public static final String DB_TYPE_MMODEL = "mmodel";
    public static final String DB_TYPE_DB2 = "db2";
    public static final String DATA_TYPE_BOOL = "BOOLEAN";
    public static final String DATA_TYPE_DOUBLE = "DOUBLE";
    public static final String DATA_TYPE_INT = "INT";
    public static final String DATA_TYPE_STRING = "STRING";
    public static final String DATA_TYPE_DATE = "DATE";
    public static final String DATA_TYPE_NUMBER = "NUMBER";
    public static final String DATA_TYPE_TEXT = "TEXT";
    public static final String DATA_TYPE_DOUBLE_NAME = "数值";
    public static final String DATA_TYPE_INT_NAME = "数值";
    public static final String DATA_TYPE_STRING_NAME = "字符";
    public static final String DATA_TYPE_DATE_NAME = "日期";
    public static final String DATA_TYPE_NUMBER_NAME = "数值";
    public static final String DB_ITEM_TYPE_DATASOURCE = "DATASOURCE";
    public static final String DB_ITEM_TYPE_FOLDER = "FOLDER";
    public static final String DB_ITEM_TYPE_TABLE = "TABLE";
    public static final String DB_ITEM_TYPE_VIEW = "VIEW";
    public static final String DB_ITEM_TYPE_MSQL = "MSQL";

    private static final String MODEL_URL_PATTERN = "^jdbc:model://([^:]+):(\\d+)/([^/]*)/([^?/\\\\]+)(\\?.+)?$";

    public static boolean isSupportSqlType(int type) {
        return TypeSupporter.getDefault().isSupportType(type);
    }

    public static String convert(int columnType) {
        return TypeSupporter.getDefault().convert(columnType);
    }

    public static String convert(String excelType) {
        // Only "BOOL" is remapped; any other value, null included, comes back unchanged.
        if("BOOL".equals(excelType)){//改为字符类型
            return "STRING";
        }
        return excelType;
    }

    /**
     * get target connect url
     */
    public static String getUrl(String host, String port, String sid, String type) {
        return getUrl(host, port, sid, type, "");
    }

    public static String getUrl(String host, String port, String sid, String type, String params) {
        return DsAdapterFactory.getDsAdapter(type).buildUrl(host, port, sid, null, null, params);
    }

    public static String getModelOriginType(DataSourceModel dataSource) {
        Pattern p = Pattern.compile(MODEL_URL_PATTERN);
        Matcher matcher = p.matcher(dataSource.getUrl());
        if (matcher.find()) {
            // Group 3 can be an empty string because the pattern allows it; null is returned only
            // when the URL does not match.
            return matcher.group(3);
        }
        return null;
    }

    /**
     *  将mmodel 同一元素数据源转成 i-model数据源
     */
    public static DataSourceModel changeMModelToIModel(DataSourceModel ds) {
        if (ds != null && DB_TYPE_MMODEL.equalsIgnoreCase(ds.getType())) {
            Pattern p = Pattern.compile(MODEL_URL_PATTERN);
            Matcher matcher = p.matcher(ds.getUrl());
            // The find result is not checked, so a non-matching URL makes the group calls below
            // throw IllegalStateException; group 5 is null when the URL has no query part.
            matcher.find();
            String host = matcher.group(1);
            String port = matcher.group(2);
            String type = matcher.group(3);
            String sid = matcher.group(4);
            String param = matcher.group(5);
            String newUrl = getUrl(host, port, sid, type, param);
            // The passed object is changed in place and the same instance is returned.
            ds.setIsModel(1);
            ds.setUrl(newUrl);
            ds.setType(type);
        }
        return ds;
    }

    /**
     * delete unspported datasource type
     */
    public static void removeUnsupportDatasource(List<?> list) {
        // Walking backwards keeps the indexes still to be visited valid after a removal; each
        // element must be a DataSourceModel or the cast throws.
        for (int i = list.size() - 1; i >= 0; i--) {
            DataSourceModel temp = (DataSourceModel)list.get(i);
            if (!DsAdapterFactory.isSupport(temp.getType())) {
                list.remove(i);
            }
        }
    }

    /**
     * mmodel转 i-model数据源
     */
    public static DataSourceModel changeMModelDS(DataSourceModel ds) {
        DataSourceModel newDs = ds.clone();
        newDs = changeMModelToIModel(newDs);
        // The "mmodel" suffix on code and id gives the converted source a key distinct from the
        // source it came from.
        newDs.setCode(newDs.getCode() + "mmodel");
        newDs.setId(newDs.getId() + "mmodel");
        // Overrides the 1 set by changeMModelToIModel.
        newDs.setIsModel(0);
        return newDs;
    }

    /**
     * get hive schemas
     */
    public static Map<String, List<String>> getHiveSchemaAndUrlList(String url) {
        List<String> schemas = new ArrayList<>();
        List<String> urls = new ArrayList<>();
        List<String> emptyDsNameUrl= new ArrayList<>();
        // The map always holds the three keys "schemas", "urls" and "emptyDs", even when parsing
        // fails.
        Map<String, List<String>> res = new HashMap<>();
        res.put("schemas", schemas);
        res.put("urls", urls);
        res.put("emptyDs", emptyDsNameUrl);

        try {
            String[] schemaArray = url.split(";")[0].split("//")[1].split("/");
            // Without a schema segment the URL is returned as is, with one empty schema, and is
            // also recorded as the empty-schema URL.
            if (schemaArray.length == 1 || schemaArray[1].trim().equals("")) {
                schemas.add("");
                urls.add(url);
                emptyDsNameUrl.add(url);
            } else {
                String schemaPattern = schemaArray[1];
                String[] s1 = url.split(";");
                String[] s2 = s1[0].split("//");
                String[] s3 = s2[1].split("/");

                String tempDsName = IDGenerator.getUUID();
                String tempUrl = s2[0] + "//" + s3[0] + "/" + tempDsName;
                if(s1.length > 1){
                    for(int i=1; i<s1.length; i++) {
                        tempUrl = tempUrl + ";" + s1[i];
                    }
                }
                String[] sc = schemaPattern.split(",");
                emptyDsNameUrl.add(tempUrl.replace(tempDsName, ""));
                for (int i = 0; i < sc.length; i++) {
                    // Blank entries are skipped, and kept entries are added with surrounding
                    // whitespace trimmed.
                    if (!sc[i].trim().equals("")) {
                        schemas.add(sc[i].trim());  // check schema 数据库列表
                        urls.add(tempUrl.replace(tempDsName, sc[i].trim()));
                    }
                }
            }
        } catch (Exception e) {
            // Any parsing failure, such as a URL without "//", falls back to the original URL with
            // one empty schema, but unlike the branch above it adds nothing to "emptyDs".
            schemas.add("");
            urls.add(url);
            e.printStackTrace();
        }

        return res;
    }

}

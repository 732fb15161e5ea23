/*
 * Dictionary driver, registered as dic.driver.paes, that fetches column dictionaries from an HTTP
 * endpoint instead of a database. The endpoint address is read once, when the class loads, from
 * dictionary.config.properties. loadColsDic posts table and column names as a form. convertDicData
 * then picks each column's key/value map out of the response by its dotted source name and stores
 * it under the column alias.
 */
package com.valdarex.tempo.datasource.dictionary.spi.paes;

import com.valdarex.tempo.datasource.dictionary.bean.DataColumnDicConfig;
import com.valdarex.tempo.datasource.dictionary.bean.DictionaryConfigContext;
import com.valdarex.tempo.datasource.dictionary.spi.BaseDictionaryDriver;
import com.valdarex.tempo.datasource.dictionary.spi.IDictionaryDriver;
import com.valdarex.tempo.datasource.dictionary.util.HttpRestCallUtils;
import com.sun.jersey.api.representation.Form;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

/**
 * PAES的字典驱动
 */
public class PaesDictionaryDriver extends BaseDictionaryDriver implements IDictionaryDriver {

    private static Logger logger = Logger.getLogger(PaesDictionaryDriver.class);
    //注册器的名称，唯一
    private static final String DRIVER_NAME = "dic.driver.paes";

    /**
     * Stays null when the properties file cannot be read or has no paes_dic_query_url entry;
     * loadColsDic then returns null without making a request.
     */
    private static String url = null;

    static {
        Properties prop = new Properties();
        ClassPathResource classPathRes = new ClassPathResource("dictionary.config.properties");
        try (InputStream in = classPathRes.getInputStream()) {
            prop.load(in);
            url = (String) prop.get("paes_dic_query_url");
        } catch (IOException e) {
            e.printStackTrace();
            url = null;
        }
    }

    @Override
    public String getRegisterName() {
        return DRIVER_NAME;
    }

    @Override
    public Map<String, Map<String, String>> loadColsDic(DictionaryConfigContext dicConfigContext) {
        logger.info("PaesDictionaryDriver 被调用");
        if (url == null) {
            logger.error("未配置paes数据字典接口地址");
            return null;
        }
        List<DataColumnDicConfig> dataColumnDicConfigs = dicConfigContext.getDataColumnDicConfigs();
        if (dataColumnDicConfigs == null) {
            return null;
        }
        // Only the first config's table name is sent as index, while every config adds its column
        // name: columns a, b and c give fields "a,b,c". An empty list still posts, with both
        // values empty.
        String index = "";
        String fields = "";
        for (int i = 0; i < dataColumnDicConfigs.size(); i++) {
            if (i == 0) {
                index = dataColumnDicConfigs.get(i).getSrcTableName();
                fields = fields + dataColumnDicConfigs.get(i).getSrcColName();
            } else {
                fields += ",";
                fields = fields + dataColumnDicConfigs.get(i).getSrcColName();
            }
        }
        Form param = new Form();
        param.add("index", index);
        param.add("fields", fields);
        Map<String, Object> res = HttpRestCallUtils.requestPost(url, param);
        // The response is used only when it is non-empty and its data entry is present and not the
        // text "null". That entry is treated as a map from dotted column name to key/value map;
        // otherwise null is returned.
        if (res != null && res.size() > 0) {
            Object dt = res.get("data");
            if (dt != null && !"null".equalsIgnoreCase(dt.toString())) {
                Map<String, Map<String, String>> data = (Map<String, Map<String, String>>) dt;
                return convertDicData(data, dataColumnDicConfigs);
            }
        }
        return null;
    }

    /**
     * Each lookup key joins catalog, schema, table and column with dots, skipping an empty catalog
     * or schema: an empty catalog with schema s, table t and column c gives "s.t.c". A column
     * whose entry is missing, empty, or the text "null" gets no entry.
     */
    private Map<String, Map<String, String>> convertDicData(Map<String, Map<String, String>> data, List<DataColumnDicConfig> dataColumnDicConfigs) {
        Map<String, Map<String, String>> res = new HashMap<>();
        if (data == null || data.isEmpty()) {
            return res;
        }
        for (DataColumnDicConfig dc : dataColumnDicConfigs) {
            String key = "";
            if (StringUtils.isNotEmpty(dc.getSrcCatalogName())) {
                key = key + dc.getSrcCatalogName() + ".";
            }
            if (StringUtils.isNotEmpty(dc.getSrcSchemaName())) {
                key = key + dc.getSrcSchemaName() + ".";
            }
            key = key + dc.getSrcTableName() + ".";
            key = key + dc.getSrcColName();
            Object obj = data.get(key);
            if (obj != null && !"null".equalsIgnoreCase(obj.toString())) {
                Map<String, String> kvMap = (Map<String, String>) obj;
                if (kvMap != null && !kvMap.isEmpty()) {
                    res.put(dc.getSrcAliasName(), kvMap);
                }
            }
        }
        return res;
    }
}

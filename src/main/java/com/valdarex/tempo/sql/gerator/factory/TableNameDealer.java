package com.valdarex.tempo.sql.gerator.factory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 按数据库的命名规则, 由表名、schema 与 catalog 拼出 SQL 中引用表的名称. 为空的部分略去.
 */
public class TableNameDealer {

    /** MySQL 类: 库(catalog, 没有时取 schema).表, 加反引号 */
    public static String dealMysqlName(String originName, String schema, String catalog) {
        return join("`", "`", StringUtils.isNotBlank(catalog) ? catalog : schema, originName);
    }

    /** catalog.schema.表, 加双引号 */
    public static String dealNameWithQuot(String originName, String schema, String catalog) {
        return join("\"", "\"", catalog, schema, originName);
    }

    /** DB2: schema.表, 加双引号 */
    public static String dealDb2Name(String originName, String schema, String catalog) {
        return join("\"", "\"", schema, originName);
    }

    /** Greenplum/PostgreSQL: schema.表, 加双引号(catalog 是库, 不能跨库引用) */
    public static String dealGpName(String originName, String schema, String catalog) {
        return join("\"", "\"", schema, originName);
    }

    /** Hive 类: 库(schema, 没有时取 catalog).表, 加反引号 */
    public static String dealHiveName(String originName, String schema, String catalog) {
        return join("`", "`", StringUtils.isNotBlank(schema) ? schema : catalog, originName);
    }

    /** Impala: 库(schema, 没有时取 catalog).表, 加反引号 */
    public static String dealImpalaName(String originName, String schema, String catalog) {
        return dealHiveName(originName, schema, catalog);
    }

    /** Presto: catalog.schema.表, 加双引号 */
    public static String dealPrestoName(String originName, String schema, String catalog) {
        return join("\"", "\"", catalog, schema, originName);
    }

    /** Sybase IQ: owner(schema).表, 不加引号(引号标识符依赖连接的 quoted_identifier 设置) */
    public static String dealSybaseIQName(String originName, String schema, String catalog) {
        return join("", "", schema, originName);
    }

    /** Teradata: 库(schema).表, 加双引号 */
    public static String dealTeradataName(String originName, String schema, String catalog) {
        return join("\"", "\"", schema, originName);
    }

    /** WebMem(Calcite): schema.表, 加双引号 */
    public static String dealWebMemName(String originName, String schema, String catalog) {
        return join("\"", "\"", schema, originName);
    }

    private static String join(String open, String close, String... parts) {
        List<String> names = new ArrayList<String>();
        for (String part : parts) {
            if (StringUtils.isNotBlank(part)) {
                // 名称中的引号字符写两次
                String escaped = close.isEmpty() ? part : part.replace(close, close + close);
                names.add(open + escaped + close);
            }
        }
        return StringUtils.join(names, ".");
    }
}

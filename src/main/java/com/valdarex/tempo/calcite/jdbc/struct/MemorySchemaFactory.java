/*
 * Builds an in-memory Calcite schema from a bundle of data-structure models passed in the schema
 * operand. create decodes three Base64 operands: the model bundle, the query parameters for each
 * table and the HTTP headers for each table. createMemData then has initTables turn each model
 * into a MemoryData.Table. A table's text comes from a file, an HTTP fetch or a script, depending
 * on the URI scheme and the select type. That text is parsed as CSV, XML or JSON into a map of
 * value lists. createTable zips those lists into rows, and initTables logs and leaves out any
 * model whose load fails.
 */
package com.valdarex.tempo.calcite.jdbc.struct;

import com.jayway.jsonpath.Filter;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.PathNotFoundException;
import com.jayway.jsonpath.ReadContext;
import com.valdarex.tempo.calcite.jdbc.model.DataStructColumn;
import com.valdarex.tempo.calcite.jdbc.model.DataStructModel;
import com.valdarex.tempo.calcite.jdbc.model.DataStructsBundle;
import com.valdarex.tempo.calcite.jdbc.model.DataStructsBundleUtil;
import com.valdarex.tempo.calcite.jdbc.model.SqlModelUtil;
import com.valdarex.tempo.calcite.jdbc.model.SqlParams;
import com.valdarex.tempo.calcite.jdbc.utils.HttpRequestParam;
import com.valdarex.tempo.calcite.jdbc.utils.HttpUtil;
import com.valdarex.tempo.groovy.ScriptEngineFactory;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import net.sf.json.JSONObject;

import org.apache.calcite.schema.Schema;
import org.apache.calcite.schema.SchemaFactory;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class MemorySchemaFactory implements SchemaFactory {
    private static final Logger LOGGER = Logger.getLogger(MemorySchemaFactory.class);
    /**
     * Used only by create to decode the three operand strings; it is the only instance state, as
     * every other helper is static and shares nothing but the logger.
     */
    Base64Encoder encoder = new Base64Encoder();

    @SuppressWarnings("unchecked")
    @Override
    public Schema create(SchemaPlus parentSchema, String name, Map<String, Object> operand) {
        // All three operand keys must be present: a missing key makes get return null, and
        // toString then throws before any decoding.
        String dataStructsBundleEn = operand.get("dataStructsBundle").toString();
        String sqlModelEn = operand.get("sqlParams").toString();
        String httpHeadsEn = operand.get("httpHeads").toString();
        // new String(byte[]) decodes with the platform default charset, so the decoded payloads
        // must be text in that charset to deserialize correctly.
        String dataStructsBundleDe = new String(encoder.decode(dataStructsBundleEn));
        String sqlModelEnDe = new String(encoder.decode(sqlModelEn));
        String httpHeadsDe = new String(encoder.decode(httpHeadsEn));
        LOGGER.info("sqlModelEnDe : " + sqlModelEnDe);
        LOGGER.info("Get database " + name);

        try {
            // The same SqlParams deserializer reads both the query parameters and the HTTP
            // headers; each carries a params map keyed by model name, which createTable looks up
            // per table.
            DataStructsBundle dataStructsBundleObj = DataStructsBundleUtil.dSer(dataStructsBundleDe);
            SqlParams sqlParams = SqlModelUtil.sqlParamsDSer(sqlModelEnDe);
            SqlParams httpHeads = SqlModelUtil.sqlParamsDSer(httpHeadsDe);

            MemoryData mData = createMemData(dataStructsBundleObj, sqlParams, httpHeads);
            // The schema takes the name argument, while the database inside MemoryData is keyed by
            // the bundle's own name.
            return new MemorySchema(mData, name);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (DocumentException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * 创建内存数据
     * 
     * @param dsm
     * @param sqlModelObj
     * @param httpHeads
     * @return
     * @throws Exception 
     */
    public static MemoryData createMemData(DataStructsBundle dsm, SqlParams sqlModelObj,
            SqlParams httpHeads) throws Exception {
        // Wraps all tables in one Database stored in the MemoryData map under the bundle name; the
        // list can be shorter than the bundle's models because failed models are dropped.
        MemoryData mData = new MemoryData();
        MemoryData.Database db = new MemoryData.Database();
        db.tables = initTables(dsm, sqlModelObj, httpHeads);
        mData.getMAP().put(dsm.getName(), db);
        return mData;
    }

    /**
     * 初始化表信息
     * @param sqlModelObj 
     * 
     * @param dsmStruct
     * @return
     */
    public static List<MemoryData.Table> initTables(DataStructsBundle dsmStruct, SqlParams sqlModelObj,
            SqlParams httpHeads) {
        List<MemoryData.Table> tables = new ArrayList<>();

        // Models are visited in the iteration order of the bundle's map, and that becomes the
        // order of the returned tables.
        for (Map.Entry<String, DataStructModel> dsmEn : dsmStruct.getModels().entrySet()) {
            DataStructModel dsm = dsmEn.getValue();
            String uri = dsm.getDataSourceURI();
            try {
                MemoryData.Table table = createTable(sqlModelObj, dsm, uri, httpHeads);
                tables.add(table);
            } catch (Exception e) {
                // A failure in one model, such as a parse error or an unreachable source, is
                // printed and logged with its URI, and the loop moves on so the schema still opens
                // with the remaining tables.
                e.printStackTrace();
                LOGGER.error("接口地址失效" + uri);
            }
        }
        return tables;
    }

    /**
     * 初始化表对象
     * @param sqlModelObj 
     * 
     * @param dsm
     * @return
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    private static MemoryData.Table createTable(SqlParams sqlModelObj, DataStructModel dsm, String uri, SqlParams httpHeads)
            throws Exception {
        MemoryData.Table table = new MemoryData.Table();
        // Table and column names are stored upper-cased, whatever case the model uses.
        table.tableName = dsm.getName().toUpperCase();
        for (DataStructColumn col : dsm.getColumns()) {
            MemoryData.Column column = new MemoryData.Column();
            column.name = col.getName().toUpperCase();
            column.type = new MemoryData.ColumnType(col.getType(), col.getFormat());
            table.columns.add(column);
        }
        // 获取到要替换的参数列表
        Map<String, String> params = (Map<String, String>) sqlModelObj.getParams().get(dsm.getName());
        Map<String, String> httpHeadParams = (Map<String, String>) httpHeads.getParams().get(dsm.getName());

        // Each parser fills datas with one value list per key. CSV uses the column index as text,
        // XML uses an element path such as /root/row/a, and JSON uses the column's path
        // expression. Only keys equal to a column's path expression are read below.
        Map<String, List<String>> datas = new HashMap<>();
        // The struct type is matched case-sensitively; any other value leaves datas empty, so the
        // table gets its columns but no rows.
        if (dsm.getStructType().equals("csv")) {

            produceCsvDatas(dsm, uri, params, datas, httpHeadParams);

        } else if (dsm.getStructType().equals("xml")) {

            produceXMLDatas(dsm, uri, params, datas, httpHeadParams);

        } else if (dsm.getStructType().equals("json")) {

            produceJSONDatas(dsm, uri, params, datas, httpHeadParams);

        }
        // lists keeps, in column order, only the columns whose path expression found values, and
        // max becomes the longest list's size, which is the row count.
        List<List<String>> lists = new ArrayList<>();
        int max = 0;
        for (DataStructColumn col : dsm.getColumns()) {
            List<String> list = datas.get(col.getPathExpr());

            if (list != null) {
                if (list.size() > max) {
                    max = list.size();
                }

                lists.add(list);
            }
        }
        List<String> data = null;
        int index;
        for (int i = 0; i < max; i++) {
            data = new ArrayList<>();
            index = i;
            for (List<String> item : lists) {
                // A shorter list repeats its last value on the remaining rows, and an empty list
                // gives null. For example, lists a of size 3 and b of size 1 yield rows [a0,b0],
                // [a1,b0] and [a2,b0], so a single JSON scalar is copied onto every row.
                index = item.size() <= i ? item.size() - 1 : i;
                data.add(index < 0 ? null : item.get(index));
            }
            table.data.add(data);
        }
        return table;
    }

    /**
     * @param dsm
     * @param uri
     * @param params
     * @param datas 
     * @param httpHeadParams 
     * @throws Exception 
     */
    @SuppressWarnings("unchecked")
    private static void produceJSONDatas(DataStructModel dsm, String uri, Map<String, String> params,
            Map<String, List<String>> datas, Map<String, String> httpHeadParams) throws Exception {
        // Each column's path expression gets a leading $ and must contain a dot, since it is split
        // at the last dot into the parent path pre and the leaf name suf.
        String jsonStr = loadJSONFile(uri, params, httpHeadParams, dsm);
        ReadContext context = JsonPath.parse(jsonStr);
        int isArray = 0;
        for (DataStructColumn col : dsm.getColumns()) {
            String checkStr = "$" + col.getPathExpr();
            String suf = checkStr.substring(checkStr.lastIndexOf(".") + 1);
            String pre = checkStr.substring(0, checkStr.lastIndexOf("."));
            try {
                // A direct read that succeeds marks the column as a single value; any failure,
                // such as a path that runs through an array, starts the array search below.
                context.read(checkStr, new Filter[] {});
                isArray = 0;
            } catch (Exception e) {
                // 路径读取失败时,逐级把上层节点当作数组重试
                isArray = 1;
                // The search first inserts [*] before the leaf, then updJSONPath adds one more [*]
                // a level higher after each failed try: $.result.rows.test becomes
                // $.result.rows[*].test, then $.result[*].rows[*].test. The first readable path is
                // kept. pre becomes the part before its last [*]., which is the array whose length
                // fixes the row count. Once no dot is left to move to, the exception escapes and
                // initTables drops the table.
                String tempoStr = pre + "[*]." + suf;
                boolean tag = true;
                while (tag) {
                    try {
                        context.read(tempoStr, new Filter[] {});
                        checkStr = tempoStr;
                        pre = splitLast(tempoStr);
                        tag = false;
                    } catch (Exception e1) {
                        tempoStr = updJSONPath(tempoStr);
                    }
                }
            }
            if (isArray == 1) {
                // pre must read as a list here, and len is its element count.
                int len = ((List<Object>) context.read(pre, new Filter[] {})).size();
                List<String> rs = new ArrayList<>(len);
                List<Object> ls = context.read(checkStr, new Filter[] {});
                // When the wildcard read returns one value per array element, those values are
                // used in order. Otherwise some elements lack the leaf, so each index is read on
                // its own and a missing leaf becomes null, keeping values aligned with elements.
                if (len == ls.size()) {
                    for (Object object : ls) {
                        rs.add(object == null ? null : object.toString());
                    }
                } else {
                    for (int i = 0; i < len; i++) {
                        String valStr = pre + "[" + i + "]." + suf;
                        try {
                            Object val = context.read(valStr, new Filter[] {});
                            rs.add(val == null ? null : val.toString());
                        } catch (PathNotFoundException e) {
                            rs.add(null);
                        }
                    }
                }
                datas.put(col.getPathExpr(), rs);
            } else {
                List<String> rs = new ArrayList<>();
                // A single value becomes a one-element list, which createTable then repeats on
                // every row.
                rs.add(context.read(checkStr, new Filter[] {}).toString());
                datas.put(col.getPathExpr(), rs);
            }
        }
    }

    /**
     * Prints the two path helpers on a sample path, giving $.result[*].rows[*].test and
     * $.result.rows.
     */
    public static void main(String[] args) {
        System.out.println(updJSONPath("$.result.rows[*].test"));
        System.out.println(splitLast("$.result.rows[*].test"));
    }

    /**
     * Takes the part before the first [*]., splits it at its last dot and inserts [*] there. For
     * $.result.rows[*].test, pre is $.result.rows and the result is $.result[*].rows[*].test. If
     * pre has no dot, substring throws StringIndexOutOfBoundsException.
     */
    private static String updJSONPath(String tempoStr) {
        int mid = tempoStr.indexOf("[*].");
        String pre = tempoStr.substring(0, mid);
        int pMid = pre.lastIndexOf(".");
        String rs = pre.substring(0, pMid) + "[*]";
        rs += pre.substring(pMid, pre.length());
        rs += tempoStr.substring(mid, tempoStr.length());
        return rs;
    }

    /**
     * Returns the text before the last [*]., e.g. $.result.rows for $.result.rows[*].test, or an
     * empty string when the marker is absent.
     */
    private static String splitLast(String tempoStr) {
        String rs = "";
        int mid = tempoStr.lastIndexOf("[*].");
        if (mid != -1) {
            rs = tempoStr.substring(0, mid);
        }
        return rs;
    }

    /**
     * 获取xml解析后的列表
     * @param dsm
     * @param uri
     * @param params
     * @param datas 
     * @param httpHeadParams 
     * @throws Exception 
     */
    private static void produceXMLDatas(DataStructModel dsm, String uri, Map<String, String> params,
            Map<String, List<String>> datas, Map<String, String> httpHeadParams) throws Exception {
        // 加载xml文档
        Document doc = loadXMLFile(uri, params, httpHeadParams, dsm);
        // Paths start with the root element's name, e.g. /root; the root's own text is not stored,
        // only that of its descendants.
        document2Data(doc.getRootElement(), datas, "/" + doc.getRootElement().getName());
    }

    /**
     * 获取csv解析后的列表
     * @param httpHeadParams 
     */
    private static void produceCsvDatas(DataStructModel dsm, String uri, Map<String, String> params,
            Map<String, List<String>> datas, Map<String, String> httpHeadParams) throws Exception {
        // The URI is parsed before the select type is checked, so even a script source needs a
        // syntactically valid URI, and a file scheme takes precedence over the script select type.
        URI uriObj = new URI(uri);
        boolean isCsvHeadIsFirst = dsm.isCsvHeadIsFirst();
        if (uriObj.getScheme() != null && uriObj.getScheme().toLowerCase().equals("file")) {
            csvFile2Data(isCsvHeadIsFirst, uriObj.getPath(), datas);
        } else if (dsm.getSelecttype().equals("script")) {
            // 处理脚本
            String csvText = getScriptTextData(params, dsm);
            csvString2Data(isCsvHeadIsFirst, csvText, datas);
        } else {
            LOGGER.info("getScheme is： " + uriObj.getScheme());
            // Any source that is neither a file nor a script must carry a scheme and is handed to
            // getHttpTextData, whatever that scheme is.
            if (uriObj.getScheme() == null || uriObj.getScheme().trim().equals("")) {
                throw new RuntimeException("Illegal URI:" + uri);
            }
            String csvText = getHttpTextData(uri, params, httpHeadParams, dsm);
            csvString2Data(isCsvHeadIsFirst, csvText, datas);
        }
    }

    /**
     * documet转换为有路径的列表
     * 
     * @param element
     * @param data
     * @param path
     */
    private static void document2Data(Element element, Map<String, List<String>> data, String path) {

        // Walks depth-first, each parent before its children, appending each element's text to the
        // list under its full path. Same-named elements under the same path share one list in
        // document order, so <r><row><a>1</a></row><row><a>2</a></row></r> gives /r/row/a = [1,
        // 2].
        List<Element> elements = element.elements();
        if (elements != null && elements.size() >= 0) {

            List<String> list = null;
            for (Element ele : elements) {
                String nodeName = ele.getName();
                String text = ele.getText();
                String nodePath = path + "/" + nodeName;
                if (data.containsKey(nodePath)) {
                    data.get(nodePath).add(text);

                } else {
                    list = new ArrayList<>();
                    list.add(text);
                    data.put(nodePath, list);
                }
                document2Data(ele, data, nodePath);
            }
        }
    }

    /**
     * Parses CSV text held in memory; both readers are closed in finally even when parsing throws.
     */
    public static void csvString2Data(boolean containsHead, String csvData, Map<String, List<String>> outStructdata)
            throws Exception {
        BufferedReader br = null;
        StringReader reader = null;
        try {
            reader = new StringReader(csvData);
            br = new BufferedReader(reader);
            readFromInputReader(containsHead, outStructdata, br);
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (br != null) {
                br.close();
            }
        }
    }

    /**
     * Same as csvString2Data but reads a file path, using the platform default charset as
     * FileReader does.
     */
    public static void csvFile2Data(boolean containsHead, String csvFile, Map<String, List<String>> outStructdata)
            throws Exception {
        BufferedReader br = null;
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(csvFile);
            br = new BufferedReader(fileReader);
            readFromInputReader(containsHead, outStructdata, br);
        } finally {
            if (fileReader != null) {
                fileReader.close();
            }
            if (br != null) {
                br.close();
            }
        }
    }

    /**
     * Splits each line on every comma, with no quote handling, and stores field i under the key i
     * as text, so the first column lands in list 0. The first line sets the expected column count
     * even when it is a header that is skipped.
     */
    private static void readFromInputReader(boolean containsHead, Map<String, List<String>> outStructdata,
            BufferedReader br) throws IOException, Exception {
        String lineStr = br.readLine();
        String[] line = null;
        int columnsSize = 0;
        if (lineStr != null) {
            // String.split drops trailing empty fields, so a line a,b, counts two columns, not
            // three.
            line = lineStr.split(",");
            columnsSize = line.length;
        }
        int currentRow = 1;
        // With a header, the row counter starts at 2, so error messages give the data row's line
        // number in the input.
        if (containsHead) {
            // 第一行是标题行,并不把标题行数据转至输出数据集 只取下一行数据
            lineStr = br.readLine();
            if (lineStr != null) {
                line = lineStr.split(",");
            }
            currentRow = currentRow + 1;
        }
        // Reading stops at the end of input or at the first empty line, so lines after a blank
        // line are never read.
        while (lineStr != null && !"".equals(lineStr)) {
            // A row whose field count differs from the first line's aborts the whole table.
            if (columnsSize != line.length) {
                LOGGER.info("line:" + ArrayUtils.toString(line));
                throw new RuntimeException(" the column size:" + line.length + " of row :" + currentRow
                        + " is not equals first row's:" + columnsSize);
            }
            for (int i = 0; i < line.length; i++) {
                List<String> columnData = outStructdata.get("" + i);
                if (columnData == null) {
                    columnData = new ArrayList<>();
                    outStructdata.put("" + i, columnData);
                }
                columnData.add(line[i]);
            }

            lineStr = br.readLine();
            if (lineStr != null) {
                line = lineStr.split(",");
            }
            currentRow = currentRow + 1;
        }
    }

    /**
     * 
     * @param uriStr
     * @return
     * @throws Exception 
     * @throws DocumentException
     * @throws IOException
     */
    public static Document loadXMLFile(String uriStr, Map<String, String> params, Map<String, String> httpHeadParams,
            DataStructModel dsm) throws Exception {

        Document document = null;

        try {

            SAXReader saxReader = new SAXReader();
            // 禁止加载外部实体和外部DTD
            saxReader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            saxReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            URI uri = new URI(uriStr);
            // The script select type bypasses the scheme entirely; otherwise a scheme is required,
            // and any scheme other than file, http or https leaves document null.
            if (!dsm.getSelecttype().equals("script")) {
                LOGGER.info("getScheme is： " + uri.getScheme());
                if (uri.getScheme() == null || uri.getScheme().trim().equals("")) {
                    throw new RuntimeException("Illegal URI:" + uriStr);
                }
                if (uri.getScheme().toLowerCase().equals("file")) {
                    document = saxReader.read(new File(uri.getRawPath()));
                    return document;
                } else if (uri.getScheme().toLowerCase().equals("http")
                        || uri.getScheme().toLowerCase().equals("https")) {
                    String strXML = "";
                    strXML = getHttpTextData(uriStr, params, httpHeadParams, dsm);
                    // Anything before the first < is dropped, so leading text in the reply does
                    // not reach the parser.
                    int idex = strXML.indexOf("<");
                    if (idex != -1) {
                        strXML = strXML.substring(idex);
                    }
                    try {
                        document = saxReader.read(new StringReader(strXML));
                        return document;
                    } catch (DocumentException ex) {
                        throw ex;
                    }
                }
            } else {
                // 处理脚本
                String strXML = "";
                strXML = getScriptTextData(params, dsm);
                int idex = strXML.indexOf("<");
                if (idex != -1) {
                    strXML = strXML.substring(idex);
                }
                try {
                    document = saxReader.read(new StringReader(strXML));
                    return document;
                } catch (DocumentException ex) {
                    throw ex;
                }
            }

        } catch (Exception ex) {
            throw ex;
        }
        return document;
    }

    /**
     * 
     * @param uriStr
     * @return
     * @throws Exception 
     * @throws URISyntaxException
     * @throws IOException
     */

    public static String loadJSONFile(String uriStr, Map<String, String> params, Map<String, String> httpHeadParams,
            DataStructModel dsm) throws Exception {

        String strJSON = "";
        try {
            URI uri = new URI(uriStr);

            // A script source is checked before the scheme, so it needs a parseable URI but no
            // scheme.
            if (dsm.getSelecttype().equals("script")) {
                strJSON = getScriptTextData(params, dsm);
                return strJSON;
            }

            LOGGER.info("getScheme is： " + uri.getScheme());
            if (uri.getScheme() == null || uri.getScheme().trim().equals("")) {
                throw new RuntimeException("Illegal URI:" + uriStr);
            }
            // Text is produced only by the script path and the http or https path; a file or any
            // other scheme returns strJSON as first assigned.
            if (uri.getScheme().toLowerCase().equals("file")) {
                return strJSON;

            } else if (uri.getScheme().toLowerCase().equals("http") || uri.getScheme().toLowerCase().equals("https")) {
                strJSON = getHttpTextData(uriStr, params, httpHeadParams, dsm);
                return strJSON;
            }
            return strJSON;

        } catch (URISyntaxException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

    }

    /**
     * 获取http的数据
     * @param uriStr
     * @param params
     * @param httpHeadParams 
     * @param dataStructModel
     * @return
     * @throws IOException
     */
    public static String getHttpTextData(String uriStr, Map<String, String> params, Map<String, String> httpHeadParams,
            DataStructModel dataStructModel) throws IOException {
        // Copies the model's credentials, HTTP method and request data type into one
        // HttpRequestParam, along with the table's headers and parameters and a fixed UTF-8
        // charset, and hands it to httpGET. The method actually used comes from the model.
        String strData;
        // 接口的认证信息
        String charSet = "UTF-8";
        String userName = dataStructModel.getLoginUsername();
        String password = dataStructModel.getLoginPassword();
        String httpMethod = dataStructModel.getHttpMethod();
        HttpRequestParam httpRequestParam = new HttpRequestParam();
        httpRequestParam.setUri(uriStr);
        httpRequestParam.setCharSet(charSet);
        httpRequestParam.setUserName(userName);
        httpRequestParam.setPassword(password);
        httpRequestParam.setMethod(httpMethod);
        httpRequestParam.setRequestDataType(dataStructModel.getRequestDataType());
        httpRequestParam.setHttpHeadParams(httpHeadParams);
        httpRequestParam.setPatameters(params);
        // 获取http的返回值
        strData = httpGET(httpRequestParam);
        return strData;
    }

    /**
     * 获取脚本的数据
     * 
     * @param params
     * @param dsm
     *
     * @return
     * @throws ScriptException
     */
    public static String getScriptTextData(Map<String, String> params, DataStructModel dsm) throws ScriptException {
        // Evaluates the model's script with three bindings: params, userName and passWord. Null
        // params become an empty map, so a script can always read it. The script's result must be
        // a String or the cast throws ClassCastException.
        ScriptEngine engine = ScriptEngineFactory.getScriptEngine();
        // 获取那个groovy脚本
        String lg = dsm.getExecutescript();
        Bindings bind = engine.createBindings();
        if (params == null) {
            params = new HashMap<>();
        }
        bind.put("params", params);
        bind.put("userName", dsm.getLoginUsername());
        bind.put("passWord", dsm.getLoginPassword());

        String lgScript = lg;
        String strData = (String) engine.eval(lgScript, bind);
        return strData;
    }

    /**
     * Delegates to HttpUtil.invoke and logs at most the first 200 characters of the reply.
     */
    private static String httpGET(HttpRequestParam httpRequestParam) throws IOException {
        String strData;
        strData = HttpUtil.invoke(httpRequestParam);
        if (strData.length() < 200) {
            LOGGER.info("strData:" + strData);
        } else {
            LOGGER.info("strData:" + strData.substring(0, 200));
        }
        return strData;
    }

    /**
     * json 文件转换为 obj
     * 
     * @param dataStructModel
     * @param cls
     * @return
     */
    public static DataStructModel jsonToStructObj(String dataStructModel, Class<? extends DataStructModel> cls) {

        // Uses json-lib to parse the text and map its properties onto a bean of the given
        // DataStructModel subclass.
        JSONObject json = JSONObject.fromObject(dataStructModel);

        return (DataStructModel) JSONObject.toBean(json, cls);
    }
}

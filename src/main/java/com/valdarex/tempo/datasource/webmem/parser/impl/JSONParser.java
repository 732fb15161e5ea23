/*
 * Streams a JSON document through Jackson tokens and builds a nested list of maps that mirrors its
 * structure for display as a tree. The JSON comes from a script source, a local file URI, or an
 * HTTP/HTTPS URL. loadJSONFile opens the parser and positions it on the first token; makeJsonTree
 * then walks tokens recursively and uses storeNode to make one map per token of interest. Opening
 * and closing brackets become sibling nodes, and repeated identical array elements are collapsed
 * by delRepeat. parse wraps the resulting list in a result map with a success flag.
 */
package com.valdarex.tempo.datasource.webmem.parser.impl;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.valdarex.tempo.datasource.webmem.model.TempoDataSourceWebMem;
import com.valdarex.tempo.datasource.webmem.parser.DataParser;
import com.valdarex.tempo.datasource.webmem.service.impl.WebMemService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * @Description:(JSON格式文件解析成tree数据)
 */
public class JSONParser extends DataParser {
    public static Logger logger = Logger.getLogger(WebMemService.class);

    @Override
    public Map<String, Object> parse(TempoDataSourceWebMem dataSourceWebMem) {
        Map<String, Object> map = new HashMap<String, Object>();
        String url = dataSourceWebMem.getUrl();
        String userName = dataSourceWebMem.getUserName();
        String password = dataSourceWebMem.getUserPass();
        String requestType = dataSourceWebMem.getRequestType();
        String paramJson = dataSourceWebMem.getParams();
        String headerJson = dataSourceWebMem.getHeaders();
        Map<String, String> params = getParams(paramJson);
        Map<String, String> headers = getParams(headerJson);
        List<Map<String, Object>> nodes = null;

        // Exceptions are logged and their message is kept in "moreInfo". The decision to report
        // failure is made in the finally block, based only on whether a node list was produced.
        try {
             nodes = loadJSONFile(url, params, headers, requestType, userName, password,dataSourceWebMem);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            map.put("moreInfo",e.getMessage());
        }finally {
            // A null node list returns the failure map here. An empty but non-null list still
            // counts as success below.
            if (nodes == null){
                map.put("flag", false);
                map.put("msg", "解析失败,返回文件错误,请检查地址或文件格式是否正确");
                return map;
            }
        }
        map.put("flag", true);
        map.put("dataType", dataSourceWebMem.getDataType());
        map.put("resultData", nodes);
        return map;
    }

    /**
     * 加载json文件.
     *
     * @param uriStr                json文件地址/接口地址
     * @param params                请求参数
     * @param httpHeadParams        请求头信息
     * @param httpMethod            请求
     * @param userName              用户名
     * @param password              密码
     * @param tempoDSM              数据源配置
     * @return List 解析后的节点树
     * @throws Exception
     */
    public List<Map<String, Object>> loadJSONFile(String uriStr, Map<String,
            String> params, Map<String, String> httpHeadParams, String httpMethod,
     String userName, String password,TempoDataSourceWebMem tempoDSM) throws Exception {
        // Every exception, whether from the fetch, the file read or the tree walk, leaves this
        // method wrapped in a new Exception, possibly twice.
        try {
            URI uri = new URI(uriStr);
            JsonFactory factory = new JsonFactory();
            JsonParser parser = null;
            // The URI is parsed before this branch, so its string must be a valid URI on the
            // script path too.
            if (tempoDSM.getSelecttype() != null && !tempoDSM.getSelecttype().equals("http")) {
                    String strJSON = getScriptTextData(params,tempoDSM);
                    parser = factory.createParser(strJSON);
            } else {
                // A missing or blank scheme is rejected. "file" reads the raw path from disk,
                // while "http" and "https" fetch the body as text. Scheme matching ignores case.
                if (uri.getScheme() == null || uri.getScheme().trim().equals("")) {
                    throw new Exception("Illegal URI:" + uriStr);
                } else if (uri.getScheme().toLowerCase().equals("file")) {
                    parser = factory.createParser(new File(uri.getRawPath()));
                } else if (uri.getScheme().toLowerCase().equals("http") || uri.getScheme().toLowerCase().equals("https")) {
                    String strJSON = getHttpTextData(uriStr, params, httpHeadParams,
                            httpMethod, userName, password,tempoDSM.getRequestDataType());
                    parser = factory.createParser(strJSON);
                }
            }

            try {
                List<Map<String, Object>> nodeList = new ArrayList<Map<String, Object>>();
                nodeList.clear();

                // The first nextToken positions the parser on the document's first token, which
                // makeJsonTree expects to be current. The walk starts at level 0 with an empty
                // path.
                if (!parser.isClosed()) {
                    parser.nextToken();
                    makeJsonTree(parser, 0, nodeList,"");
                }
                return nodeList;
            } catch (Exception ex) {
                throw new Exception(ex);
            } finally {
                if (parser != null) {
                    parser.close();
                }
            }
        } catch (Exception ex) {
            throw new Exception(ex);
        }

    }

    /**
     * @Description:（构造节点树的一个节点）
     * @param: [parser] JsonParser对象，层数，路径
     * @return: java.util.Map<java.lang.String,java.lang.Object>
     */
    public static Map<String, Object> storeNode(com.fasterxml.jackson.core.JsonParser parser, int level, String path){

        // Every node is typed "string" and carries the given level. The xpath defaults to the
        // given path and is extended only for names and scalar values.
        Map<String,Object> mapNode = new HashMap<String, Object>();
        mapNode.put("xpath",path);
        // Jackson token names starting with FIELD or VALUE cover field names and all scalar
        // values. For these the node is named by the token text, and the path is extended with a
        // dot. For example, path ".a" plus field "b" gives ".a.b", and an empty path plus "a"
        // gives ".a".
        if (parser.getCurrentToken().name().startsWith("FIELD")
                || parser.getCurrentToken().name().startsWith("VALUE")){
            try {
                mapNode.put("name",parser.getValueAsString());
                mapNode.put("title",parser.getValueAsString());
                mapNode.put("xpath",path+"."+parser.getValueAsString());
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
        else if (parser.getCurrentToken().name().startsWith("START_ARRAY")) {
            mapNode.put("name","[");
            mapNode.put("title","[");
        }
        else if (parser.getCurrentToken().name().startsWith("START_OBJECT")){
            mapNode.put("name","{");
            mapNode.put("title","{");
        }
        else if (parser.getCurrentToken().name().startsWith("END_OBJECT")){
            mapNode.put("name","}");
            mapNode.put("title","}");
        }
        else if (parser.getCurrentToken().name().startsWith("END_ARRAY")){
            mapNode.put("name","]");
            mapNode.put("title","]");
        }

        mapNode.put("type","string");
        mapNode.put("level",level);
        return mapNode;
    }

    /*
    * 将Json解析流按层级构造成节点树
    * */
    public static void makeJsonTree(com.fasterxml.jackson.core.JsonParser parser, int level,
                                                  List<Map<String, Object>> list , String path) {
        // Tree walk trace for {"a":1}: a "{" node is added with children, the walk recurses into
        // the field "a" at level 1, and a "}" node is added at level 0. Closing brackets are
        // therefore siblings after the opening node, not its children. The outer loop repeats only
        // while another container starts right after one closes, which happens between elements of
        // an array.
        boolean isEnd = true;
        try {
            while (isEnd){
                if (parser.getCurrentToken() != null){
                    if (parser.getCurrentToken().name().startsWith("START")){
                        // Bracket nodes are stored with an empty path, whatever the current path
                        // is.
                        Map<String, Object> mapNode = storeNode(parser, level, "");
                        List<Map<String, Object>> childrenNodes = new ArrayList<Map<String, Object>>();
                        mapNode.put("children", childrenNodes);
                        list.add(mapNode);

                        parser.nextToken(); //向下走了一格
                        // An empty container such as {} skips recursion, so its node keeps an
                        // empty children list and the END token is handled below.
                        if (parser.getCurrentToken() != null
                                &&!parser.getCurrentToken().name().startsWith("END")){
                            makeJsonTree(parser, level+1, childrenNodes,path);
                        }
                    }
                    int signal = 0;
                    // This loop handles the fields of an object or the scalars of an array at this
                    // level. It stops at the first END token without consuming it, then returns,
                    // so the caller adds the closing bracket node.
                    fieldLoop:
                    while (parser.getCurrentToken() != null && signal == 0
                            && (parser.getCurrentToken().name().equals("FIELD_NAME")
                            || parser.getCurrentToken().name().startsWith("VALUE"))){
                        do {
                            if (signal==0 && parser.getCurrentToken() != null
                                    && parser.getCurrentToken().name().equals("FIELD_NAME")){
                                Map<String, Object> mapNode = storeNode(parser, level, path);
                                list.add(mapNode);
                                parser.nextToken();
                                //里面若是为为FieldName则是对象,则用下面的结构解析,若为值对象则向下走一步
                                if (parser.getCurrentToken().name().startsWith("START")){
                                    List<Map<String, Object>> childrenNodes = new ArrayList<Map<String, Object>>();
                                    mapNode.put("children", childrenNodes);
                                    // A nested object or array under a field is walked one level
                                    // deeper. Its children use the field's xpath as their base
                                    // path.
                                    makeJsonTree(parser, level+1, childrenNodes,(String)mapNode.get("xpath"));
                                }else {
                                    // These puts write back the same values. The net effect is
                                    // that a scalar field keeps only its name node, and its value
                                    // is skipped by the following nextToken.
                                    mapNode.put("name",mapNode.get("name"));
                                    mapNode.put("title",mapNode.get("title"));
                                    parser.nextToken();
                                }
                            }
                            else if (signal==0 && parser.getCurrentToken() != null
                                    && parser.getCurrentToken().name().startsWith("VALUE")){
                                // A scalar inside an array becomes a node named by its value text.
                                // A container starting right after it is attached as that node's
                                // children.
                                Map<String, Object> mapNode = storeNode(parser, level, path);
                                list.add(mapNode);
                                parser.nextToken();
                                if (parser.getCurrentToken().name().startsWith("START")){
                                    List<Map<String, Object>> childrenNodes = new ArrayList<Map<String, Object>>();
                                    mapNode.put("children", childrenNodes);
                                    makeJsonTree(parser, level+1, childrenNodes, (String) mapNode.get("xpath"));
                                }
                            }
                            else {
                                // 既非字段也非值时重新判断外层循环条件
                                continue fieldLoop;
                            }
                        }while (!parser.getCurrentToken().name().startsWith("END"));
                        // The do-while has stopped on an END token, which is left current for the
                        // caller.
                        signal += 1;
                        // 本层字段/值处理完毕后直接返回上一层
                        return;
                    }
                    // A closing bracket at this level becomes its own sibling node, and the parser
                    // moves past it.
                    if (parser.getCurrentToken() != null && parser.getCurrentToken().name().startsWith("END")){
                        Map<String, Object> mapNode = storeNode(parser, level, path);
                        list.add(mapNode);
                        parser.nextToken();
                    }
                }
                //目前的逻辑是若是后面还有一个数组，继续重复进行数编制
                if (parser.getCurrentToken() != null
                        && parser.getCurrentToken().name().startsWith("START")){
                    // Another container starting right after one closed means the next array
                    // element. The last two nodes are deduplicated before that element is walked.
                    delRepeat(list); //进行去重处理
                    isEnd = true;
                }else {
                    isEnd = false;
                }
            }
            // The final pass can drop the last element pair when it matches an earlier node.
            delRepeat(list);//进行去重处理
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Removes the last two nodes when the second-to-last equals an earlier node by map content,
     * children included. Trace for [{"a":1},{"a":2}] at level 1: the list is [{, }, {, }], get(2)
     * equals get(0), so indexOf gives 0 rather than 2, and the last pair is removed. Scalar values
     * are not stored, so the two elements look the same. Lists with fewer than 4 nodes are never
     * changed.
     */
    public static void delRepeat(List<Map<String,Object>> list){
        if (list.size() >= 4){
            Map<String, Object> newNode = list.get(list.size() - 2);
            if (list.indexOf(newNode) != list.size() - 2){
                list.remove(list.size()-1);
                list.remove(list.size()-1);
            }
        }
    }
}

/*
 * Provides shared helpers for turning a web data source into text. They decode a stored JSON
 * parameter list into a name-to-value map, fetch text over HTTP through HttpUtil, and run the
 * source's stored script with the engine from ScriptEngineFactory. Scripts receive the params map,
 * the user name and the password as bindings. validScript runs the script once and reports whether
 * it evaluated without a ScriptException. DataParserFactory creates instances by class name and
 * casts them to this type.
 */
package com.valdarex.tempo.datasource.webmem.parser;

import com.valdarex.tempo.calcite.jdbc.utils.HttpRequestParam;
import com.valdarex.tempo.calcite.jdbc.utils.HttpUtil;
import com.valdarex.tempo.datasource.webmem.model.TempoDataSourceWebMem;
import com.valdarex.tempo.groovy.ScriptEngineFactory;
import com.valdarex.tempo.utils.JSONUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

/**
 * ClassName: DataParser <br/>
 * Description: 数据解析的基础类 <br/>
 */
public class DataParser {

    public Map<String, Object> parse(TempoDataSourceWebMem dataSourceWebMem) {
        return null;
    }

    /**
     * 功能描述: 通过json字符串，解析参数集合,http接口中传递的参数集合
     *
     * @param paramJson
     * @return
     */
    public Map<String, String> getParams(String paramJson) {
        // Null or empty input returns an empty map rather than null.
        Map<String, String> params = new HashMap<String, String>();
        if (paramJson != null && !"".equals(paramJson)) {
            // Expects a JSON array of objects. For example, [{"paramName":"id","paramValue":"7"}]
            // yields {id=7}.
            List<Map<String, Object>> list = (List<Map<String, Object>>) JSONUtils.json2JavaBean(paramJson, List.class);
            for (Map<String, Object> item : list) {
                // String.valueOf turns a missing key into the text "null" instead of skipping the
                // entry, and a later duplicate paramName overwrites the earlier value.
                String paramName = String.valueOf(item.get("paramName"));
                String paramValue = String.valueOf(item.get("paramValue"));
                params.put(paramName, paramValue);
            }
        }
        return params;
    }

    /**
     * 功能描述:java直接获取数据方法，入参转换为请求参数，出参为json字符串，一般解析使用
     *
     * @param uriStr
     * @param params
     * @param httpHeadParams
     * @param httpMethod
     * @param userName
     * @param password
     * @param requestDataType
     * @return
     */
    public String getHttpTextData(String uriStr, Map<String, String> params, Map<String, String> httpHeadParams, String httpMethod, String userName, String password, String requestDataType) throws IOException {
        HttpRequestParam httpRequestParam = new HttpRequestParam();
        httpRequestParam.setUri(uriStr);
        httpRequestParam.setPatameters(params);
        httpRequestParam.setHttpHeadParams(httpHeadParams);
        httpRequestParam.setMethod(httpMethod);
        httpRequestParam.setUserName(userName);
        httpRequestParam.setPassword(password);
        // The charset is fixed to UTF-8 for every request; all other arguments pass through
        // unchanged.
        httpRequestParam.setCharSet("UTF-8");
        httpRequestParam.setRequestDataType(requestDataType);
        // Returns the response text as HttpUtil produces it; an IOException from the call
        // propagates to the caller.
        String strData = HttpUtil.invoke(httpRequestParam);
        return strData;
    }

    /**
     * 功能描述: 执行数据源中的脚本，返回脚本结果字符串
     *
     * @param params
     * @param ds
     * @return
     * @throws ScriptException
     */
    public String getScriptTextData(Map<String, String> params, TempoDataSourceWebMem ds) throws ScriptException {
        ScriptEngine engine = ScriptEngineFactory.getScriptEngine();
        String lg = ds.getExecutescript();
        Bindings bind = engine.createBindings();
        // A null map is replaced by an empty one, so the script always sees a params binding.
        if (params == null) {
            params = new HashMap<String, String>();
        }
        bind.put("params", params);
        // Scripts read the credentials through the variables userName and passWord, spelled
        // exactly that way.
        bind.put("userName", ds.getUserName());
        bind.put("passWord", ds.getUserPass());
        String lgScript = lg;
        // The script's return value is cast to String, so a script returning any other type throws
        // ClassCastException. Evaluation errors surface as ScriptException.
        String strData = (String) engine.eval(lgScript, bind);
        return strData;
    }

    public static void main(String[] args) throws ScriptException {
        ScriptEngineManager factory = new ScriptEngineManager();
        ScriptEngine engine = factory.getEngineByName("groovy");
        String strData = (String) engine.eval("return \"{t:123}\"");


    }

    /**
     * 功能描述:用于检验脚本的准确性
     *
     * @param ds
     * @return
     */
    public Map<String, Object> validScript(TempoDataSourceWebMem ds) {
        Map<String, Object> map = new HashMap<String, Object>();
        boolean flag = true;
        String msg = "";
        String moreInfo = "";
        ScriptEngine engine = ScriptEngineFactory.getScriptEngine();
        String lg = ds.getExecutescript();
        Bindings bind = engine.createBindings();
        // Unlike getScriptTextData, the params here come from decoding the stored JSON through
        // getParams.
        bind.put("params", getParams(ds.getParams()));
        bind.put("userName", ds.getUserName());
        bind.put("passWord", ds.getUserPass());
        String lgScript = lg;
        try {
            // The script runs in full, side effects included. Its return value is discarded; only
            // whether it evaluates is checked.
            engine.eval(lgScript, bind);
        } catch (ScriptException e) {
            e.printStackTrace();
            flag = false;
            msg = "脚本解析错误";
            moreInfo = e.getMessage();
        }
        // Callers read three keys: flag, msg and moreInfo. msg and moreInfo are empty strings when
        // flag is true.
        map.put("flag", flag);
        map.put("msg", msg);
        map.put("moreInfo", moreInfo);
        return map;
    }
}

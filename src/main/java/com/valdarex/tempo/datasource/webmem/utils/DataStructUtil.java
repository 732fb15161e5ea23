/*
 * Converts the in-memory web data sources into Calcite JDBC model objects. It builds a
 * DataStructsBundle named "WEBAPI" that holds one DataStructModel per source, and a SqlModel that
 * carries each source's query parameters and HTTP headers. Every bundle builder delegates to
 * createDataStructModel, which copies the source's fields and turns its JSON mapping string into
 * columns through createDataStructColumn. Table names are the source code upper-cased in both the
 * models and the SqlModel keys, so parameters line up with their table. Sources are read from
 * WebMemContainerUtil.getAll() afresh on each call.
 */
package com.valdarex.tempo.datasource.webmem.utils;

import com.valdarex.tempo.calcite.jdbc.model.DataStructColumn;
import com.valdarex.tempo.calcite.jdbc.model.DataStructModel;
import com.valdarex.tempo.calcite.jdbc.model.DataStructsBundle;
import com.valdarex.tempo.calcite.jdbc.model.SqlModel;
import com.valdarex.tempo.datasource.webmem.container.WebMemContainerUtil;
import com.valdarex.tempo.datasource.webmem.model.TempoDataSourceWebMem;
import com.valdarex.tempo.datasource.webmem.service.IWebMemService;
import com.valdarex.tempo.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("dataStructUtilBean")
public class DataStructUtil{

	@Autowired
	private IWebMemService webMemService;

    /**
     * 根据WebMemContainerUtil中的所有数据源创建包含对应DataStructModel的DataStructsBundle
     *
     * @return
     */
    public DataStructsBundle createDataStructsBundle(){
        DataStructsBundle dataStructsBundle = new DataStructsBundle();
        List<TempoDataSourceWebMem> dataSourceWebMems = WebMemContainerUtil.getAll();
        for (TempoDataSourceWebMem dataSourceWebMem : dataSourceWebMems) {
            // An invalid source is left out, so the other sources stay usable.
            try {
                dataStructsBundle.addModel(createDataStructModel(dataSourceWebMem));
            } catch (IllegalStateException e) {
                continue;
            }
        }
        dataStructsBundle.setName("WEBAPI");
        return dataStructsBundle;
    }

    /**
     * 根据WebMemContainerUtil创建包含某个固定DataStructModel的DataStructsBundle
     *
     * @param tableName 某个表名
     * @return
     */
    public DataStructsBundle createDataStructsBundle(String tableName){
        DataStructsBundle dataStructsBundle = new DataStructsBundle();
        List<TempoDataSourceWebMem> dataSourceWebMems = WebMemContainerUtil.getAll();
        for (TempoDataSourceWebMem dataSourceWebMem : dataSourceWebMems) {
            // Matching ignores case, so "orders" selects a source coded "ORDERS". No match gives a
            // bundle with no models, and several matches add each one. Unlike the no-argument
            // overload, an invalid matching source throws IllegalStateException to the caller.
            if (dataSourceWebMem.getCode().equalsIgnoreCase(tableName)) {
                DataStructModel dataStructModel = createDataStructModel(dataSourceWebMem);
                dataStructsBundle.addModel(dataStructModel);
            }
        }
        dataStructsBundle.setName("WEBAPI");
        return dataStructsBundle;
    }

    /**
     * 根据WebMemContainerUtil创建包含HttpParameter对象的SqlModel
     *
     * @return
     */
    public SqlModel createSqlModel(){
        SqlModel sqlModel = new SqlModel();
        List<TempoDataSourceWebMem> dataSourceWebMems = WebMemContainerUtil.getAll();
        //从中解析出httpParameter相关的参数,并记录到sqlModel中
        for (TempoDataSourceWebMem dataSourceWebMem : dataSourceWebMems) {
            //要创建为表名,表明必须要能和DataStructModel的表名对应上才行
            String params = dataSourceWebMem.getParams();
            String headers = dataSourceWebMem.getHeaders();
            // This is upper-cased the same way as the model name in createDataStructModel, so a
            // source coded "orders" stores its entries under "ORDERS", matching table ORDERS.
            String code = dataSourceWebMem.getCode().toUpperCase();
            List<Map<String, Object>> paramList = deserParams(params);
            if (paramList != null) {
                for (Map<String, Object> item : paramList) {
                    // String.valueOf turns a missing key into the text "null", so an entry
                    // {"paramName":"page"} with no paramValue adds the value "null" rather than
                    // being skipped.
                    String paramName = String.valueOf(item.get("paramName"));
                    String paramValue = String.valueOf(item.get("paramValue"));
                    sqlModel.addParam(code, paramName, paramValue);
                }
            }
            // Headers use the same JSON shape as params, with paramName and paramValue keys, but
            // go to the HTTP header list of the same table.
            List<Map<String, Object>> headerList = deserParams(headers);
            if (headerList != null) {
                for (Map<String, Object> item : headerList) {
                    String paramName = String.valueOf(item.get("paramName"));
                    String paramValue = String.valueOf(item.get("paramValue"));
                    sqlModel.addHttpHeadParam(code, paramName, paramValue);
                }
            }
        }
        return sqlModel;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private List<Map<String, Object>> deserParams(String params){
        // Null or empty text yields null, which the callers treat as nothing to add.
        if (params == null || "".equals(params))
            return null;
        // The cast is unchecked, so array elements that are not JSON objects fail only later, with
        // a ClassCastException in the caller's loop.
        List<Map<String, Object>> result = (List<Map<String, Object>>) JSONUtils.json2JavaBean(params, List.class);
        return result;
    }

    /**
     * 创建包含DataStructModel对象的DataStructsBundle
     *
     * @param dataSourceWebMems 代表新的WebSource
     * @return
     */
    public DataStructsBundle createDataStructsBundle(List<TempoDataSourceWebMem> dataSourceWebMems){
        DataStructsBundle dataStructsBundle = new DataStructsBundle();
        // Nothing is caught here, so one invalid source aborts the whole bundle with
        // IllegalStateException, unlike the no-argument overload.
        for (TempoDataSourceWebMem dataSourceWebMem : dataSourceWebMems) {
            DataStructModel dataStructModel = createDataStructModel(dataSourceWebMem);
            dataStructsBundle.addModel(dataStructModel);
        }
        dataStructsBundle.setName("WEBAPI");
        return dataStructsBundle;
    }

    /**
     * 根据dataSourceWebMem创建DataStructModel对象
     *
     * @param dataSourceWebMem
     * @return
     */
    public DataStructModel createDataStructModel(TempoDataSourceWebMem dataSourceWebMem){
        DataStructModel dataStructModel = new DataStructModel();
        // Any exception below, such as a null code, dataType or requestType, or a malformed
        // mapping, stops filling at that point. It is printed and rethrown, so no partly filled
        // model is returned.
        try {
            dataStructModel.setName(dataSourceWebMem.getCode().toUpperCase());
            dataStructModel.setStructType(dataSourceWebMem.getDataType().toLowerCase());
            dataStructModel.setDataSourceURI(dataSourceWebMem.getUrl());
            dataStructModel.setHttpMethod(dataSourceWebMem.getRequestType().toLowerCase());
            dataStructModel.setTitle(dataSourceWebMem.getName());

            // 设置CSV字符编码和是否包含表头两个属性值到DataStructModel对象中
            dataStructModel.setCharSet(dataSourceWebMem.getCsvCharSet());
            String csvContainsHead = dataSourceWebMem.getCsvContainsHead();
            // Only the exact string "1" marks the first CSV row as a header, so null, "0", "true"
            // or " 1" all give false.
            boolean isContainsHead = "1".equals(csvContainsHead) ? true : false;
            dataStructModel.setCsvHeadIsFirst(isContainsHead);
            // 结束
            // 获取JSON类型的数据集的映射配置信息
            String mappingStr = dataSourceWebMem.getMappings();
            // Expects a JSON array of objects with name, xpath, type and title keys, which
            // createDataStructColumn reads.
            List<Map<String, Object>> mappings =
                    (List<Map<String, Object>>) JSONUtils.json2JavaBean(mappingStr, List.class);
            List<DataStructColumn> dataStructColumns = createDataStructColumn(mappings);
            dataStructModel.setColumns(dataStructColumns);
            //设置selecttype和requestDataType两个字段
            dataStructModel.setSelecttype(dataSourceWebMem.getSelecttype());
            dataStructModel.setRequestDataType(dataSourceWebMem.getRequestDataType());
            // Script, login user and password are copied only when selecttype is non-null and not
            // exactly "http". The comparison is case-sensitive, so "HTTP" still copies them, while
            // null or "http" leaves them unset.
            if (dataSourceWebMem.getSelecttype() != null && !dataSourceWebMem.getSelecttype().equals("http")) {
                dataStructModel.setExecutescript(dataSourceWebMem.getExecutescript());
                //设置登录用户名
                dataStructModel.setLoginUsername(dataSourceWebMem.getUserName());
                //设置登录密码
                dataStructModel.setLoginPassword(dataSourceWebMem.getUserPass());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The message carries the source code so the failing source can be found, and the
            // original exception is kept as the cause. A null code reads as "Invalid web data
            // source: null".
            throw new IllegalStateException("Invalid web data source: " + dataSourceWebMem.getCode(), e);
        }


        return dataStructModel;
    }

    /**
     * 将mappings中的字段信息转换为DataStructColumn对象,并包含在返回的List<DataStructColumn>对象中
     *
     * @param mappings webmem的column的mapping配置信息,format为List<Map>格式
     * @return
     */
    private static List<DataStructColumn> createDataStructColumn(List<Map<String, Object>> mappings){
        List<DataStructColumn> dataStructColumns = new ArrayList<DataStructColumn>();
        DataStructColumn dataStructColumn = null;
        // A null mappings list throws here. createDataStructModel catches and rethrows it, so no
        // model without columns is returned.
        for (Map<String, Object> item : mappings) {
            // These are casts rather than conversions, so a non-string value such as a numeric
            // type throws ClassCastException, which createDataStructModel wraps. Missing keys just
            // leave the column field null.
            String name = (String) item.get("name");
            String xpath = (String) item.get("xpath");
            String type = (String) item.get("type");
            String label = (String) item.get("title");
            dataStructColumn = new DataStructColumn();
            dataStructColumn.setDesc(label);
            dataStructColumn.setPathExpr(xpath);
            dataStructColumn.setName(name);
            dataStructColumn.setType(type);
            //将列类型为datetime的列类型设置为date并将格式设置为yyyy-MM-dd HH:mm:ss
            if ("datetime".equalsIgnoreCase(type)) {
                dataStructColumn.setType("date");
                //设置时间的格式为yyyy-MM-dd HH:mm:ss
                dataStructColumn.setFormat("yyyy-MM-dd HH:mm:ss");
            }
            // Columns keep the order of the mapping array, and a new instance is created on each
            // pass, so no two entries share an object.
            dataStructColumns.add(dataStructColumn);
        }
        return dataStructColumns;
    }
}

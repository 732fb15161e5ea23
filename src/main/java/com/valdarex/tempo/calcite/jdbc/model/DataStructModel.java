package com.valdarex.tempo.calcite.jdbc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Tempo 数据流模型模型.
 * <p>
 * 这个类对应了元模型的json模型文件. 定义了基本的字段结构,DataStructModel包含了Column列表
 * {@link com.valdarex.tempo.calcite.jdbc.model.DataStructColumn}.
 * <p>
 * 使用{@link com.valdarex.tempo.calcite.jdbc.model.DataStructsBundleUtil} 进行对json的序列化或者 反序列化
 * <p>
 * 
 * 
 *         <p>
 *         这个类只支持简单的属性查询
 * 
 *         <pre>
 * {  
  "name": "PER_DATA",  
 "title": "人员", 
 "selecttype": "http",  
 "account": {  
     "loginUserName": "sampleuser",  
     "loginPassword": "PASSWORD_PLACEHOLDER"  
 },  
 "dataSourceURI": "./user/sample/pererorfile.xml",  
 "HttpMethod": "get",  
 "ScriptExcute": "man/ppla/pp.lua",  
 "structType": "xml"， 
 "requestCharset":"gbk", 
 "requestDataType": "application/json",
 "columns": [ {  
         "name": "pererno",  
         "type": "string",  
         "desc": "人员编号",  
         "pathExpr": "/pererno/text()"  
     }, {  
         "name": "name",  
         "type": "string",  
         "desc": "材料编码",  
         "pathExpr": "/name"  
     }  
 ]
}  
 *        </pre>
 * 
 * @see com.valdarex.tempo.calcite.jdbc.model.DataStructColumn
 */
public class DataStructModel {
	/**
	 * Allowed structType values, compared case-sensitively in setStructType.
	 */
	public static final String TYPE_XML = "xml";
	public static final String TYPE_JSON = "json";
	public static final String TYPE_CSV = "csv";
	/**
	 * Allowed httpMethod values, also case-sensitive, so "GET" is rejected.
	 */
	public static final String HTTP_METHOD_GET = "get";
	public static final String HTTP_METHOD_POST = "post";
	/**
	 * Select types have no check; setSelecttype stores any string.
	 */
	public static final String SELECT_TYPE_HTTP = "http";
	public static final String SELECT_TYPE_SCRIPT = "script";
	/**
	 * Default for both login name and password, marking a source that needs no user rights.
	 */
	public static final String TEMPO_NONE_USER_SIGN = "TEMPO_NONE_USER";

	String name;
	String title;
	String dataSourceURI;
	/**
	 * 目前的取值为 "http" or "script"
	 */
	String selecttype = SELECT_TYPE_HTTP;
	/**
	 * 执行 script 脚本的路径.
	 */
	String executescript;
	/**
	 * http 访问 WebService 的登录账号. 此值为none. 即为 TEMPO_NONE_USER，标志为 无需用户权限
	 */
	String loginUsername = TEMPO_NONE_USER_SIGN;
	/**
	 * http 访问 WebService 的登录密码
	 */
	String loginPassword = TEMPO_NONE_USER_SIGN;
	String httpMethod = HTTP_METHOD_GET;
	/**
	 * 取值为 xml,csv,json
	 */
	String structType;
	boolean csvHeadIsFirst = true;
	String charSet = "utf-8";
	String requestDataType;

	/**
	 * Starts as an empty list so addColumn works without setColumns. setColumns keeps the caller's
	 * list itself, and later addColumn calls write into that list.
	 */
	private List<DataStructColumn> columns = new ArrayList<DataStructColumn>();

	public String getStructType() {
		return structType;
	}

	/**
	 * 
	 * @param structType
	 *            后台解析的数据类型， 只支持 xml csv json
	 * @throws Exception
	 */
	public void setStructType(String structType) throws Exception {
		// A null argument throws NullPointerException here, not the exception with this message.
		if (!structType.equals(TYPE_XML) && !structType.equals(TYPE_CSV)
				&& !structType.equals(TYPE_JSON)) {
			throw new Exception(
					"structType must be \"xml\" or \"csv\" or \"json\"");
		}
		this.structType = structType;
	}

	public void setColumns(List<DataStructColumn> columns) {
		this.columns = columns;
	}

	public void addColumn(DataStructColumn column) {
		columns.add(column);
	}

	public List<DataStructColumn> getColumns() {
		return columns;
	}
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDataSourceURI() {
		return dataSourceURI;
	}

	public void setDataSourceURI(String dataSourceURI) {
		this.dataSourceURI = dataSourceURI;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	/**
	 * Same rule as setStructType: only exact lowercase "get" or "post" pass, and null throws
	 * NullPointerException.
	 */
	public void setHttpMethod(String httpMethod) throws Exception {
		if (!httpMethod.equals(HTTP_METHOD_GET)
				&& !httpMethod.equals(HTTP_METHOD_POST)) {
			throw new Exception(
					"Illegal httpMethod value,must be \"get  \" or  \"post \"");
		}
		this.httpMethod = httpMethod;
	}

	public String getSelecttype() {
		return selecttype;
	}

	public void setSelecttype(String selecttype) {
		this.selecttype = selecttype;
	}

	public String getExecutescript() {
		return executescript;
	}

	public void setExecutescript(String executescript) {
		this.executescript = executescript;
	}

	public String getLoginUsername() {
		return loginUsername;
	}

	public void setLoginUsername(String loginUsername) {
		this.loginUsername = loginUsername;
	}

	public String getLoginPassword() {
		return loginPassword;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}

	public boolean isCsvHeadIsFirst() {
		return csvHeadIsFirst;
	}

	public void setCsvHeadIsFirst(boolean csvHeadIsFirst) {
		this.csvHeadIsFirst = csvHeadIsFirst;
	}

	public String getCharSet() {
		return charSet;
	}

	public void setCharSet(String charSet) {
		this.charSet = charSet;
	}

	public String getRequestDataType() {
		return requestDataType;
	}

	public void setRequestDataType(String requestDataType) {
		this.requestDataType = requestDataType;
	}
}

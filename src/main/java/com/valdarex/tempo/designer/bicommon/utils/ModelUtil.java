package com.valdarex.tempo.designer.bicommon.utils;

import com.valdarex.tempo.datasource.model.DataSourceModel;
import com.valdarex.tempo.datasource.plugin.sqldataset.util.SQLSetUtil;
import com.valdarex.tempo.designer.bicommon.parameter.cache.ParamSetCache;
import com.valdarex.tempo.designer.bicommon.parameter.model.ParamInfo;
import com.valdarex.tempo.designer.bicommon.parameter.model.ParamSet;
import com.valdarex.tempo.designer.bicommon.parameter.model.SearchParam;
import com.valdarex.tempo.designer.bicommon.parameter.util.ParamUtil;
import com.valdarex.tempo.oda.ODAException;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 把模型生成的 SQL 编译为可执行的 SQL: 场景参数 @param[code] 换为取值, [名称] 换为数据源上同名的 SQL 数据集.
 */
public class ModelUtil {

	private static final Pattern PARAM = Pattern.compile("@param\\[([a-zA-Z0-9_]+)\\]");

	/** 参数取默认值 */
	public static String compile(String sql, String appId, DataSourceModel ds) throws ODAException {
		return compile(sql, appId, null, ds);
	}

	/** 参数取 paramSet 中的值, 没有取值时取默认值 */
	public static String compile(String sql, String appId, ParamSet paramSet, DataSourceModel ds) throws ODAException {
		if (sql == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		Matcher m = PARAM.matcher(sql);
		Map<String, String> values = paramValues(sql, appId, paramSet);
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(values.get(m.group(1))));
		}
		m.appendTail(sb);
		return compileRule(sb.toString(), appId, ds);
	}

	/** 只换 SQL 数据集, 参数留在 SQL 中(发布时改写表的 SQL) */
	public static String compileRule(String sql, String appId, DataSourceModel ds) throws ODAException {
		return sql == null ? null : SQLSetUtil.compile(sql, ds);
	}

	/**
	 * SQL 中引用的参数的 SQL 写法(编码到取值; 不是 number 类型的取值是带引号的字符串常量).
	 */
	public static Map<String, String> paramValues(String sql, String appId, ParamSet paramSet) throws ODAException {
		Map<String, String> values = new LinkedHashMap<String, String>();
		Matcher m = PARAM.matcher(sql == null ? "" : sql);
		if (!m.find()) {
			return values;
		}
		Map<String, ParamInfo> params = new HashMap<String, ParamInfo>();
		for (ParamInfo p : ParamSetCache.getParamSet(appId)) {
			params.put(p.getCode(), p);
		}
		Map<String, String> search = new HashMap<String, String>();
		if (paramSet != null && paramSet.getSearch() != null) {
			for (SearchParam s : paramSet.getSearch()) {
				search.put(s.getKey(), s.getValue());
			}
		}
		do {
			String code = m.group(1);
			ParamInfo param = params.get(code);
			if (param == null) {
				throw new ODAException("param [" + code + "] is not find!");
			}
			String value = search.get(code);
			if (value == null) {
				value = ParamUtil.prepareDateValue(param.getValue(), param, null, null, null, appId);
			}
			if (!"number".equals(param.getDataType())) {
				value = value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
			} else if (value == null || value.trim().isEmpty()) {
				value = "NULL";
			} else {
				value = value.trim();
				try {
					new BigDecimal(value);
				} catch (NumberFormatException e) {
					throw new ODAException("param [" + code + "] is not a number!");
				}
			}
			values.put(code, value);
		} while (m.find());
		return values;
	}
}

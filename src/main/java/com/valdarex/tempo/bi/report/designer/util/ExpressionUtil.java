/*
 * Rewrites a report expression string into the form the evaluator reads. dealExpression first
 * swaps each @param[code] placeholder for a value. If a data source code is known, it then
 * prefixes table titles with T<name>T. and renames log10( to logten(. dealHuanbi, dealTongbi and
 * dealLeijia are called on their own; they expand MOM(...), YOY(...) and CUMSUM(...) calls into
 * inline syntax built on offset references such as x[a:-1]. All methods are static and stateless,
 * and each returns a new string rather than changing any argument.
 */
package com.valdarex.tempo.bi.report.designer.util;

import com.valdarex.tempo.designer.bicommon.dataset.model.ChartParams;
import com.valdarex.tempo.designer.bicommon.datasource.model.DataTable;
import com.valdarex.tempo.designer.bicommon.parameter.cache.ParamSetCache;
import com.valdarex.tempo.designer.bicommon.parameter.model.ParamInfo;
import com.valdarex.tempo.designer.bicommon.parameter.model.ParamSet;
import com.valdarex.tempo.designer.bicommon.parameter.model.SearchParam;
import com.valdarex.tempo.designer.bicommon.parameter.util.ParamUtil;
import com.valdarex.tempo.designer.bicommon.utils.DSUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionUtil {


    /**
     * The params map must hold a ChartParams under "chartParams", or the dereference below fails.
     * The data source code is taken from the map first, then from the chart's data source model.
     * When neither yields a code, only parameter substitution is done and table and function names
     * stay as written.
     */
    public static String dealExpression(String expression, Map<String, Object> params) {
        ChartParams chartParams = (ChartParams) params.get("chartParams");
        String dataSourceCode = (String) params.get("dataSourceCode");

        ParamSet paramSet = chartParams.getParamset();
        String appId = chartParams.getAppId();
        expression = dealParam(expression, appId, paramSet);
        if (dataSourceCode == null && chartParams.getDataSourceModel() != null) {
            dataSourceCode = chartParams.getDataSourceModel().getCode();
        }
        if (dataSourceCode == null) {
            return expression;
        }
        expression = dealTableName(expression, dataSourceCode, chartParams);
        expression = dealFunctionName(expression);
        return expression;
    }

    private static String dealTableName(String expression, String dataSourceCode, ChartParams chartParams) {
        // Table metadata is looked up per chart status, app and data source; a null map leaves the
        // expression unchanged. For each table, "title." becomes "T" + name + "T.", so a table
        // titled Sales named sales_tbl turns "Sales.amount" into "Tsales_tblT.amount".
        Map<String, DataTable> tables = DSUtil.getTables(chartParams.getStatus(), chartParams.getAppId(), dataSourceCode);
        if (tables == null) {
            return expression;
        }
        Iterator<Entry<String, DataTable>> iterator = tables.entrySet().iterator();
        while (iterator.hasNext()) {
            Entry<String, DataTable> c = iterator.next();
            DataTable dataTable = c.getValue();
            String title = dataTable.getTitle() + ".";
            String name = "T" + dataTable.getName() + "T.";
            if (expression.contains(title)) {
                // replaceAll reads the title as a regex, so the whole title is quoted to match
                // literally.
                title = Pattern.quote(title);
                expression = expression.replaceAll(title, name);
            }
        }
        return expression;
    }

    private static String dealFunctionName(String expression) {
        /**
         * 函数名改变
         */
        Pattern pattern = Pattern.compile("log10\\(", Pattern.CASE_INSENSITIVE);
        // The matcher walks the original string, so reassigning expression inside the loop does
        // not disturb the search. Each found spelling, such as "LOG10(", has its parenthesis
        // escaped so replaceAll treats it as a regex literal; every copy of that exact spelling is
        // replaced at once. For example, "Log10(x)+LOG10(y)" becomes "logten(x)+logten(y)" after
        // two finds.
        Matcher matcher = pattern.matcher(expression);
        while (matcher.find()) {
            String target = matcher.group(0);
            target = target.replaceAll("\\(", "\\\\(");
            expression = expression.replaceAll(target, "logten(");
        }
        return expression;
    }

    private static String dealParam(String expression, String appId, ParamSet paramSet) {
        // Parameter definitions come from the per-app cache; when there are none, placeholders are
        // left in place untouched.
        List<ParamInfo> paramInfos = ParamSetCache.getParamSet(appId);
        if (paramInfos == null || paramInfos.size() <= 0) {
            return expression;
        }
        Map<String, ParamInfo> mapping = mappingParam(paramInfos);
        Map<String, String> paramSetMapping = mappingParamSet(paramSet);

        // Codes may contain only ASCII letters, digits and underscore, so a placeholder such as
        // @param[my-code] is not matched and is left in the text.
        Pattern pattern = Pattern.compile("\\@param\\[([a-zA-Z0-9_]+)\\]");
        Matcher matcher = pattern.matcher(expression);
        while (matcher.find()) {
            String target = matcher.group(0);
            String paramCode = target.replace("@param[", "").replace("]", "");
            String targetValue = null;
            ParamInfo currentParamInfo = mapping.get(paramCode);
            if (currentParamInfo == null) {
                // An unknown code stops the whole rewrite instead of leaving the placeholder in
                // place.
                throw new RuntimeException("param [" + paramCode + "] is not find!");
            }
            // A value from the chart's search parameters wins; otherwise the parameter's own value
            // is passed through ParamUtil.prepareDateValue. Any type other than "number" is
            // quoted, so the search value East becomes 'East', while a number 10 stays 10.
            if (paramSetMapping.get(paramCode) == null) {
                String value = currentParamInfo.getValue();
                //获取系统时间参数返回范围值
                targetValue = ParamUtil.prepareDateValue(value, currentParamInfo, null, null, null, appId);
                if (!"number".equals(currentParamInfo.getDataType())) {
                    targetValue = quoteLiteral(targetValue);
                }
            } else {
                targetValue = paramSetMapping.get(paramCode);
                if (!"number".equals(currentParamInfo.getDataType())) {
                    targetValue = quoteLiteral(targetValue);
                }
            }
            // String.replace is literal and replaces every copy of this placeholder at once, so
            // later finds of the same code only repeat the same replacement.
            expression = expression.replace(target, targetValue);
        }
        return expression;
    }

    /**
     * 处理环比函数
     *
     * @param expression
     * @return
     */
    public static String dealHuanbi(String expression) throws Exception {
        // Arguments may use only letters, digits, comma, slash, minus and apostrophe, so a call
        // containing spaces or dots is not matched. Exactly three arguments are required, and the
        // third, with its quotes stripped, must be - or /. MOM(d,sales,'/') becomes "sales /
        // sales[d:-1]".
        Pattern pattern = Pattern.compile("(?i)MOM\\(([a-zA-Z0-9,\\/\\-\\']+)\\)");
        Matcher matcher = pattern.matcher(expression);
        while (matcher.find()) {
            String target = matcher.group(0);
            String argString = matcher.group(1);
            String[] args = argString.split(",");
            if (args.length != 3) {
                throw new RuntimeException(
                        "IExpression parse error:Number of Parameter is Illegal, the current is [" + args.length
                                + "],and it must be[3].");
            }
            String arg1 = args[0].trim();
            String arg2 = args[1].trim();
            String arg3 = args[2].trim().replaceAll("'", "");
            if (!"-".equals(arg3) && !"/".equals(arg3)) {
                throw new RuntimeException("环比函数：非法的运算符");
            }
            String expr = arg2 + " " + arg3 + " " + arg2 + "[" + arg1 + ":-1]";
            expression = expression.replace(target, expr);
        }
        return expression;
    }

    /**
     * 处理同比函数
     *
     * @param expression
     * @return
     */
    public static String dealTongbi(String expression) throws Exception {
        // It works like dealHuanbi, with a fourth argument for the operator; the second argument
        // adds a filter block. YOY(d,y,sales,'-') becomes "sales - sales[d:-1]{y ==$y}".
        Pattern pattern = Pattern.compile("(?i)YOY\\(([a-zA-Z0-9,\\/\\-\\']+)\\)");
        Matcher matcher = pattern.matcher(expression);
        while (matcher.find()) {
            String target = matcher.group(0);
            String argString = matcher.group(1);
            String[] args = argString.split(",");
            if (args.length != 4) {
                throw new RuntimeException(
                        "IExpression parse error:Number of Parameter is Illegal, the current is [" + args.length
                                + "],and it must be[4].");
            }
            String arg1 = args[0].trim();
            String arg2 = args[1].trim();
            String arg3 = args[2].trim();
            String arg4 = args[3].trim().replaceAll("'", "");
            if (!"-".equals(arg4) && !"/".equals(arg4)) {
                throw new RuntimeException("环比函数：非法的运算符");
            }
            String expr = arg3 + " " + arg4 + " " + arg3 + "[" + arg1 + ":-1]{" + arg2 + " ==$" + arg2 + "}";
            expression = expression.replace(target, expr);
        }
        return expression;
    }

    /**
     * 处理累加函数
     *
     * @param expression
     * @return
     */
    public static String dealLeijia(String expression) throws Exception {
        // Only letters, digits and commas are accepted inside the call, so no operator or quote
        // can appear. CUMSUM(r,v,c) expands to "if(&r==1){ return v; }else{ v + c[r:-1]}": the
        // first position returns v, and each later one adds the previous value of c.
        Pattern pattern = Pattern.compile("(?i)CUMSUM\\(([a-zA-Z0-9,]+)\\)");
        Matcher matcher = pattern.matcher(expression);
        while (matcher.find()) {
            String target = matcher.group(0);
            String argString = matcher.group(1);
            String[] args = argString.split(",");
            if (args.length != 3) {
                throw new RuntimeException(
                        "IExpression parse error:Number of Parameter is Illegal, the current is [" + args.length
                                + "],and it must be[3].");
            }
            String arg1 = args[0].trim();
            String arg2 = args[1].trim();
            String arg3 = args[2].trim();

            String expr = "if(&" + arg1 + "==1){ return " + arg2 + "; }else{ " + arg2 + " + " + arg3 + "[" + arg1
                    + ":-1]}";
            expression = expression.replace(target, expr);
        }
        return expression;
    }

    /**
     * Embedded single quotes are doubled before wrapping, so it's becomes 'it''s'.
     */
    private static String quoteLiteral(String value) {
        if (value == null) {
            return "'" + value + "'";
        }
        return "'" + value.replace("'", "''") + "'";
    }

    private static Map<String, String> mappingParamSet(ParamSet paramSet) {
        // A null, missing or empty search list yields an empty map, so every parameter then falls
        // back to its own value. With duplicate keys, the last entry wins.
        Map<String, String> map = new HashMap<String, String>();
        if (paramSet == null || paramSet.getSearch() == null || paramSet.getSearch().size() == 0) {
            return map;
        }
        List<SearchParam> searchParams = paramSet.getSearch();
        for (SearchParam searchParam : searchParams) {
            map.put(searchParam.getKey(), searchParam.getValue());
        }
        return map;
    }

    private static Map<String, ParamInfo> mappingParam(List<ParamInfo> paramInfos) {
        // Keyed by parameter code; with duplicate codes, the later entry overwrites the earlier
        // one.
        Map<String, ParamInfo> map = new HashMap<String, ParamInfo>();
        for (ParamInfo param : paramInfos) {
            map.put(param.getCode(), param);
        }
        return map;
    }

}

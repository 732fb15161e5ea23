package com.valdarex.tempo.sql.gerator.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.model.core.Expression;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 把列表达式语句翻译为 SQL: 读出语句中的函数调用(名称后紧跟括号), 由 visitor 按数据库改写,
 * 其余部分(列名、运算符、关键字、字符串、带引号的名称)原样保留. visitor 不改写的函数连同其原有空白原样输出.
 */
public class StatementAdapter {

    private static final int TOP = 0;
    private static final int GROUP = 1;
    private static final int ARG = 2;

    /**
     * 表达式转换为 SQL, 语句为 null 时返回 null.
     *
     * @param expr 表达式
     * @param visitor 数据库的改写规则
     * @param factory 调用的工厂, visitor 没有数据库类型时取它的类型
     */
    public static String statmentToSQL(Expression expr, StatementVisitorBase visitor, IFactoryBase factory)
            throws SqlGeneratorException {
        if (expr == null || expr.getStatment() == null) {
            return null;
        }
        visitor.setFactory(factory);
        return new Parser(expr.getStatment(), visitor).parse();
    }

    /**
     * 读取函数调用语句 name(a,b,...) 的参数(已去掉首尾空白); 语句不是对 name 的单个调用时返回 null.
     */
    public static List<String> functionArgs(String statement, String name) throws SqlGeneratorException {
        final List<List<String>> calls = new ArrayList<List<String>>();
        final String mark = "\u0000";
        StatementVisitorBase recorder = new StatementVisitorBase() {
            @Override
            public String visitFunction(String fn, List<String> args) {
                if (fn.equalsIgnoreCase(name)) {
                    calls.add(args);
                    return mark;
                }
                return null;
            }
        };
        String trimmed = statement == null ? "" : statement.trim();
        String rendered = new Parser(trimmed, recorder).parse();
        if (calls.size() != 1 || !mark.equals(rendered) || !StringUtils.startsWithIgnoreCase(trimmed, name)
                || !trimmed.substring(name.length()).trim().startsWith("(") || !trimmed.endsWith(")")) {
            return null;
        }
        return calls.get(0);
    }

    private static final class Parser {
        private final String s;
        private final StatementVisitorBase visitor;
        private int pos;

        Parser(String s, StatementVisitorBase visitor) {
            this.s = s;
            this.visitor = visitor;
        }

        String parse() throws SqlGeneratorException {
            return seq(TOP);
        }

        private String seq(int mode) throws SqlGeneratorException {
            StringBuilder sb = new StringBuilder();
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (c == '\'' || c == '"' || c == '`') {
                    sb.append(quoted(c));
                } else if (c == '[') {
                    sb.append(quoted(']'));
                } else if (c == '(') {
                    pos++;
                    String inner = seq(GROUP);
                    pos++;
                    sb.append('(').append(inner).append(')');
                } else if (c == ')') {
                    if (mode == TOP) {
                        throw error("多余的右括号");
                    }
                    return sb.toString();
                } else if (c == ',' && mode == ARG) {
                    return sb.toString();
                } else if (Character.isLetter(c) || c == '_') {
                    sb.append(nameOrCall());
                } else if (Character.isDigit(c)) {
                    int start = pos;
                    while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '.')) {
                        pos++;
                    }
                    sb.append(s, start, pos);
                } else {
                    sb.append(c);
                    pos++;
                }
            }
            if (mode != TOP) {
                throw error("缺少右括号");
            }
            return sb.toString();
        }

        private String nameOrCall() throws SqlGeneratorException {
            int start = pos;
            while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_'
                    || s.charAt(pos) == '$' || s.charAt(pos) == '.')) {
                pos++;
            }
            String name = s.substring(start, pos);
            int afterName = pos;
            while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
                pos++;
            }
            if (pos >= s.length() || s.charAt(pos) != '(') {
                pos = afterName;
                return name;
            }
            String gap = s.substring(afterName, pos);
            pos++;
            List<String> raw = new ArrayList<String>();
            while (true) {
                raw.add(seq(ARG));
                char end = s.charAt(pos++);
                if (end == ')') {
                    break;
                }
            }
            List<String> args = new ArrayList<String>();
            for (String a : raw) {
                args.add(a.trim());
            }
            if (args.size() == 1 && args.get(0).isEmpty()) {
                args.clear();
            }
            String sql = visitor.visitFunction(name, args);
            return sql != null ? sql : name + gap + "(" + StringUtils.join(raw, ",") + ")";
        }

        private String quoted(char close) throws SqlGeneratorException {
            int start = pos++;
            while (pos < s.length()) {
                if (s.charAt(pos) == close) {
                    // 引号字符写两次表示字符本身
                    if (close != ']' && pos + 1 < s.length() && s.charAt(pos + 1) == close) {
                        pos += 2;
                        continue;
                    }
                    pos++;
                    return s.substring(start, pos);
                }
                pos++;
            }
            throw error("引号没有结束");
        }

        private SqlGeneratorException error(String reason) {
            String column = visitor.getContextColumn() == null ? "" : "列[" + visitor.getContextColumn().getName() + "]";
            return new SqlGeneratorException(column + "表达式语句错误(" + reason + "): " + s);
        }
    }
}

package com.valdarex.tempo.sql.gerator.factory;

import com.valdarex.tempo.sql.gerator.exception.SqlGeneratorException;
import com.valdarex.tempo.sql.model.core.Column;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;

/**
 * 列表达式语言到各数据库 SQL 的改写规则, 由 StatementAdapter 对语句中的每个函数调用调用 visitFunction.
 * <p>
 * 表达式语言是 SQL 表达式: 列名、常量、运算符、CASE、IN、"x desc" 等原样进入 SQL; 聚合函数 sum、avg、count、
 * count(distinct x)、max、min 各数据库相同. 以下函数按数据库改写:
 * <ul>
 * <li>to_char(x, 'fmt'): 日期格式化. fmt 用 yyyy、yy、MM(月)、dd、HH(或 hh、hh24)、mm(或 mi, 分)、ss 与 q(季度),
 * 其余字符原样保留, 如 'yyyy-MM-dd'、'yyyy-q'</li>
 * <li>to_char(x): 转为字符串</li>
 * <li>nvl(x, y): x 为空时取 y</li>
 * <li>now(): 当前时间</li>
 * <li>stddev_pop(x)、var_pop(x): 总体标准差、总体方差</li>
 * </ul>
 * 分页语句 limit(start,end) 不在此改写, 由 FactoryBase.getLimitStartEnd 读取.
 * 数据库由 dbType(数据源类型) 决定, 子类可覆盖 getDialect 或各函数的改写.
 */
public class StatementVisitorBase {

    /**
     * 改写时依据的 SQL 方言.
     */
    public enum EDialect {
        /** 不改写 */
        ANSI, MYSQL, ORACLE, DB2, POSTGRES, SQLSERVER, HIVE, IMPALA, PRESTO, TERADATA,
        /** WebMem(Calcite) 的 TEMPO_ 函数 */
        WEBMEM
    }

    /** 日期格式中的字段: 格式写法与字段代码 */
    private static final String[][] DATE_TOKENS = {{"yyyy", "Y"}, {"hh24", "H"}, {"yy", "y"}, {"MM", "M"},
            {"dd", "D"}, {"HH", "H"}, {"hh", "H"}, {"mi", "I"}, {"mm", "I"}, {"ss", "S"}, {"q", "Q"}};

    private static final String CODES = "YyMDHISQ";
    private static final String[] MYSQL_CODES = {"%Y", "%y", "%m", "%d", "%H", "%i", "%s", null};
    private static final String[] JAVA_CODES = {"yyyy", "yy", "MM", "dd", "HH", "mm", "ss", null};
    private static final String[] ORACLE_CODES = {"YYYY", "YY", "MM", "DD", "HH24", "MI", "SS", "Q"};

    private Column contextColumn;
    private String dbType;
    private IFactoryBase factory;

    public StatementVisitorBase() {
    }

    public StatementVisitorBase(String dbType) {
        this.dbType = dbType;
    }

    public StatementVisitorBase(Column contextColumn, String dbType) {
        this.contextColumn = contextColumn;
        this.dbType = dbType;
    }

    /**
     * 正在翻译的表达式所属的列(可为 null)
     */
    public Column getContextColumn() {
        return contextColumn;
    }

    /**
     * 数据源类型; 没有给出时取调用的工厂的类型.
     */
    public String getDbType() {
        if (dbType == null && factory != null) {
            return factory.getDbType();
        }
        return dbType;
    }

    public void setFactory(IFactoryBase factory) {
        this.factory = factory;
    }

    protected EDialect getDialect() {
        String type = getDbType();
        if (type == null) {
            return EDialect.ANSI;
        }
        switch (type.toLowerCase(Locale.ROOT)) {
            case "mysql":
            case "mariadb":
            case "tidb":
            case "gbase8a":
                return EDialect.MYSQL;
            case "oracle":
            case "dm":
            case "dm6":
                return EDialect.ORACLE;
            case "db2":
                return EDialect.DB2;
            case "gp":
            case "postgresql":
                return EDialect.POSTGRES;
            case "sqlserver":
                return EDialect.SQLSERVER;
            case "hive":
            case "inceptor":
            case "sparksqlds":
                return EDialect.HIVE;
            case "impala":
                return EDialect.IMPALA;
            case "presto":
                return EDialect.PRESTO;
            case "teradata":
                return EDialect.TERADATA;
            case "webmem":
                return EDialect.WEBMEM;
            default:
                return EDialect.ANSI;
        }
    }

    /**
     * 改写一个函数调用.
     *
     * @param name 函数名(原样)
     * @param args 已翻译的参数
     * @return 改写后的 SQL; 为 null 时函数调用原样保留
     */
    public String visitFunction(String name, List<String> args) throws SqlGeneratorException {
        String fn = name.toLowerCase(Locale.ROOT);
        switch (fn) {
            case "to_char":
                if (args.size() == 2) {
                    return toChar(args.get(0), args.get(1));
                }
                return args.size() == 1 ? castToChar(args.get(0)) : null;
            case "nvl":
                return args.size() == 2 ? nvl(args.get(0), args.get(1)) : null;
            case "now":
                return args.isEmpty() ? now() : null;
            case "stddev_pop":
            case "var_pop":
                return args.size() == 1 ? popStatistic(fn, args.get(0)) : null;
            default:
                return null;
        }
    }

    /**
     * to_char(value, format): format 须是字符串常量, 否则原样保留.
     */
    protected String toChar(String value, String format) {
        String fmt = unquote(format);
        if (fmt == null) {
            return null;
        }
        EDialect dialect = getDialect();
        switch (dialect) {
            case WEBMEM:
                return "TEMPO_TO_CHAR(" + value + "," + format + ")";
            case ORACLE:
            case POSTGRES:
            case DB2:
            case TERADATA:
                return "TO_CHAR(" + value + "," + quote(convertFormat(tokens(fmt), ORACLE_CODES, '"')) + ")";
            case MYSQL:
            case PRESTO:
            case HIVE:
            case IMPALA:
            case SQLSERVER:
                return formatWithQuarter(dialect, value, tokens(fmt));
            default:
                return null;
        }
    }

    /** 季度不是格式字段的数据库: 各段分别格式化, 季度单独取出, 再连接起来 */
    private String formatWithQuarter(EDialect dialect, String value, List<String> tokens) {
        boolean mysqlCodes = dialect == EDialect.MYSQL || dialect == EDialect.PRESTO;
        List<String> parts = new ArrayList<String>();
        List<String> segment = new ArrayList<String>();
        for (int i = 0; i <= tokens.size(); i++) {
            boolean quarter = i < tokens.size() && tokens.get(i).equals("\u0000Q");
            if (i == tokens.size() || quarter) {
                if (!segment.isEmpty()) {
                    String f = quote(convertFormat(segment, mysqlCodes ? MYSQL_CODES : JAVA_CODES, mysqlCodes ? '%' : '\''));
                    parts.add(formatCall(dialect, value, f));
                    segment.clear();
                }
                if (quarter) {
                    parts.add(quarterCall(dialect, value));
                }
            } else {
                segment.add(tokens.get(i));
            }
        }
        return parts.size() == 1 ? parts.get(0) : "CONCAT(" + StringUtils.join(parts, ",") + ")";
    }

    private String formatCall(EDialect dialect, String value, String format) {
        switch (dialect) {
            case MYSQL:
                return "DATE_FORMAT(" + value + "," + format + ")";
            case SQLSERVER:
                return "FORMAT(" + value + "," + format + ")";
            case IMPALA:
                return "from_timestamp(" + value + "," + format + ")";
            default:
                return "date_format(" + value + "," + format + ")";
        }
    }

    private String quarterCall(EDialect dialect, String value) {
        switch (dialect) {
            case MYSQL:
                return "QUARTER(" + value + ")";
            case SQLSERVER:
                return "CAST(DATEPART(quarter," + value + ") AS VARCHAR(1))";
            case PRESTO:
                return "CAST(quarter(" + value + ") AS VARCHAR)";
            default:
                return "CAST(quarter(" + value + ") AS STRING)";
        }
    }

    /**
     * to_char(value): 转为字符串.
     */
    protected String castToChar(String value) {
        switch (getDialect()) {
            case MYSQL:
                return "CAST(" + value + " AS CHAR)";
            case POSTGRES:
            case PRESTO:
                return "CAST(" + value + " AS VARCHAR)";
            case DB2:
            case TERADATA:
                return "CAST(" + value + " AS VARCHAR(4000))";
            case SQLSERVER:
                return "CAST(" + value + " AS NVARCHAR(4000))";
            case HIVE:
            case IMPALA:
                return "CAST(" + value + " AS STRING)";
            case WEBMEM:
                return "TEMPO_TO_CHAR(" + value + ")";
            default:
                return null;
        }
    }

    protected String nvl(String value, String replacement) {
        switch (getDialect()) {
            case ORACLE:
            case ANSI:
                return null;
            case WEBMEM:
                return "TEMPO_NVL(" + value + "," + replacement + ")";
            default:
                return "COALESCE(" + value + "," + replacement + ")";
        }
    }

    protected String now() {
        switch (getDialect()) {
            case ORACLE:
                return "SYSDATE";
            case DB2:
                return "CURRENT TIMESTAMP";
            case TERADATA:
            case PRESTO:
                return "CURRENT_TIMESTAMP";
            case SQLSERVER:
                return "GETDATE()";
            case HIVE:
                return "current_timestamp()";
            case WEBMEM:
                return "TEMPO_NOW()";
            default:
                return null;
        }
    }

    /** stddev_pop / var_pop */
    protected String popStatistic(String fn, String value) {
        boolean stddev = fn.equals("stddev_pop");
        switch (getDialect()) {
            case SQLSERVER:
                return (stddev ? "STDEVP(" : "VARP(") + value + ")";
            case DB2:
                return (stddev ? "STDDEV(" : "VARIANCE(") + value + ")";
            default:
                return null;
        }
    }

    /** 日期格式拆为字段("\0" 加字段代码)与原样字符 */
    private static List<String> tokens(String fmt) {
        List<String> tokens = new ArrayList<String>();
        int i = 0;
        outer:
        while (i < fmt.length()) {
            for (String[] t : DATE_TOKENS) {
                if (fmt.startsWith(t[0], i)) {
                    tokens.add("\u0000" + t[1]);
                    i += t[0].length();
                    continue outer;
                }
            }
            tokens.add(String.valueOf(fmt.charAt(i++)));
        }
        return tokens;
    }

    /**
     * 字段按 codes 写出. 原样字符中: escape 为 '%' 时 % 写两次; 为 '"' 或 '\'' 时英文字母放在该引号中.
     */
    private static String convertFormat(List<String> tokens, String[] codes, char escape) {
        StringBuilder sb = new StringBuilder();
        StringBuilder letters = new StringBuilder();
        for (String t : tokens) {
            boolean letter = t.length() == 1 && t.charAt(0) < 128 && Character.isLetter(t.charAt(0));
            if (!letter && letters.length() > 0) {
                sb.append(escape).append(letters).append(escape);
                letters.setLength(0);
            }
            if (t.charAt(0) == '\u0000') {
                sb.append(codes[CODES.indexOf(t.charAt(1))]);
            } else if (letter && escape != '%') {
                letters.append(t);
            } else if (t.equals("%") && escape == '%') {
                sb.append("%%");
            } else {
                sb.append(t);
            }
        }
        if (letters.length() > 0) {
            sb.append(escape).append(letters).append(escape);
        }
        return sb.toString();
    }

    /** SQL 字符串常量的内容; 不是字符串常量时返回 null */
    private static String unquote(String literal) {
        if (literal.length() < 2 || literal.charAt(0) != '\'' || literal.charAt(literal.length() - 1) != '\'') {
            return null;
        }
        return literal.substring(1, literal.length() - 1).replace("''", "'");
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}

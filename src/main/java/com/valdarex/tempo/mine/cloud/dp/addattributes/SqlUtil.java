package com.valdarex.tempo.mine.cloud.dp.addattributes;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.catalyst.expressions.Expression;
import org.apache.spark.sql.catalyst.expressions.Greatest;
import org.apache.spark.sql.catalyst.expressions.If;
import org.apache.spark.sql.catalyst.expressions.Least;

/**
 * The functions that new-field expressions may use besides Spark SQL's own:
 * if_else(condition, valueIfTrue, valueIfFalse), getMin(x, y, ...) and getMax(x, y, ...).
 * parseIfElse and parseGetMin rewrite them into plain Spark SQL; registerUdf makes them callable by
 * name in a session, for statements that are not rewritten.
 */
public class SqlUtil {

    /** Rewrites every if_else(c, a, b) as CASE WHEN c THEN a ELSE b END. */
    public static String parseIfElse(String express) {
        return rewriteCalls(express, "if_else", args -> {
            if (args.size() != 3) {
                throw new IllegalArgumentException("if_else takes 3 arguments: " + express);
            }
            return "CASE WHEN " + args.get(0) + " THEN " + args.get(1) + " ELSE " + args.get(2) + " END";
        });
    }

    /** Rewrites every getMin(...) as least(...), or every getMax(...) as greatest(...). */
    public static String parseGetMin(String express, String funcName) {
        String sqlName = "getMax".equals(funcName) ? "greatest" : "least";
        return rewriteCalls(express, funcName, args -> sqlName + "(" + String.join(", ", args) + ")");
    }

    /** Registers if_else, getMin and getMax as functions of the session. */
    public static void registerUdf(SparkSession session) {
        session.sessionState().functionRegistry().createOrReplaceTempFunction("if_else",
                (scala.collection.Seq<Expression> c) -> new If(c.apply(0), c.apply(1), c.apply(2)), "scala_udf");
        session.sessionState().functionRegistry().createOrReplaceTempFunction("getMin",
                (scala.collection.Seq<Expression> c) -> new Least(c), "scala_udf");
        session.sessionState().functionRegistry().createOrReplaceTempFunction("getMax",
                (scala.collection.Seq<Expression> c) -> new Greatest(c), "scala_udf");
    }

    /**
     * Replaces each call of funcName (a whole word followed by "(") by what rewrite makes of its
     * arguments, after rewriting calls nested in them. Arguments are split at the commas outside
     * brackets and quotes.
     */
    private static String rewriteCalls(String express, String funcName, Function<List<String>, String> rewrite) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        while (true) {
            int start = findCall(express, funcName, from);
            if (start < 0) {
                return out.append(express.substring(from)).toString();
            }
            out.append(express, from, start);
            int open = express.indexOf('(', start + funcName.length());
            List<String> args = new ArrayList<String>();
            int depth = 0;
            char quote = 0;
            int argStart = open + 1;
            int i = open + 1;
            for (; i < express.length(); i++) {
                char ch = express.charAt(i);
                if (quote != 0) {
                    if (ch == quote) quote = 0;
                } else if (ch == '\'' || ch == '"' || ch == '`') {
                    quote = ch;
                } else if (ch == '(') {
                    depth++;
                } else if (ch == ')' && depth > 0) {
                    depth--;
                } else if ((ch == ',' && depth == 0) || ch == ')') {
                    args.add(rewriteCalls(express.substring(argStart, i).trim(), funcName, rewrite));
                    argStart = i + 1;
                    if (ch == ')') break;
                }
            }
            if (i >= express.length()) {
                throw new IllegalArgumentException("unclosed " + funcName + "( in: " + express);
            }
            out.append(rewrite.apply(args));
            from = i + 1;
        }
    }

    /** Position of the next call of funcName at or after from, outside quotes; -1 if none. */
    private static int findCall(String express, String funcName, int from) {
        char quote = 0;
        for (int i = from; i < express.length(); i++) {
            char ch = express.charAt(i);
            if (quote != 0) {
                if (ch == quote) quote = 0;
            } else if (ch == '\'' || ch == '"' || ch == '`') {
                quote = ch;
            } else if (express.startsWith(funcName, i)
                    && (i == 0 || !Character.isJavaIdentifierPart(express.charAt(i - 1)))
                    && express.substring(i + funcName.length()).trim().startsWith("(")) {
                return i;
            }
        }
        return -1;
    }
}

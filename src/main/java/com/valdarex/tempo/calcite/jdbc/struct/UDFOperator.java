/*
 * Implements SQL-style scalar functions in Java: date-part extraction, date/string conversion,
 * number rounding and conversion, null substitution, trimming and substring search. Each function
 * is overloaded by argument type, so an epoch-millisecond Long, a Date, a Timestamp or a String is
 * handled by its own variant. Most variants return null for a null first argument instead of
 * throwing. Every call builds its own Calendar or SimpleDateFormat, in the JVM default time zone
 * and locale. The only shared state is the static logger, which records parse failures before null
 * is returned.
 */
package com.valdarex.tempo.calcite.jdbc.struct;

import com.valdarex.tempo.utils.DateUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;

public class UDFOperator {

    private static final Logger LOGGER = Logger.getLogger(UDFOperator.class);

    /**
     * Returns the current time as epoch milliseconds.
     */
    public Long TEMPO_NOW() {
        Date d = new Date(new Date().getTime());
        return d.getTime();
    }

    /**
     * The Long is read as epoch milliseconds. The week number comes from a default-locale
     * Calendar, so the first day of the week and the minimum days in week one follow that locale.
     */
    public String TEMPO_WEEK(Long v) {
        if (v == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(v));
        return cal.get(Calendar.WEEK_OF_YEAR) + "";
    }

    /**
     * Only "yyyy-MM-dd" is accepted. If parsing fails, the error is logged and printed, and null
     * is returned rather than an exception thrown. The lenient parser reads from the start of the
     * text, so extra text after the date does not cause a failure.
     */
    public String TEMPO_WEEK(String v) {
        if (v == null) {
            return null;
        }
        SimpleDateFormat formatObj = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = formatObj.parse(v);
        } catch (ParseException e) {
            String reason = "Parse \"" + v + "\" error";
            LOGGER.error(reason, e);
            e.printStackTrace();
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        return cal.get(Calendar.WEEK_OF_YEAR) + "";
    }

    /**
     * Timestamp is a Date subclass, so this matches the Date variant. It is kept separate so that
     * a Timestamp argument resolves to an exact type.
     */
    public String TEMPO_WEEK(Timestamp v) {
        if (v == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(v);
        return cal.get(Calendar.WEEK_OF_YEAR) + "";
    }

    public String TEMPO_WEEK(Date v) {
        if (v == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(v);
        return cal.get(Calendar.WEEK_OF_YEAR) + "";
    }

    /**
     * Returns the four-digit calendar year in the default time zone, for example "2023".
     */
    public String TEMPO_YEAR(Long v) {
        if (v == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(v));
        return cal.get(Calendar.YEAR) + "";
    }

    public String TEMPO_YEAR(Date v) {
        if (v == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(v);
        return cal.get(Calendar.YEAR) + "";
    }

    /**
     * Calendar.MONTH counts from zero, so 1 is added. January gives 0 + 1, which produces "1". The
     * result has no zero padding.
     */
    public String TEMPO_MONTH(Long v) {
        if (v == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(v));
        return cal.get(Calendar.MONTH) + 1 + "";
    }

    public String TEMPO_MONTH(Date v) {
        if (v == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(v);
        return cal.get(Calendar.MONTH) + 1 + "";
    }

    /**
     * The day of the month is returned without padding, so the fifth gives "5". This differs from
     * the hour, minute and second functions, which pad to two digits.
     */
    public String TEMPO_DAY(Long v) {
        if (v == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(v));
        return cal.get(Calendar.DAY_OF_MONTH) + "";
    }

    public String TEMPO_DAY(Date v) {
        if (v == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(v);
        return cal.get(Calendar.DAY_OF_MONTH) + "";
    }

    /**
     * Converts the epoch milliseconds to a Date and delegates to the Date variant.
     */
    public Date TEMPO_LAST_DAY(Long v) {
        if (v == null) {
            return null;
        }
        return TEMPO_LAST_DAY(new Date(v));
    }

    /**
     * The "HH" pattern gives a 24-hour, two-digit string, so a time at 9:05 gives "09".
     */
    public String TEMPO_HOUR(Date v) {
        if (v == null) {
            return null;
        }
        SimpleDateFormat formatObj = new SimpleDateFormat("HH");
        return formatObj.format(v);
    }


    public String TEMPO_HOUR(Long v) {
        if (v == null) {
            return null;
        }
        Date value = new Date(v);
        SimpleDateFormat formatObj = new SimpleDateFormat("HH");
        return formatObj.format(value);
    }

    /**
     * The "mm" pattern gives a two-digit minute, so 9:05 gives "05".
     */
    public String TEMPO_MINUTE(Date v) {
        if (v == null) {
            return null;
        }
        SimpleDateFormat formatObj = new SimpleDateFormat("mm");
        return formatObj.format(v);
    }


    public String TEMPO_MINUTE(Long v) {
        if (v == null) {
            return null;
        }
        Date value = new Date(v);
        SimpleDateFormat formatObj = new SimpleDateFormat("mm");
        return formatObj.format(value);
    }

    /**
     * The "ss" pattern gives a two-digit second, for example "07".
     */
    public String TEMPO_SECOND(Date v) {
        if (v == null) {
            return null;
        }
        SimpleDateFormat formatObj = new SimpleDateFormat("ss");
        return formatObj.format(v);
    }

    public String TEMPO_SECOND(Long v) {
        if (v == null) {
            return null;
        }
        Date value = new Date(v);
        SimpleDateFormat formatObj = new SimpleDateFormat("ss");
        return formatObj.format(value);
    }

    /**
     * Moves the date to the last calendar day of its month, using getActualMaximum so that month
     * length and leap years are taken into account; a February in a leap year gives day 29. The
     * milliseconds are not touched and keep their input value.
     */
    public Date TEMPO_LAST_DAY(Date v) {
        if (v == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(v);
        // 获取当月天数
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        // The maximum hour of day is 23 and the maximum minute is 59.
        cal.set(Calendar.HOUR_OF_DAY,cal.getActualMaximum(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE,cal.getActualMaximum(Calendar.MINUTE));
        cal.set(Calendar.SECOND,cal.getActualMaximum(Calendar.MINUTE));
        return cal.getTime();

    }

    /**
     * Returns a 1-based position, or -1 when the text is not found. For example, with "abc" and
     * "b", indexOf gives 1, so the result is 2.
     */
    public Integer TEMPO_INSTR(String v, String target) {
        if (v == null) {
            return null;
        }
        int index = v.indexOf(target);
        int result = index == -1 ? -1 : index + 1;
        return result;
    }

    /**
     * String.trim removes every leading and trailing character at or below U+0020, including tabs
     * and newlines. The LTRIM and RTRIM functions remove only the space character.
     */
    public String TEMPO_TRIM(String v) {
        if (v == null) {
            return null;
        }
        return v.trim();
    }

    /**
     * Only leading ' ' characters are removed; tabs are kept. A string of spaces only returns "".
     */
    public String TEMPO_LTRIM(String v) {
        if (v == null) {
            return null;
        }
        return trim_(v, true, false, ' ');
    }

    public String TEMPO_RTRIM(String v) {
        if (v == null) {
            return null;
        }
        return trim_(v, false, true, ' ');
    }

    /**
     * Tokens from the SQL-style format are mapped to SimpleDateFormat ones: "yyyy-MM-dd hh24:mi"
     * becomes "yyyy-MM-dd HH:mm". A null format throws a RuntimeException, while a null date
     * returns null. If parsing fails, the error is logged and null is returned.
     */
    public Date TEMPO_TO_DATE(String date, String format) {
        if (date == null) {
            return null;
        }
        if (format == null) {
            throw new RuntimeException("格式化字符串不正确");
        }
        format = format.replace("hh24", "HH").replace("mi", "mm");
        SimpleDateFormat formatObj = new SimpleDateFormat(format);
        try {
            Date dateObj = formatObj.parse(date);
            return dateObj;
        } catch (ParseException e) {
            String reason = "Parse \"" + date + "\" error use format:\"" + format + "\"";
            LOGGER.error(reason, e);
        }
        return null;
    }

    /**
     * The Date is converted to its epoch milliseconds as a double. Null from TEMPO_TO_DATE,
     * whether from null input or a failed parse, passes through as null.
     */
    public Double TEMPO_DATE_TO_DOUBLE(String date, String format) {
        Date dateObj = TEMPO_TO_DATE(date, format);
        return dateObj == null ? null : (double) dateObj.getTime();
    }

    /**
     * The formats "q" and "yyyy-q" must match exactly and are handed to DateUtils. For any other
     * format, "hh" becomes "HH" (24-hour) and "mi" becomes "mm" before formatting, so "hh:mi"
     * prints, for example, "14:30".
     */
    public String TEMPO_TO_CHAR(Date value, String format) {
        if (value == null) {
            return null;
        }
        if (format == null) {
            throw new RuntimeException("格式化字符串不正确");
        }
        if ("q".equals(format)) {
            return DateUtils.getQuarter(value);
        }

        if ("yyyy-q".equals(format)) {
            return DateUtils.getYearQuarter(value);
        }

        SimpleDateFormat formatObj = new SimpleDateFormat(format.replace("hh", "HH").replace("mi", "mm"));

        return formatObj.format(value);
    }

    /**
     * Reads the Long as epoch milliseconds, then follows the same rules as the Date variant.
     */
    public String TEMPO_TO_CHAR(Long v, String format) {
        if (v == null) {
            return null;
        }
        if (format == null) {
            throw new RuntimeException("格式化字符串不正确");
        }
        Date value = new Date(v);
        if ("q".equals(format)) {
            return DateUtils.getQuarter(value);
        }

        if ("yyyy-q".equals(format)){
            return DateUtils.getYearQuarter(value);
        }
        SimpleDateFormat formatObj = new SimpleDateFormat(format.replace("hh", "HH").replace("mi", "mm"));
        return formatObj.format(value);
    }


    /**
     * Double.toString applies, so 12345678.0 is printed as "1.2345678E7" and 3.0 as "3.0".
     */
    public String TEMPO_TO_CHAR(Double value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value);
    }

    /**
     * The value goes through double first, so scale and extra precision are lost. For example,
     * 1.50 prints as "1.5".
     */
    public String TEMPO_TO_CHAR(BigDecimal value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value.doubleValue());
    }

    public String TEMPO_TO_CHAR(Long value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value);
    }

    public String TEMPO_TO_CHAR(Integer value) {
        if (value == null) {
            return null;
        }
        return String.valueOf(value);
    }

    /**
     * Returns the string unchanged, including null.
     */
    public String TEMPO_TO_CHAR(String value) {
        return value;
    }

    /**
     * new BigDecimal(String) throws NumberFormatException for text that is not numeric. Rounding
     * is half-up, so "2.345" with digit 2 gives 2.35.
     */
    public Double TEMPO_TO_NUMBER(String value, int digit) {
        if (value == null) {
            return null;
        }
        BigDecimal bd = new BigDecimal(value);
        return bd.setScale(digit, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * new BigDecimal(double) uses the exact binary value. The double 2.675 is really 2.67499…, so
     * with digit 2 it gives 2.67. TEMPO_SROUND(double) goes through BigDecimal.valueOf and gives
     * 2.68.
     */
    public Double TEMPO_TO_NUMBER(Double value, int digit) {
        if (value == null) {
            return null;
        }
        BigDecimal bd = new BigDecimal(value);
        return bd.setScale(digit, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public Double TEMPO_TO_NUMBER(BigDecimal value) {
        if (value == null) {
            return null;
        }
        return value.doubleValue();
    }

    public Double TEMPO_TO_NUMBER(BigDecimal value, int digit) {
        if (value == null) {
            return null;
        }
        return value.setScale(digit, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * digit.intValue truncates any fraction, so a digit of 2.9 rounds to two places.
     */
    public Double TEMPO_TO_NUMBER(BigDecimal value, Number digit) {
        if (value == null) {
            return null;
        }
        return value.setScale(digit.intValue(), BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public Double TEMPO_TO_NUMBER(Integer value, int digit) {
        if (value == null) {
            return null;
        }
        BigDecimal bd = new BigDecimal(value);
        return bd.setScale(digit, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * 对一个整型数字按指定位数量进行四舍五入
     */
    public static int TEMPO_SROUND(int b0, int b1) {
        // Widens to BigDecimal, rounds, and then narrows back. For example, 1234 with b1 = -2
        // gives 1200.
        return TEMPO_SROUNDD(BigDecimal.valueOf(b0), b1).intValue();
    }

    /**
     * 对一个长整型数字按指定位数量进行四舍五入
     */
    public static long TEMPO_SROUND(long b0, int b1) {
        return TEMPO_SROUNDD(BigDecimal.valueOf(b0), b1).longValue();
    }

    /**
     * 对一个浮点型数字按指定位数量进行四舍五入
     */
    public static double TEMPO_SROUND(double b0, int b1) {
        return TEMPO_SROUNDD(BigDecimal.valueOf(b0), b1).doubleValue();
    }
    /**
     * 对一个含小数的数字按指定位数量进行四舍五入
     */
    public static BigDecimal TEMPO_SROUNDD(BigDecimal b0, int b1) {
        // Shifts the decimal point right by b1, rounds half-up to an integer, and shifts back. For
        // 12.345 with b1 = 2: 1234.5 becomes 1235, which becomes 12.35. A negative b1 rounds to
        // tens or hundreds: 1234 with -2 gives 12.34, then 12, then 1200.
        return b0.movePointRight(b1).setScale(0, RoundingMode.HALF_UP).movePointLeft(b1);
    }

    /**
     * 对一个含小数的数字按指定位数量进行四舍五入
     */
    public static BigDecimal TEMPO_SROUND(BigDecimal b0, int b1) {
        return TEMPO_SROUNDD(b0,b1);
    }
    public Integer TEMPO_TO_NUMBER(Integer value) {
        if (value == null) {
            return null;
        }
        return value;
    }

    public Double TEMPO_TO_NUMBER(Double value) {
        if (value == null) {
            return null;
        }
        return value;
    }

    /**
     * Double.parseDouble throws NumberFormatException for text that is not numeric.
     */
    public Double TEMPO_TO_NUMBER(String value) {
        if (value == null) {
            return null;
        }
        return Double.parseDouble(value);
    }

    /**
     * When the source is null, the target string is parsed as "yyyy-MM-dd". If that parse fails,
     * the null source is returned.
     */
    public Date TEMPO_NVL(Date sourceValue, String targetValue) {
        if (sourceValue == null) {
            // 字符串转成时间
            SimpleDateFormat formatObj = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date dateObj = formatObj.parse(targetValue);
                return dateObj;
            } catch (ParseException e) {
                LOGGER.error(e.getMessage(), e);
                return sourceValue;
            }
        } else {
            return sourceValue;
        }
    }

    public Date TEMPO_NVL(Date sourceValue, Date targetValue) {
        if (sourceValue == null) {
            return targetValue;
        }
        return sourceValue;
    }

    /**
     * A non-null source string is parsed as "yyyy-MM-dd" and the target is not used. If the parse
     * fails, the result is null rather than the target.
     */
    public Date TEMPO_NVL(String sourceValue, Date targetValue) {
        if (sourceValue == null) {
            return targetValue;
        } else {
            // 字符串转成时间
            SimpleDateFormat formatObj = new SimpleDateFormat("yyyy-MM-dd");
            try {
                return formatObj.parse(sourceValue);
            } catch (ParseException e) {
                LOGGER.error(e.getMessage(), e);
                return null;
            }
        }
    }

    public Date TEMPO_NVL(Timestamp sourceValue, Date targetValue) {
        if (sourceValue == null) {
            return targetValue;
        }
        return sourceValue;
    }

    /**
     * Returns the timestamp as given, including null. The string argument is not read.
     */
    public Date TEMPO_NVL(Timestamp sourceValue, String targetValue) {
        return sourceValue;
    }

    /**
     * A null source becomes the int target widened to Double, so a target of 0 gives 0.0.
     */
    public Double TEMPO_NVL(Double sourceValue, int targetValue) {
        if (sourceValue == null) {
            return Double.valueOf(targetValue);
        }
        return sourceValue;
    }

    public Integer TEMPO_NVL(Integer sourceValue, Integer targetValue) {
        if (sourceValue == null) {
            return targetValue;
        }
        return sourceValue;
    }

    public Double TEMPO_NVL(Double sourceValue, BigDecimal targetValue) {
        if (sourceValue == null) {
            return targetValue.doubleValue();
        }
        return sourceValue;
    }

    /**
     * A source that is null, empty or only whitespace, such as "  ", is replaced by the target.
     */
    public String TEMPO_NVLTOTRIM(String sourceValue, String targetValue) {
        if (sourceValue == null || "".equals(sourceValue.trim())) {
            return targetValue;
        }
        return sourceValue;
    }

    /**
     * Returns the input unchanged if it or the search text is null, or if the search text is
     * longer than it. An exact match returns replaceValue as it is. Otherwise String.replace
     * replaces every non-overlapping occurrence from left to right, so "aaa" with "aa" replaced by
     * "b" gives "ba".
     */
    public String TEMPO_REPLACE(String currentValue, String targetValue, String replaceValue) {
        if (currentValue == null || targetValue == null) {
            return currentValue;
        } else {
            if (targetValue.length() > currentValue.length()) {
                return currentValue;
            } else {
                if (currentValue.equals(targetValue)) {
                    return replaceValue;
                } else if (!currentValue.contains(targetValue)) {
                    return currentValue;
                } else {
                    return currentValue.replace(targetValue, replaceValue);
                }
            }
        }
    }

    /**
     * Removes the character c from the right end first, then from the left, and stops the left
     * scan at j so the two indexes never cross. For "  ab " with both sides: j goes from 5 to 4, i
     * goes from 0 to 2, and the result is substring(2, 4), which is "ab". When every character is
     * c, the result is "".
     */
    private static String trim_(String s, boolean left, boolean right, char c) {
        int i = 0, j = s.length();
        if (right) {
            while (true) {
                if (j == 0) {
                    return "";
                } else if (s.charAt(j - 1) == c) {
                    j--;
                } else {
                    break;
                }
            }
        }
        if (left) {
            while (true) {
                if (i == j) {
                    return "";
                } else if (s.charAt(i) == c) {
                    i++;
                } else {
                    break;
                }
            }
        }
        return s.substring(i, j);
    }

}

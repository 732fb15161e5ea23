/*
 * Wraps a dataset output failure and classifies it by searching the message for known database
 * error texts, each mapped to an OUTPUT-T code. With no match, or with a null or blank message,
 * the code stays OUTPUT-T000.
 */
package com.valdarex.tempo.exception.mine.dataset;

import com.valdarex.tempo.exception.mine.MineMessageException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>数据集异常
 *
 */
public class OutputException extends MineMessageException {

	private static final long serialVersionUID = 1L;

	public static Map<String, String> keyCode = new HashMap<String, String>();

    static {
        // This pattern captures the column name and the row number, which the constructor stores
        // as param0 and param1.
        keyCode.put(
                "Data\\s+truncation:\\s+Out\\s+of\\s+range\\s+value\\s+for\\s+column\\s+'(.*)'\\s+at\\s+row\\s+(\\d+)",
                "OUTPUT-T001");
        keyCode.put(
                "'Infinity'\\s+is\\s+not\\s+a\\s+valid\\s+numeric\\s+or\\s+approximate\\s+numeric\\s+value",
                "OUTPUT-T002");
        keyCode.put("ORA-01461", "OUTPUT-T003");
        // Two different patterns share OUTPUT-T004, and the single group in this one becomes
        // param0.
        keyCode.put("JZ0SE:(.*)setObject\\(\\)", "OUTPUT-T004");
        keyCode.put(
                "null\\s+is\\s+not\\s+supported\\s+as\\s+a\\s+data\\s+value\\s+with\\s+this\\s+variant\\s+of\\s+the\\s+setObject\\s+method",
                "OUTPUT-T004");
        keyCode.put("You\\s+have\\s+run\\s+out\\s+of\\s+space\\s+in",
                "OUTPUT-T005");
        keyCode.put("no\\s+viable\\s+alternative\\s+at\\s+input\\s+'create","OUTPUT-T006");
        
        
    }

    public static final String OUTPUT_PREFIX = "OUTPUT-";


    public OutputException(String message) {
        super(message);
        setCode(OUTPUT_PREFIX + "T000");
        if (message!=null && !message.trim().equals("")) {
	        // Each pattern is compiled again on every construction, and iteration follows HashMap
	        // order rather than insertion order, so that order picks the code when two patterns
	        // match.
	        for(Iterator<String> ite = keyCode.keySet().iterator();ite.hasNext();){
	            String patterStr = ite.next();
	            Pattern p = Pattern.compile(patterStr);
	            Matcher matcher = p.matcher(message);
	            if (matcher.find()) {
	                setCode(keyCode.get(patterStr));
	                // For example, "Data truncation: Out of range value for column 'price' at row
	                // 7" gives param0 = price and param1 = 7.
	                for (int i = 0; i < matcher.groupCount(); i++) {
	                    putCustomMessage("param" + i, matcher.group(i + 1));
	                }
	                break;
	            }
	        }
        }
    }

}

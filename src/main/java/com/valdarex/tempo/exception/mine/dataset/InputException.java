/*
 * Wraps a dataset input failure and picks its error code by matching the message against regular
 * expressions held in a shared static map. The code starts as INPUT-T000, and the first pattern
 * found anywhere in a non-blank message replaces it.
 */
package com.valdarex.tempo.exception.mine.dataset;

import com.valdarex.tempo.exception.mine.MineMessageException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * 数据集异常
 *
 */
public class InputException extends MineMessageException {

	private static final long serialVersionUID = 1L;

	/**
	 * This map is public and mutable, so any entry put here takes part in matching, and HashMap
	 * iteration order decides which pattern wins when several match.
	 */
	public static Map<String, String> keyCode = new HashMap<String, String>();

    static {
        keyCode.put("GC\\s+overhead\\s+limit\\s+exceeded", "INPUT-T001");
    }

    public static final String INPUT_PREFIX = "INPUT-";


    public InputException(String message) {
        super(message);
        setCode(INPUT_PREFIX + "T000");
        if (message!=null && !message.trim().equals("")) {
	        for(Iterator<String> ite = keyCode.keySet().iterator();ite.hasNext();){
	            String patterStr = ite.next();
	            Pattern p = Pattern.compile(patterStr);
	            Matcher matcher = p.matcher(message);
	            if (matcher.find()) {
	                setCode(keyCode.get(patterStr));
	                // Group 0 is the whole match, so group i+1 is stored as param i. The single
	                // pattern here has no groups, so no parameters are added.
	                for (int i = 0; i < matcher.groupCount(); i++) {
	                    putCustomMessage("param" + i, matcher.group(i + 1));
	                }
	                break;
	            }
	        }
        }
    }

}

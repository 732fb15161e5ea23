/*
 * Builds the exception's text from its error code. MessageManger turns the code into a template,
 * each ${key} in the template is replaced by the matching custom message, and the result is joined
 * to the constructor's message. The text is rebuilt on every getMessage call, so a code or custom
 * message set after construction shows up in later calls. Throwable.toString and stack traces read
 * getMessage, so they show the substituted text as well.
 */
package com.valdarex.tempo.exception.mine;

import com.valdarex.tempo.exception.MineException;

import java.util.Map;
import java.util.regex.Matcher;

/**
 *
 * 描述：异常类代码描述
 *
 *
 */
public class MineMessageException extends MineException {
	private static final long serialVersionUID = -4221232073337000897L;

	public MineMessageException(String message) {
        super(message);
    }

    @Override
    public String getMessage() {
        String message = super.getMessage();
        String codeMes = null;
        if (!isEmpty(getCode())) {
            codeMes = MessageManger.getMessageByCode(getCode());
            if (codeMes != null) {
                for (Map.Entry<String, String> en : getCustomMessages().entrySet()) {
                    // The braces and dollar sign are escaped so they match the literal ${...}. The
                    // key itself goes into the pattern without quoting, so any regex
                    // metacharacters in a key keep their regex meaning.
                    String key = "\\$\\{" + en.getKey() + "\\}";
                    String value = en.getValue();
                    // quoteReplacement keeps $ and \ in the value literal, and String.valueOf
                    // turns a null value into "null". For example, "The row number of ${rowNum} is
                    // too small." with rowNum set to "3" becomes "The row number of 3 is too
                    // small."
                    codeMes = codeMes.replaceAll(key, Matcher.quoteReplacement(String.valueOf(value)));
                }
            }
        }

        // Example: the message "load failed" with code ALG_A003 gives "load failed;The amount of
        // columns is illegal." If the message is blank, only the template text is returned.
        if (!isEmpty(message) && !isEmpty(codeMes)) {
            return message + ";" + codeMes;
        } else if (!isEmpty(codeMes)) {
            return codeMes;
        } else {
            // Reached when no code is set or no template was found. Null parts print as "null", so
            // the message "x" with no code gives "x;error code:null".
            return message + ";error code:" + getCode();
        }

    }

    /**
     * A string of only whitespace counts as empty, the same as null.
     */
    private boolean isEmpty(String value) {
        return value == null || value.trim().equals("");
    }

}

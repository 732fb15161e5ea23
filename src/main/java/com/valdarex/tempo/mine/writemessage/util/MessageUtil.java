/*
 * Turns a log record's stored message into localized text. parse reads the record's JSON message
 * and its optional JSON parameter map, then looks up the message's "code" in the i18n table for
 * the record's locale. It fills ${name} placeholders through parseItem, prepends the result to the
 * "text" field, and writes the JSON back into the record.
 */
package com.valdarex.tempo.mine.writemessage.util;

import com.valdarex.tempo.mine.writemessage.model.AppLog;
import com.valdarex.tempo.utils.I18nUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.json.JSONObject;

import org.apache.commons.lang3.StringUtils;

/**
 * 描    述：消息解析类
 */
public class MessageUtil {

    /**
     * Group 1 captures only word characters, so ${rows} matches but ${a.b} or ${a-b} do not and
     * stay as written.
     */
    public static final Pattern ITEM_PATTERN = Pattern.compile("\\$\\{(\\w+)\\}");

    /**
     * 描    述： 解析国际化消息
     *
     * @param appLog 消息对象
     */
    public static void parse(AppLog appLog) {
        // Stays an empty map when the record has no parameters, so every placeholder is left
        // unchanged.
        Map<String, String> param = new HashMap<>();
        if (StringUtils.isNotBlank(appLog.getParam())) {
            param = (Map<String, String>) JSONObject.fromObject(appLog.getParam());
        }
        JSONObject message = JSONObject.fromObject(appLog.getMessage());
        if (message.has("code")) {
            String code = message.getString("code");
            String locale = appLog.getLocale();
            Map<String, Object> i18n = I18nUtils.getMineI18nByLanguage(locale);
            String value = (String) i18n.get(code);
            // A code missing from the locale's table yields null, so the text is left as it was.
            if (StringUtils.isNotBlank(value)) {
                value = parseItem(value, param);
                // Example: template "Loaded ${n} rows", params {"n":"5"}, text "done" gives
                // "Loaded 5 rows\ndone".
                message.put("text", value + '\n' + message.getString("text"));
            }
        }

        appLog.setMessage(message.toString());
    }

    /**
     * 描    述： 解析变量
     *
     * @param value 描述语
     * @param map   值参数
     * @return 描述语
     */
    public static String parseItem(String value, Map<String, String> map) {
        Matcher item = ITEM_PATTERN.matcher(value);
        // The matcher scans the original string, so replacing inside value does not shift later
        // matches.
        while (item.find()) {
            String exp = item.group();
            String varible = item.group(1);
            String expValue = map.get(varible);
            if (StringUtils.isNotBlank(expValue)) {
                // replace swaps every copy of the placeholder at once, and a missing or blank
                // value leaves it in place.
                value = value.replace(exp, expValue);
            }
        }
        return value;
    }
}

package com.valdarex.tempo.mine.cloud.textmining;

import com.valdarex.tempo.mine.operator.datameta.AttributeUtil;
import com.valdarex.tempo.mine.operator.impl.AutoBehavior;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * 文本挖掘节点的基类
 */
public abstract class TextMiningBehavior extends AutoBehavior {
    private static final long serialVersionUID = 1L;

    /**
     * The text column chosen in a column grid parameter (entries "index" -> "name|label|type|role");
     * the entry with the smallest key wins. Null when the parameter is missing or empty.
     */
    public String getTextColumnName(String paramId) throws Exception {
        Map<String, List<String>> grid = getMapListNotThrowEx(paramId);
        if (grid == null || grid.isEmpty()) {
            return null;
        }
        Map.Entry<String, List<String>> first = new TreeMap<String, List<String>>(grid).firstEntry();
        return AttributeUtil.extactAttributeFromFormatString(0, first.getValue()).getName();
    }
}

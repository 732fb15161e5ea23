/*
 * Static, stateless helpers for the sync code. getMappings turns SyncConfigInfo rows into two
 * lookup maps keyed by key code, and getValue reads one child element's text from a dom4j element.
 * getRootOrg picks the root Organization from the XML's ROOTORGCODE, falling back to the mapped
 * dept_root_flag value, and uses isEmptyObject to reject a blank code. getBigDecimalValue turns
 * unparsable text into zero.
 */
package com.valdarex.tempo.organization.sync.util;

import com.valdarex.tempo.organization.model.Organization;
import com.valdarex.tempo.organization.sync.syncconfig.model.SyncConfigInfo;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Sync util
 */
public class SyncUtils {

    /**
     * get mapping from syncConfigInfos
     *
     * @param syncConfigInfos
     * @return
     */
    public static Map<String, Map<String, String>> getMappings(List<SyncConfigInfo> syncConfigInfos) {
        // The result holds two inner maps under the literal keys codepathmapping and
        // codevaluemapping. If a key code repeats, the later row's values overwrite the earlier
        // one's.
        Map<String, Map<String, String>> mapping = new HashMap<String, Map<String, String>>();
        Map<String, String> codePathMapping = new HashMap<String, String>();//配置的属性映射
        Map<String, String> codeValueMapping = new HashMap<String, String>();//属性默认值和同步配置的值的对照关系

        for (SyncConfigInfo syncConstant : syncConfigInfos) {
            codePathMapping.put(syncConstant.getKeyCode(), syncConstant.getxPathOrValue());
            codeValueMapping.put(syncConstant.getKeyCode(), syncConstant.getKeyValue());
        }
        mapping.put("codepathmapping", codePathMapping);
        mapping.put("codevaluemapping", codeValueMapping);
        return mapping;
    }

    /**
     * 读取子节点的文本，节点不存在或文本为空白时返回 null
     */
    public static String getValue(Map<String, String> nodeNames, Element element, String targetName) {
        // A missing child or blank text gives null, but non-blank text comes back untrimmed, so "
        // yfzx " keeps its spaces.
        if (element == null || targetName == null)
            return null;
        Element targetElement = element.element(targetName);
        if (targetElement == null) {
            return null;
        }

        String text = targetElement.getText();
        if (text != null && !"".equals(text.trim())) {
            return text;
        }

        return null;
    }

    /**
     * 获取根组织的信息
     *
     * @param doc
     * @param codePathMapping
     * @param rootOrgs
     * @return
     */
    public static Organization getRootOrg(Document doc, Map<String, String> codePathMapping,
                                          List<Organization> rootOrgs) {
        if (rootOrgs == null || rootOrgs.size() <= 0) {
            return null;
        }
        // The path is built from the document's own root name, giving /ROOT/ROOTORGCODE for the
        // test payloads, and only the first match is used. If there is no match, the
        // dept_root_flag entry of the path mapping from getMappings is used instead.
        List rootOrgNodes = doc.selectNodes("/" + doc.getRootElement().getName() + "/"
                + "ROOTORGCODE");
        String rootOrgCode = null;
        if (rootOrgNodes != null && rootOrgNodes.size() > 0) {
            rootOrgCode = ((Element) rootOrgNodes.get(0)).getText();
        } else {
            rootOrgCode = codePathMapping.get("dept_root_flag");
        }
        if (isEmptyObject(rootOrgCode)) {
            return null;
        }
        // The first organisation in list order whose dept code equals the code is returned, and
        // null is returned if none matches.
        for (Organization org : rootOrgs) {
            if (org.getDeptCode().equals(rootOrgCode)) {
                return org;
            }
        }
        return null;
    }

    /**
     * 获取BigDecimal类型的值
     *
     * @param value 字符串值
     * @return
     */
    public static BigDecimal getBigDecimalValue(String value) {
        BigDecimal sexValue = null;
        try {
            // Any parse failure, including null input, returns zero instead of throwing, so "12"
            // gives 12 and "abc" gives 0.
            sexValue = new BigDecimal(value);
        } catch (Exception e) {
            sexValue = new BigDecimal(0);
        }
        return sexValue;
    }

    /**
     * 判断值是否为空
     *
     * @param value
     * @return
     */
    public static boolean isEmptyObject(Object value) {
        // Whitespace-only text counts as empty, so "  " gives true, and the check goes through
        // toString for non-string values.
        if (value == null || value.toString().trim().equals("")) {
            return true;
        }
        return false;
    }

}

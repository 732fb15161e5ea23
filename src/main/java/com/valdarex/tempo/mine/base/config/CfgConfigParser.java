/*
 * Reads config text into lines through ScriptCommUtil and files each line under the most recent
 * "[name]" header, building a map of sets that getSection serves; repeated parse calls add to the
 * same map.
 */
package com.valdarex.tempo.mine.base.config;

import com.valdarex.tempo.mine.base.utils.ScriptCommUtil;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Parses "[section]" headed config text into named sets of trimmed, non-blank lines.
 */
public class CfgConfigParser {
    private Map<String, Set<String>> sections = null;

    public CfgConfigParser() {
        sections = new HashMap<String, Set<String>>();
    }

    public void parse(InputStream in) {
        List<String> lines = ScriptCommUtil.read(in);
        Set<String> section = null;
        String sectionName = null;

        for (String line : lines) {
            // The header must fill the whole untrimmed line with word characters, so " [a]" or
            // "[a-b]" counts as an ordinary line; lines before the first header are dropped.
            if (line.matches("^\\[\\w+\\]$")) {
                // A repeated header name replaces the earlier set instead of merging into it.
                if (sectionName != null && section != null) {
                    sections.put(sectionName, section);
                }
                section = new HashSet<String>();
                sectionName = line.substring(1, line.length() - 1);
            } else {
                if (sectionName != null && section != null && StringUtils.isNotBlank(line)) {
                    section.add(line.trim());
                }
            }
        }

        // The last section has no following header, so it is stored here.
        if (sectionName != null && section != null) {
            sections.put(sectionName, section);
        }
    }

    /**
     * Returns null for an unknown name.
     */
    public Set<String> getSection(String name) {
        return sections.get(name);
    }


}

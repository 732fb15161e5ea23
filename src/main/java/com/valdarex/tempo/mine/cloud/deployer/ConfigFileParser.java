/*
 * Parses a text stream of bracketed section headers such as "[hadoop]" into named sets of trimmed,
 * non-blank lines. Lines before the first header are dropped, and getSection returns null for a
 * name that never appeared.
 */
package com.valdarex.tempo.mine.cloud.deployer;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mine Bigdata Parser
 *
 */
public class ConfigFileParser {

    private Map<String, Set<String>> sections = null;

    public ConfigFileParser() {
        sections = new HashMap<String, Set<String>>();
    }

    public void parse(InputStream in) {
        List<String> lines = DeployUtils.readStream(in);

        Set<String> section = null;
        String sectionName  = null;
        for(String line : lines) {
            // A header must be the entire untrimmed line with only word characters inside the
            // brackets, so " [hive]" or "[my-libs]" is kept as ordinary content.
            if(line.matches("^\\[\\w+\\]$")) {
                if(sectionName != null &&  section != null) {
                    // A repeated section name replaces the earlier set.
                    sections.put(sectionName, section);
                }
                section = new HashSet<String>();
                sectionName = line.substring(1, line.length() - 1);
            } else {
                if(sectionName != null &&  section != null && DeployUtils.isNotBlank(line)) {
                    section.add(line.trim());
                }
            }
        }

        // The last section has no following header, so it is stored here.
        if(sectionName != null &&  section != null) {
            sections.put(sectionName, section);
        }

    }

    public Set<String> getSection(String name) {
        return sections.get(name);

    }
}

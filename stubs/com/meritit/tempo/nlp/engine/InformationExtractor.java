/*
 * Stand-in for the rule-based information extraction engine com.meritit.tempo.nlp.engine.InformationExtractor,
 * which no package registry serves. Written from its callers (the information extraction service and
 * operator); the segmentation is handed on to ansj_seg (DicAnalysis with the slot words as user words).
 *
 * Inputs, one entry a line:
 *   slot dictionary  "word slot"   (tab or space): the word belongs to the slot, e.g. "大连 城市";
 *   rule templates   elements separated by spaces: a literal word, or "[name]", "[name:field]",
 *                    "[name:field:type]", where name is a slot or a part-of-speech tag (a tag matches
 *                    its sub-tags: "m" matches "mq") and field is the column that receives the matched
 *                    word (type STRING unless given), e.g. "从 [城市:出发地] 到 [城市:目的地]";
 *   ignore words     words dropped from the text before matching, e.g. "的".
 * A template matches consecutive words; the first match of a field is kept.
 */
package com.meritit.tempo.nlp.engine;

import org.ansj.domain.Term;
import org.ansj.splitWord.analysis.DicAnalysis;
import org.nlpcn.commons.lang.tire.domain.Forest;
import org.nlpcn.commons.lang.tire.domain.Value;
import org.nlpcn.commons.lang.tire.library.Library;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InformationExtractor implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<String[]> slotWords = new ArrayList<String[]>();
	/** Each template element: {literal} or {name, field, type} (field null when nothing is captured). */
	private final List<List<String[]>> templates = new ArrayList<List<String[]>>();
	private final Set<String> ignoreWords = new HashSet<String>();
	private transient Forest forest;

	/**
	 * Reads the three word lists. Returns the fields the templates capture with their types, in
	 * template order, or null when a template is malformed or no template captures a field.
	 */
	public Map<String, String> initialEngine(List<String> slotList, List<String> patternList, List<String> whiteList) {
		slotWords.clear();
		templates.clear();
		ignoreWords.clear();
		forest = null;
		Map<String, String> fields = new LinkedHashMap<String, String>();
		for (String line : lines(slotList)) {
			String[] f = line.split("[\t ]+");
			if (f.length < 2) {
				return null;
			}
			slotWords.add(new String[] { f[0], f[1] });
		}
		for (String line : lines(patternList)) {
			List<String[]> template = new ArrayList<String[]>();
			for (String element : line.split("\\s+")) {
				if (element.startsWith("[") || element.endsWith("]")) {
					if (!element.startsWith("[") || !element.endsWith("]") || element.length() < 3) {
						return null;
					}
					String[] f = element.substring(1, element.length() - 1).split(":");
					String field = f.length > 1 && !f[1].isEmpty() ? f[1] : null;
					String type = f.length > 2 ? f[2].toUpperCase() : "STRING";
					template.add(new String[] { f[0], field, type });
					if (field != null && !fields.containsKey(field)) {
						fields.put(field, type);
					}
				} else {
					template.add(new String[] { element });
				}
			}
			templates.add(template);
		}
		ignoreWords.addAll(lines(whiteList));
		return fields.isEmpty() ? null : fields;
	}

	/** The fields the templates capture in this text, each with the word matched first. */
	public Map<String, String> extract(String text) {
		Map<String, String> found = new LinkedHashMap<String, String>();
		if (text == null) {
			return found;
		}
		List<Term> terms = new ArrayList<Term>();
		for (Term t : DicAnalysis.parse(text, forest()).getTerms()) {
			if (!t.getName().trim().isEmpty() && !ignoreWords.contains(t.getName())) {
				terms.add(t);
			}
		}
		for (List<String[]> template : templates) {
			for (int start = 0; start + template.size() <= terms.size(); start++) {
				if (matches(template, terms, start)) {
					for (int i = 0; i < template.size(); i++) {
						String[] e = template.get(i);
						if (e.length == 3 && e[1] != null && !found.containsKey(e[1])) {
							found.put(e[1], terms.get(start + i).getName());
						}
					}
				}
			}
		}
		return found;
	}

	private static boolean matches(List<String[]> template, List<Term> terms, int start) {
		for (int i = 0; i < template.size(); i++) {
			String[] e = template.get(i);
			Term t = terms.get(start + i);
			boolean ok = e.length == 1 ? e[0].equals(t.getName())
					: t.getNatureStr() != null && t.getNatureStr().startsWith(e[0]);
			if (!ok) {
				return false;
			}
		}
		return true;
	}

	private Forest forest() {
		if (forest == null) {
			Forest f = new Forest();
			for (String[] w : slotWords) {
				Library.insertWord(f, new Value(w[0], w[1], "1000"));
			}
			forest = f;
		}
		return forest;
	}

	private static List<String> lines(List<String> list) {
		List<String> out = new ArrayList<String>();
		if (list != null) {
			for (Object o : list) {
				if (o != null && !o.toString().replace("\ufeff", "").trim().isEmpty()) {
					out.add(o.toString().replace("\ufeff", "").trim());
				}
			}
		}
		return out;
	}
}

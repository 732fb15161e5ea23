package com.valdarex.tempo.chart.sankey.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 有向图: 节点及每个节点指向的节点.
 */
public class DirectedGraph<T> {
	private final Map<T, Set<T>> edges = new LinkedHashMap<T, Set<T>>();

	/** 加入节点(已有时不变) */
	public void addNode(T node) {
		if (!edges.containsKey(node)) {
			edges.put(node, new LinkedHashSet<T>());
		}
	}

	/** 加入 from 指向 to 的边, 两端节点不在图中时一并加入 */
	public void addEdge(T from, T to) {
		addNode(from);
		addNode(to);
		edges.get(from).add(to);
	}

	public Set<T> getNodes() {
		return Collections.unmodifiableSet(edges.keySet());
	}

	/** node 指向的节点 */
	public Set<T> edgesFrom(T node) {
		Set<T> to = edges.get(node);
		return to == null ? Collections.<T>emptySet() : Collections.unmodifiableSet(to);
	}
}

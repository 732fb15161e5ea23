package com.valdarex.tempo.chart.sankey.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 判断有向图中是否有环(包括指向自身的边): 深度优先遍历, 遇到仍在当前路径上的节点即有环.
 */
public class CycleDetector<T> {
	private final DirectedGraph<T> graph;

	public CycleDetector(DirectedGraph<T> graph) {
		this.graph = graph;
	}

	public boolean containsCycle() {
		// 未出现在 state 中: 未访问; Boolean.TRUE: 在当前路径上; Boolean.FALSE: 已访问完
		Map<T, Boolean> state = new HashMap<T, Boolean>();
		for (T start : graph.getNodes()) {
			if (state.containsKey(start)) {
				continue;
			}
			// 用栈代替递归, 节点多时不会栈溢出
			Deque<T> path = new ArrayDeque<T>();
			Deque<Iterator<T>> next = new ArrayDeque<Iterator<T>>();
			state.put(start, Boolean.TRUE);
			path.push(start);
			next.push(graph.edgesFrom(start).iterator());
			while (!path.isEmpty()) {
				Iterator<T> it = next.peek();
				if (it.hasNext()) {
					T to = it.next();
					Boolean s = state.get(to);
					if (Boolean.TRUE.equals(s)) {
						return true;
					}
					if (s == null) {
						state.put(to, Boolean.TRUE);
						path.push(to);
						next.push(graph.edgesFrom(to).iterator());
					}
				} else {
					state.put(path.pop(), Boolean.FALSE);
					next.pop();
				}
			}
		}
		return false;
	}
}

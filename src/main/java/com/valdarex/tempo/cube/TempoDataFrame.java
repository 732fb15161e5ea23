package com.valdarex.tempo.cube;

import com.valdarex.tempo.bean.ExecuteProcessBean;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 按列存放的查询结果: 列名(按查询结果的列序)到该列各行值的列表; 转成 JSON 即 {列名: [值...]}.
 * process 记录产生它的 SQL 与耗时.
 */
@SuppressWarnings("rawtypes")
public class TempoDataFrame extends LinkedHashMap<String, List> {

	private static final long serialVersionUID = -2386424935412460352L;

	private ExecuteProcessBean process;

	/** 行数: 最长一列的长度 */
	public int getRowNum() {
		int num = 0;
		for (List col : values()) {
			if (col != null && col.size() > num) {
				num = col.size();
			}
		}
		return num;
	}

	/** 每列只留前 num 行 */
	public void limit(int num) {
		for (List col : values()) {
			if (col != null && num >= 0 && num < col.size()) {
				col.subList(num, col.size()).clear();
			}
		}
	}

	/** 把列 oldName 改名为 newName, 列序不变; 没有该列时不变 */
	public TempoDataFrame withColumnRename(String oldName, String newName) {
		if (oldName == null || newName == null || oldName.equals(newName) || !containsKey(oldName)) {
			return this;
		}
		List<Map.Entry<String, List>> entries = new ArrayList<Map.Entry<String, List>>(entrySet());
		clear();
		for (Map.Entry<String, List> e : entries) {
			put(e.getKey().equals(oldName) ? newName : e.getKey(), e.getValue());
		}
		return this;
	}

	public ExecuteProcessBean getProcess() {
		return process;
	}

	public void setProcess(ExecuteProcessBean process) {
		this.process = process;
	}
}

package com.valdarex.tempo.designer.bicommon.dataset.utils;

import com.valdarex.tempo.bean.ExecuteProcessBean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 图表数据的返回结果(转为 JSON 交给前台). type 为 normal、warning(数据被截断等, msg 为提示)或 error(msg 为错误信息);
 * data 为数据(TempoDataFrame、TempoDataGrid 或组件转换后的结构); legend 为 true 时 data 是按图例展开的数据;
 * processList 为执行过程(SQL 与耗时); dicData 为字段别名到(代码到名称)的字典; sqlDataSetParams 为查询所用的参数取值.
 */
public class ChartDataResult implements Serializable {

	private static final long serialVersionUID = -4924826839216040017L;

	public static final String TYPE_NORMAL = "normal";
	public static final String TYPE_WARNING = "warning";
	public static final String TYPE_ERROR = "error";

	private String id;
	private String type = TYPE_NORMAL;
	private String msg;
	private Object data;
	private boolean legend;
	private List<ExecuteProcessBean> processList = new ArrayList<ExecuteProcessBean>();
	private Object sqlDataSetParams;
	private Map<String, Map<Object, Object>> dicData;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public boolean isError() {
		return TYPE_ERROR.equals(type);
	}

	public boolean isWarning() {
		return TYPE_WARNING.equals(type);
	}

	public boolean isLegend() {
		return legend;
	}

	public void setLegend(boolean legend) {
		this.legend = legend;
	}

	public List<ExecuteProcessBean> getProcessList() {
		return processList;
	}

	public void setProcessList(List<ExecuteProcessBean> processList) {
		this.processList = processList;
	}

	/** 加入一个执行过程(ExecuteProcessBean), 其余对象不加入 */
	public void addProccess(Object process) {
		if (process instanceof ExecuteProcessBean) {
			processList.add((ExecuteProcessBean) process);
		}
	}

	public void clearAllProcess() {
		processList.clear();
	}

	public Object getSqlDataSetParams() {
		return sqlDataSetParams;
	}

	public void setSqlDataSetParams(Object sqlDataSetParams) {
		this.sqlDataSetParams = sqlDataSetParams;
	}

	public Map<String, Map<Object, Object>> getDicData() {
		return dicData;
	}

	public void setDicData(Map<String, Map<Object, Object>> dicData) {
		this.dicData = dicData;
	}
}

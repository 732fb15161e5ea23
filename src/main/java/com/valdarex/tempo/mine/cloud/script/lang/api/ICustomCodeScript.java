package com.valdarex.tempo.mine.cloud.script.lang.api;

import com.valdarex.tempo.mine.operator.datameta.Model;

import java.util.Map;

import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;

/**
 * 将JAVA算子执行自定脚本中给客户逻辑使用的API接口
 */
public interface ICustomCodeScript {
	/**
	 * 客户可以任意修改此方法中编写算子执行逻辑
	 *
	 */
	public void custom();
	
	/**
	 * 根据指定的输入端口获取输入端口值
	 * @param port
	 */
	public Object getInPortValue(String port);
	
	/**
	 * 根据指定的输入端口获取输入端口数据集对象Dataset<Row>
	 * @param port
	 */
	public Dataset<Row> getInPortDataset(String port);
	
	/**
	 * 根据指定的输出端口设置输出端口值
	 * @param port
	 * @param value
	 */
	public void setOutPortValue(String port,Object value);
	
	/**
	 * 根据指定的端口名称获取输入端口数据建模
	 * @param port
	 */
	public Model getInPortModel(String port);
	
	/**
	 * 系统使用（set上一个算子的输出端口值到当前算子的输入端口值）请勿挪用
	 * @param values
	 */
	public void setInPortValue(Map<String,Object> values);
	
	/**
	 * 系统使用（获取当前算子的输出值）请勿挪用
	 */
	public Map<String,Object> getOutValues();
	
	/**
	 * 系统使用（获取当前算子的Insight）
	 */
	public String getNodeInsight();

}

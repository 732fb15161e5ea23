package com.valdarex.tempo.mine.cloud.script;

import com.valdarex.tempo.mine.operator.datameta.Meta;

import java.util.List;
import java.util.Map;

/**
 * Contract for script runners created by ScriptSession.build. DialectScript's setters return the
 * same instance, so calls can be chained.
 */
public interface IBaseScript {

	/**
	 * 加载输入端口对应的value值
	 * @param ports 端口名称
	 * @param values 端口对应的值
	 * @return
	 */
	IBaseScript setInValues(List<String> ports, List<Object> values);
	
	/**
	 * 获取子类重写函数
	 * @param ports
	 * @return
	 */
	Map<String, Object> getOutValues(List<String> ports); 
	
	/**
	 * 读取源数据,当前数据进行调试运行的时候会从数据源中取数据
	 * @param sources
	 */
	IBaseScript loadSource(List<String> sources);

	/**
	 * 加载输出端口对应的meta
	 * @param content 
	 */
	IBaseScript loadMetas(String content);

	/**
	 * 脚本执行
	 * @return
	 * @throws Exception 
	 */
	boolean run() throws Exception;
	
	/**
	 * 脚本停止
	 * 
	 * @return
	 * @throws Exception
	 */
	boolean quit() throws Exception;
	
	/**
	 * @return
	 */
	boolean runAsDebug() throws Exception;
	
	/**
	 * 根据key设置参数
	 * 
	 * @param key
	 * @param value
	 * @return
	 */
	IBaseScript putParameter(String key, Object value);
	
	/**
	 * 获取输出端meta 
	 * @return
	 */
	Map<String, Meta> getOutMetas();
	
	/**
	 * 获取运行时系统数据
	 * @return
	 */
	Map<String, Object> getParameters();
	
	/**
	 * 获取节点内容输出
	 * @return
	 */
	String getNodeInsight();

	/**
	 * Entries are maps read by "inportCode"; when the list is non-empty, DialectScript.runAsDebug
	 * uses them instead of random rows.
	 */
	void putUploadFileParameters(List<Map<String, Object>> uploadFileParameters);
	
}

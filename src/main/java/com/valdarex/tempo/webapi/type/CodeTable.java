/*
 * Holds the sync API's result codes as strings: "0" means success, and each code from 101 to 108
 * names the failure given in the comment beside it.
 */
package com.valdarex.tempo.webapi.type;

public class CodeTable {
	
	public final static String ASYNC_0="0";//同步完成
	
	public final static String ASYNC_101="101";//同步方式错误
	
	public final static String ASYNC_102="102";//同步包含内容为空
	
	public final static String ASYNC_103="103";//写入redis发生错误
	
	public final static String ASYNC_104="104";//此核心节点下未找到质量接口
	
	public final static String ASYNC_105="105";//核心指标未找到
	
	public final static String ASYNC_106="106";//核心流水号重复
	
	public final static String ASYNC_107="107";//SDK回调结果时，tamsprocessid不存在
	
	public final static String ASYNC_108="108";//对接系统名称不存在
	
	
}

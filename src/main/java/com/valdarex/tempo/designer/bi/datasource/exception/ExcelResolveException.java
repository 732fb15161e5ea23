package com.valdarex.tempo.designer.bi.datasource.exception;

/**
 * Excel文件解析异常，各类单元格、表头、Sheet页校验异常的父类，消息为给用户的提示
 */
public class ExcelResolveException extends Exception {

	private static final long serialVersionUID = 1L;

	public ExcelResolveException(String message) {
		super(message);
	}
}

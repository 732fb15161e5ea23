package com.valdarex.tempo.designer.bi.datasource.exception;

/**
 * 不支持的上传文件类型
 */
public class FileTypeNotSupportedException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileTypeNotSupportedException(String fileType) {
		super(String.format("文件类型%s不支持", fileType));
	}
}

package com.valdarex.tempo.mail.server.bean;

import java.io.File;

/**
 * 邮件附件：文件及其在邮件中显示的名称（默认为文件名）
 */
public class Attachment {

	private String path;

	private String fileName;

	/**
	 * @param path 附件文件路径
	 */
	public Attachment(String path) {
		this.path = path;
		this.fileName = new File(path).getName();
	}

	public File getFile() {
		return new File(path);
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
}

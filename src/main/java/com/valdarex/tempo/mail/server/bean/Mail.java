package com.valdarex.tempo.mail.server.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 一封邮件：发件人、收件人（多个以";"分隔）、主题、HTML正文、附件及正文中嵌入的图片
 */
public class Mail {

	private String from;

	private String to;

	private String subject;

	private String content;

	private List<Attachment> attachments = new ArrayList<Attachment>();

	private List<MailImage> mailImages = new ArrayList<MailImage>();

	/**
	 * 在正文中嵌入图片，正文以 cid:图片cid 引用
	 * @param path 图片路径
	 * @param cid 图片cid
	 */
	public void addImage(String path, String cid) {
		this.mailImages.add(new MailImage(path, cid));
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments == null ? new ArrayList<Attachment>() : attachments;
	}

	public List<MailImage> getMailImages() {
		return mailImages;
	}
}
